/*
 * Plays the game itself in the emulator through Phone, which presses keys and reads or writes the
 * private fields of the canvas and of GameUtils by reflection. The helpers build on one another.
 * toDate goes from the board to the first question, answer steers the cursor to a chosen slot, and
 * date plays three rounds through to the result's end. story forces the result's end with no plays
 * left so that the ending opens, and leaveAndResume exits to the menu and comes back. Each test
 * begins with Phone.newGame, which starts a new MIDlet, so fields set by one test do not reach the
 * next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 7 to 15: the subject board, girl select, date, result, story, save, continue and pause. */
public class GameTest
{
    /**
     * Values of the canvas's state field, declared as bytes because assertEquals with an Object
     * boxes them to Byte; an int literal would box to Integer and never equal the field.
     */
    private static final byte MENU = 3, RUNNING = 4, PAUSED = 10;
    /**
     * Values of GameUtils.scene.
     */
    private static final byte BOARD = 0, GIRLS = 1, DATE = 2, RESULT = 3, STORY = 4, SAVE = 5;
    /**
     * Both are 1, but ANSWER is a value of subState and RESULT_END a value of phase.
     */
    private static final byte ANSWER = 1, RESULT_END = 1;

    private static Object scene() throws Exception
    {
        return Phone.get(Phone.utils, "scene");
    }

    private static Object hearts() throws Exception
    {
        return Phone.get(Phone.utils, "hearts");
    }

    private static byte[] plays() throws Exception
    {
        return (byte[]) Phone.get(Phone.utils, "saveBuffer");
    }

    private static Object girl(int i) throws Exception
    {
        // Slots 0 to 2 of the canvas's slots array are the three girls.
        return ((Object[]) Phone.get("slots"))[i];
    }

    private static int value(int i) throws Exception
    {
        return (Integer) Phone.get(girl(i), "value");
    }

    /** Gives the three girls these values, tallies and streaks. */
    private static void girls(int[] values, int[] tallies, int[] streaks) throws Exception
    {
        // Sets all three girls, so each array needs at least three entries.
        for (int i = 0; i < 3; i++)
        {
            Phone.set(girl(i), "value", values[i]);
            Phone.set(girl(i), "tally", tallies[i]);
            Phone.set(girl(i), "rightAnswers", streaks[i]);
        }
    }

    /** From the board, subject 0 and girl 0 up to the first question. */
    private static void toDate() throws Exception
    {
        // The first FIRE takes the selected subject, which is 0 after a new game, into girl
        // select. The code waits until sliding is false before the second FIRE picks girl 0 and
        // starts the date.
        Phone.key(Phone.FIRE);
        Phone.until("sliding", false);
        Phone.key(Phone.FIRE);
        assertEquals(ANSWER, Phone.until("subState", ANSWER));
    }

    /** Moves the cursor from slot 0 to the right answer or to a wrong one, and fires. */
    private static void answer(boolean right) throws Exception
    {
        // correctSlot holds the right answer's slot for each round, looked up by the current
        // roundIndex.
        int slot = ((byte[]) Phone.get("correctSlot"))[(Byte) Phone.get("roundIndex")];
        if (!right)
        {
            // 3 - slot maps 0 to 3 and 1 to 2 and back, so a wrong pick never lands on the right
            // slot; for example, a right slot of 1 gives 2.
            slot = 3 - slot;
        }
        // The four slots form a two by two grid starting at slot 0: bit 0 needs a RIGHT and bit 1
        // a DOWN, so slot 3 takes both. The cursorSlot check confirms where the cursor ended up.
        if ((slot & 1) != 0)
        {
            Phone.key(Phone.RIGHT);
        }
        if ((slot & 2) != 0)
        {
            Phone.key(Phone.DOWN);
        }
        assertEquals((byte) slot, Phone.get("cursorSlot"));
        Phone.key(Phone.FIRE);
    }

    /** Answers the three questions in order and waits for the result's end. */
    private static void date(boolean... right) throws Exception
    {
        // Each round waits for its own roundIndex and then for subState ANSWER, because after a
        // FIRE the game passes through other substates before the next question takes keys.
        for (byte round = 0; round < 3; round++)
        {
            Phone.until("roundIndex", round);
            Phone.until("subState", ANSWER);
            answer(right[round]);
        }
        assertEquals(RESULT, Phone.until(Phone.utils, "scene", RESULT));
        // phase RESULT_END is the point where a FIRE leaves the result.
        assertEquals(RESULT_END, Phone.until("phase", RESULT_END));
    }

    /** Leaves by the pause screen's right soft key and comes back with 继续游戏. */
    private static void leaveAndResume(byte scene) throws Exception
    {
        // RIGHT_SOFT reaches the menu both from play and from the pause screen, with item 2 (继续游戏)
        // selected. FIRE there must bring back the same scene.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(MENU, Phone.get("state"));
        assertEquals((byte) 2, Phone.get("menuSelection"));
        Phone.key(Phone.FIRE);
        assertEquals(RUNNING, Phone.get("state"));
        assertEquals(scene, scene());
        // The back buffer and the bottom bar have to be rebuilt on resume; the result scene is not
        // checked for a bottom bar.
        assertNotNull(Phone.get("backBuffer"));
        if (scene != RESULT)
        {
            assertNotNull(Phone.get("bottomBar"));
        }
    }

    /** Enters the story from the result's end with every subject's plays used. */
    private static void story(int[] values, int[] tallies, int[] streaks) throws Exception
    {
        // With every subject at zero plays, FIRE at the result's end opens the story instead of
        // the board, as resultBarsReachValuesThenBoardOrStory shows.
        Arrays.fill(plays(), (byte) 0);
        girls(values, tallies, streaks);
        // Setting phase and scene directly skips playing a date; the girls' fields set just before
        // decide the ending.
        Phone.set("phase", RESULT_END);
        Phone.set(Phone.utils, "scene", RESULT);
        Phone.key(Phone.FIRE);
        assertEquals(STORY, scene());
    }

    @Test
    public void newGameLoadsThenShowsBoard() throws Exception
    {
        Phone.toMenu();
        // With the loop held, the menu frame that takes fire on 新游戏 is painted here.
        Phone.set("thread", null);
        Thread.sleep(100);
        Phone.set("keysPressed", 1 << 14);
        Class<?> main = Phone.canvas.getClass().getSuperclass();
        // paintMenu is declared on the canvas's superclass, so it is looked up there and drawn
        // onto an off-screen 176 by 220 image.
        Method paintMenu = main.getDeclaredMethod("paintMenu", Graphics.class);
        paintMenu.setAccessible(true);
        paintMenu.invoke(Phone.canvas, Image.createImage(176, 220).getGraphics());
        // State 1 is where FIRE on 新游戏 leads before RUNNING; startThread restarts the held loop so
        // that the game can get there.
        assertEquals((byte) 1, Phone.get("state"));
        main.getDeclaredMethod("startThread").invoke(Phone.canvas);
        assertEquals(RUNNING, Phone.until("state", RUNNING));
        assertEquals(BOARD, scene());
        // A new game gives each of the nine subjects three plays and gives ten hearts. Only girl 0
        // is flipped and only subject 0 is unlocked.
        assertArrayEquals(new byte[] {3, 3, 3, 3, 3, 3, 3, 3, 3}, plays());
        assertEquals((byte) 10, hearts());
        assertEquals(true, Phone.get(girl(0), "flipped"));
        assertEquals(false, Phone.get(girl(1), "flipped"));
        boolean[] subjects = (boolean[]) Phone.get("unlocked2");
        assertTrue(subjects[0]);
        assertFalse(subjects[1]);
    }

    @Test
    public void boardPicksQuestionsAndSpendsAPlay() throws Exception
    {
        Phone.newGame();
        Phone.key(Phone.FIRE);
        assertEquals(GIRLS, scene());
        // Taking subject 0 spends one of its plays, 3 down to 2.
        assertEquals((byte) 2, plays()[0]);
        // The array is cloned before sorting so the game's own order stays unchanged. The check
        // requires three distinct question ids, each from 0 to 9.
        int[] questions = ((int[]) Phone.get("questionIds")).clone();
        Arrays.sort(questions);
        assertTrue(questions[0] >= 0 && questions[0] < questions[1] && questions[1] < questions[2]
                && questions[2] < 10);
    }

    @Test
    public void boardMovesAlongNeighboursAndSkipsUsedSubjects() throws Exception
    {
        Phone.newGame();
        // Each layout row holds, in columns 2 to 5, the neighbour reached by UP, DOWN, LEFT and
        // RIGHT, in the order of keys.
        int[][] layout = (int[][]) Phone.get(Phone.utils, "subjectLayout");
        int[] keys = {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT};
        for (int i = 0; i < layout.length; i++)
        {
            for (int k = 0; k < 4; k++)
            {
                Phone.set("selectedIndex", i);
                Phone.key(keys[k]);
                assertEquals(layout[i][2 + k], Phone.get("selectedIndex"));
            }
        }
        Phone.set("selectedIndex", 0);
        // A subject with no plays left ignores FIRE: the board stays and the count stays at zero.
        plays()[0] = 0;
        Phone.key(Phone.FIRE);
        assertEquals(BOARD, scene());
        assertEquals((byte) 0, plays()[0]);
    }

    @Test
    public void girlSelectWrapsAndStartsDate() throws Exception
    {
        Phone.newGame();
        Phone.key(Phone.FIRE);
        Phone.until("sliding", false);
        // Three girls wrap around: LEFT from girl 0 gives 2 and RIGHT from girl 2 gives 0. The
        // code waits for each slide to end before the next key.
        Phone.key(Phone.LEFT);
        assertEquals(2, Phone.get("choiceIndex"));
        Phone.until("sliding", false);
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.get("choiceIndex"));
        Phone.until("sliding", false);
        Phone.key(Phone.FIRE);
        assertEquals(DATE, scene());
    }

    @Test
    public void dateScoresRightAndCostsHeartsForWrongAndTimeOut() throws Exception
    {
        Phone.newGame();
        toDate();
        // Each of the three answer cards must be a permutation of the slots 0 to 3.
        byte[][] cards = (byte[][]) Phone.get("answerOrder");
        for (int i = 0; i < 3; i++)
        {
            byte[] order = cards[i].clone();
            Arrays.sort(order);
            assertArrayEquals(new byte[] {0, 1, 2, 3}, order);
        }
        // A right answer adds to roundScore and leaves the hearts alone, while a wrong one costs a
        // heart.
        answer(true);
        assertEquals((byte) 1, Phone.get("roundScore"));
        assertEquals((byte) 10, hearts());
        Phone.until("roundIndex", (byte) 1);
        Phone.until("subState", ANSWER);
        answer(false);
        assertEquals((byte) 9, hearts());
        Phone.until("roundIndex", (byte) 2);
        Phone.until("subState", ANSWER);
        // Setting timer to 2 and running four frames lets the question time out, which costs a
        // heart like a wrong answer and adds no score.
        Phone.set("timer", 2);
        Phone.frames(4);
        assertEquals((byte) 8, hearts());
        assertEquals((byte) 1, Phone.get("roundScore"));
        assertEquals(RESULT, Phone.until(Phone.utils, "scene", RESULT));
        // From a new game, one right answer out of three leaves girl 0 at 10 and girl 1 at 8. Two
        // right give 12, 9, 9 and three right give 14 and 10 in the tests below.
        assertEquals(10, value(0));
        assertEquals(8, value(1));

        // The timer's two digits: left-aligned they start at x, centred they straddle it.
        Image digits = Image.createImage(80, 8);
        // A new Graphics draws in black, so the digit strip is solid black; a new mutable screen
        // image starts white. Every digit drawn therefore shows up as black pixels.
        digits.getGraphics().fillRect(0, 0, 80, 8);
        Image screen = Image.createImage(176, 8);
        Method draw = Phone.utils.getMethod("drawDigits", Graphics.class, Image.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class);
        draw.invoke(null, screen.getGraphics(), digits, 146, 0, 8, 8, 12, Graphics.LEFT | Graphics.TOP, 2);
        draw.invoke(null, screen.getGraphics(), digits, 40, 0, 8, 8, 12, Graphics.HCENTER | Graphics.TOP, 2);
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, 0, 176, 1);
        for (int x = 0; x < 176; x++)
        {
            // Each asserted span is 16 columns wide: it runs from 146 to 161 when left-aligned at
            // 146, and from 32 to 47 when centred on 40.
            assertEquals("x " + x, x >= 146 && x < 162 || x >= 32 && x < 48, (row[x] & 0xffffff) == 0);
        }
    }

    @Test
    public void lastHeartLostEndsTheGame() throws Exception
    {
        Phone.newGame();
        // With one heart left, a single wrong answer takes the hearts to 0, sends the game back to
        // the menu and clears unlocked.
        Phone.set(Phone.utils, "hearts", (byte) 1);
        toDate();
        answer(false);
        assertEquals((byte) 0, hearts());
        assertEquals(MENU, Phone.until("state", MENU));
        assertEquals(false, Phone.get("unlocked"));
    }

    @Test
    public void scoreSetsMoodAndPerfectDateGivesHeartsUpToTen() throws Exception
    {
        Phone.newGame();
        // Starting at 9 hearts, a perfect date tops up to 10. The values go 14/10, then 16/9 after
        // two right, then 12/5 after none right. Girl 0 ends with a tally of three dates, a
        // rightAnswers count of 5 (3 + 2 + 0) and 6 hearts after the four wrong answers.
        Phone.set(Phone.utils, "hearts", (byte) 9);
        toDate();
        date(true, true, true);
        assertEquals((byte) 10, hearts());
        assertEquals(14, value(0));
        assertEquals(10, value(1));
        Phone.key(Phone.FIRE);
        toDate();
        date(true, true, false);
        assertEquals(16, value(0));
        assertEquals(9, value(1));
        Phone.key(Phone.FIRE);
        toDate();
        date(false, false, false);
        assertEquals(12, value(0));
        assertEquals(5, value(1));
        assertEquals(3, Phone.get(girl(0), "tally"));
        assertEquals(5, Phone.get(girl(0), "rightAnswers"));
        assertEquals((byte) 6, hearts());
    }

    @Test
    public void resultBarsReachValuesThenBoardOrStory() throws Exception
    {
        Phone.newGame();
        toDate();
        date(true, false, true);
        // barValues ends at the three girls' values.
        assertArrayEquals(new int[] {12, 9, 9}, (int[]) Phone.get("barValues"));
        Phone.key(Phone.FIRE);
        assertEquals(BOARD, scene());
        toDate();
        date(true, false, true);
        // Emptying every subject's plays makes the same FIRE open the story.
        Arrays.fill(plays(), (byte) 0);
        Phone.key(Phone.FIRE);
        assertEquals(STORY, scene());
    }

    @Test
    public void storyTurnsPagesAndReturnsToMenu() throws Exception
    {
        Phone.newGame();
        // Girl 1 has the highest value, 47, so she is the winner.
        story(new int[] {20, 47, 30}, new int[] {0, 0, 0}, new int[] {0, 0, 0});
        assertEquals(true, Phone.get("hasWinner"));
        assertEquals((byte) 1, Phone.get("winnerIndex"));
        int lines = ((String[]) Phone.get("story")).length;
        // Each FIRE moves storyIndex on by two lines, so a story of n lines takes n / 2 presses to
        // reach its end. One more FIRE then returns to the menu.
        for (int page = 2; page <= lines; page += 2)
        {
            Phone.key(Phone.FIRE);
            assertEquals(page, Phone.get("storyIndex"));
        }
        assertEquals(RUNNING, Phone.get("state"));
        Phone.key(Phone.FIRE);
        assertEquals(MENU, Phone.get("state"));
        assertEquals(false, Phone.get("unlocked"));
    }

    @Test
    public void storyWinnerByValueThenTallyThenStreak() throws Exception
    {
        Phone.newGame();
        // A best value of 39 gives no winner, even with a tally of 5 and a streak of 9, and the
        // story has six lines.
        story(new int[] {39, 20, 10}, new int[] {5, 0, 0}, new int[] {9, 0, 0});
        assertEquals(false, Phone.get("hasWinner"));
        assertEquals(6, ((String[]) Phone.get("story")).length);

        story(new int[] {41, 50, 20}, new int[] {3, 0, 0}, new int[] {9, 0, 0});
        assertEquals((byte) 1, Phone.get("winnerIndex"));
        // A tie at 45 is broken by tally, 3 over 1, which gives girl 1. With the tallies also tied
        // at 2, the streak decides, 9 over 5, which gives girl 0.
        story(new int[] {45, 45, 10}, new int[] {1, 3, 0}, new int[] {9, 0, 0});
        assertEquals((byte) 1, Phone.get("winnerIndex"));
        story(new int[] {45, 45, 10}, new int[] {2, 2, 0}, new int[] {9, 5, 0});
        assertEquals((byte) 0, Phone.get("winnerIndex"));
        assertEquals(true, Phone.get("hasWinner"));
        // A tie below the best value leaves the ending to the best.
        story(new int[] {20, 20, 50}, new int[] {3, 0, 1}, new int[] {0, 0, 0});
        assertEquals((byte) 2, Phone.get("winnerIndex"));
    }

    @Test
    public void quickSaveWritesAndReturnsToBoard() throws Exception
    {
        Phone.newGame();
        // UP from subject 0 reaches the save entry. The SAVE scene goes back to the board on its
        // own, and hasSave is checked after RIGHT_SOFT reaches the menu.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertEquals(SAVE, scene());
        assertEquals(false, Phone.get("saving"));
        assertEquals(BOARD, Phone.until(Phone.utils, "scene", BOARD));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(true, Phone.get("hasSave"));
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception
    {
        Phone.newGame();
        // The test sets distinctive values and one play on subject 0, then saves. Afterwards it
        // spends that play and scrambles the girls, so only a real load can bring back the saved
        // numbers.
        girls(new int[] {33, 12, 7}, new int[] {2, 1, 0}, new int[] {4, 2, 0});
        plays()[0] = 1;
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.until(Phone.utils, "scene", BOARD);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        girls(new int[] {1, 1, 1}, new int[] {0, 0, 0}, new int[] {0, 0, 0});

        // A newly built canvas starts its menu on item 0 once a save exists, where the other tests
        // start on item 1.
        Object again = Phone.canvas.getClass().getConstructor(Phone.midlet.getClass()).newInstance(Phone.midlet);
        assertEquals((byte) 0, Phone.get(again, "menuSelection"));
        // These keys go to the running canvas, whose menu sits on item 2 after RIGHT_SOFT, so two
        // UP presses reach item 0.
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        assertEquals((byte) 0, Phone.get("menuSelection"));
        Phone.key(Phone.FIRE);
        // State 5 is the step FIRE on item 0 leads to before RUNNING.
        assertEquals((byte) 5, Phone.get("state"));
        assertEquals(RUNNING, Phone.until("state", RUNNING));
        assertEquals(33, value(0));
        assertEquals(4, Phone.get(girl(0), "rightAnswers"));
        assertEquals(1, Phone.get(girl(1), "tally"));
        // Subject 0 shows the saved 1, not the 0 left after the play spent after saving.
        assertArrayEquals(new byte[] {1, 3, 3, 3, 3, 3, 3, 3, 3}, plays());
    }

    @Test
    public void pauseResumesAndMenuReturnsToTheDate() throws Exception
    {
        Phone.newGame();
        toDate();
        // LEFT_SOFT toggles the pause, and the third press pauses again so that leaveAndResume
        // leaves from the pause screen. The date comes back still on its first round.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(PAUSED, Phone.get("state"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(RUNNING, Phone.get("state"));
        Phone.key(Phone.LEFT_SOFT);
        leaveAndResume(DATE);
        assertEquals((byte) 0, Phone.get("roundIndex"));
    }

    @Test
    public void resumeReturnsToEachScene() throws Exception
    {
        Phone.newGame();
        leaveAndResume(BOARD);
        Phone.key(Phone.FIRE);
        leaveAndResume(GIRLS);
        Phone.until("sliding", false);
        Phone.key(Phone.FIRE);
        assertEquals(ANSWER, Phone.until("subState", ANSWER));
        // The date is answered in full so that the result and then the story can each be left and
        // resumed in turn. After the story is resumed, FIRE still turns to its second page.
        date(true, true, true);
        leaveAndResume(RESULT);
        Arrays.fill(plays(), (byte) 0);
        Phone.key(Phone.FIRE);
        assertEquals(STORY, scene());
        leaveAndResume(STORY);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.get("storyIndex"));
    }
}
