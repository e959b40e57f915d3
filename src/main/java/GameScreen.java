/*
 * Runs the game's screens on one canvas: paint dispatches on state every frame, and while the game
 * is running, runScene calls an update method and then a draw method for the current
 * GameUtils.scene. In this class GameUtils.scene is set only by enterScene, which frees the images
 * of scenes that cannot follow, loads the new scene's images, repaints backBuffer when the
 * backdrop changes and resets that scene's counters. A play goes from the title (pick a subject)
 * to girl select, then a three-round quiz match, then the result screen. From there it returns to
 * the title while any GameUtils.saveBuffer entry has dates left, or goes on to the story ending.
 * Progress lives in the three AnimatedSprite slots and in GameUtils (hearts, saveBuffer); saveGame
 * and loadGame move it through GameUtils.readWriteRecord under the name quicksave. shop.purchased
 * decides which girls and subjects are open, and requestPurchase is given state 19, whose handler
 * copies purchases back into those flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One paint call runs one frame: state picks the top-level screen, and in state 4
 * GameUtils.scene picks the scene, which is updated and then drawn. Static backdrops are drawn
 * once into backBuffer and blitted each frame, so a scene change must redraw backBuffer.
 */
public final class GameScreen extends MainCanvas {

    // ---- Constants ----
    private static final int SCREEN_WIDTH = 176;
    /**
     * 176 by 220 is the drawing area that paint clips to every frame; backBuffer is made 14 px
     * wider and 2 px taller so the tiled backdrop still covers the screen when shifted by part of
     * a 14 px tile.
     */
    private static final int SCREEN_HEIGHT = 220;
    /**
     * Number of subjects on the title grid, which sizes unlocked2; title index 9, one past the
     * last subject, is the quick save entry.
     */
    private static final byte TITLE_NORMAL_COUNT = 9;
    private static final byte OPTION_COUNT = 4;
    /**
     * Answer time per round in frames; drawMatch shows it as (timer + 19) / 20, so 200 reads as
     * 10.
     */
    private static final int MATCH_TIMER_MAX = 200;
    /**
     * Below this many frames, a gauge of 4 or less, the timer icon blinks.
     */
    private static final int WARN_TIMER = 80;
    /**
     * Frames of hit or miss feedback after an answer, and the length of the result screen's bar
     * phase.
     */
    private static final int RESULT_FRAMES = 20;
    /**
     * Frames for exitTimer (game over message) and saveTimer (save message).
     */
    private static final int MESSAGE_FRAMES = 40;

    // ---- Keys ----
    private static final byte KEY_PAUSE = KEY_LEFT_SOFT;
    /**
     * The left soft key pauses and the right soft key leaves to the menu; the pause overlay labels
     * them at bottom left and bottom right.
     */
    private static final byte KEY_BACK = KEY_RIGHT_SOFT;

    // ---- Screen identifiers ----
    private static final byte SCENE_TITLE = 0;
    /**
     * Scene ids are stored in GameUtils.scene and dispatched by startGame, enterScene and
     * runScene; startGame has no case for quick save.
     */
    private static final byte SCENE_GIRL_SELECT = 1;
    private static final byte SCENE_MATCH = 2;
    private static final byte SCENE_RESULT = 3;
    private static final byte SCENE_STORY = 4;
    private static final byte SCENE_QUICK_SAVE = 5;

    /**
     * Result screen phases: the bars animate in PHASE_RUN, then PHASE_END waits for fire.
     */
    private static final byte PHASE_RUN = 0;
    private static final byte PHASE_END = 1;

    /**
     * Match sub-states: the panels slide in, the player answers, then feedback shows before the
     * next round.
     */
    private static final byte MATCH_ENTER = 0;
    private static final byte MATCH_ANSWER = 1;
    private static final byte MATCH_FEEDBACK = 2;

    // ---- Graphics ----
    public Image background;
    /**
     * Image fields are loaded and nulled per scene by enterScene, so a draw method may only use
     * images its own scene has loaded.
     */
    public Image bottomBar;
    public Image dialogImage;
    public Image timerImage;
    public Image heartOff;
    public Image heartOn;
    public Image gaugeImage;
    public Image hitImage;
    public Image missImage;
    public Image titleImage;
    public Image portraitImage;
    public Image cursorImage;
    public Image wallImage;
    public Image blankImage;
    public Image hoverImage;
    public Image highlightImage;
    public Image lockedImage;
    public Image shadowImage;
    /**
     * Off-screen copy of the current backdrop, drawn once per scene change and blitted every
     * frame; releaseSceneImages nulls it.
     */
    public Image backBuffer;
    public Graphics backGraphics;

    // ---- Selected backdrop ----
    public int stageNumber;

    // ---- Animation timers ----
    public int scrollX;
    /**
     * Scroll offset of backBuffer on the title, girl select and result screens, stepped one pixel
     * a frame diagonally and reset every 14 frames; enterScene sets the starting values.
     */
    public int scrollY;
    /**
     * Position inside the 14-frame scroll cycle.
     */
    public int frameCounter;

    // ---- Shared flags ----
    public boolean sliding;

    // ---- Title scene ----
    public int cursorX;
    /**
     * Centre of the hover frame: a subjectLayout offset plus the grid origin 41, 61.
     */
    public int cursorY;
    /**
     * Title grid index: 0 to 8 pick a subject and index saveBuffer, unlocked2 and subjectLayout; 9
     * is quick save.
     */
    public int selectedIndex;

    // ---- Girl select scene ----
    public int choiceIndex;
    /**
     * choiceIndex follows the keys at once; portraitIndex catches up only after slideStep has
     * counted past 6, and it picks the slideOffsets entry used to place the sprite.
     */
    public int portraitIndex;
    public int slideStep;
    public final int[] slideOffsets = {0, 5, 15, 30, 50, 70};

    // ---- Match scene ----
    public int bottomY;
    /**
     * Entry animation positions: bottomY for the bottom bar, xPos for the question panel and
     * panelX for the girl; updateMatch moves them to 175, 84 and 10.
     */
    public int xPos;
    public int panelX;
    /**
     * Hearts drawn so far during the entry animation, capped at GameUtils.hearts.
     */
    public byte visibleCount;
    /**
     * Gauge value during the entry animation; it counts up to 10 and enterScene does not reset it,
     * so later matches show 10 at once.
     */
    public int animStep;

    // ---- Match state ----
    public byte subState;
    /**
     * Frames left to answer; after a timeout the post-decrement leaves it at -1.
     */
    public int timer;
    /**
     * Feedback frames left; held at 0 while the game over message shows.
     */
    public int resultTimer;
    /**
     * Round 0 to 2 of the current date, indexing questions, questionIds, answerOrder and
     * correctSlot.
     */
    public byte roundIndex;
    /**
     * Right answers in this date, 0 to 3, which picks the mood change at the end of the match.
     */
    public byte roundScore;

    // ---- Story scene ----
    public String[] story;
    /**
     * Ending text already split into lines, shown two lines per fire press.
     */
    public int storyIndex;
    /**
     * Slot of the girl drawn in the ending; it is only read when hasWinner is true.
     */
    public byte winnerIndex;
    public boolean hasWinner;

    // ---- Quick save scene ----
    public int saveTimer;
    /**
     * True until saveGame has run once; drawSaving uses it to save on the first frame only and to
     * pick the panel colour and text.
     */
    public boolean saving;

    // ---- Title progression ----
    public boolean[] unlocked2;

    /**
     * Three girls, one AnimatedSprite each, with barValues and rowYs per girl. Three rounds per
     * date: questions, questionIds and correctSlot are indexed by roundIndex, and answerOrder
     * holds the four answer positions of each round. unlocked2 has one flag per subject.
     */
    public GameScreen(GameMIDlet midlet) {
        super(midlet);
        slots = new AnimatedSprite[3];
        questions = new String[3];
        questionIds = new int[3];
        answerOrder = new byte[3][4];
        correctSlot = new byte[3];
        barValues = new int[3];
        // Top of each girl's bar row on the result screen, 32 px apart.
        rowYs = new int[] {58, 90, 122};
        unlocked2 = new boolean[TITLE_NORMAL_COUNT];
    }

    //  Painting

    public final void paint(Graphics g) {
        // Any exception thrown during a frame is swallowed so painting continues next frame, and
        // the finally block clears keysPressed after every frame, including one that threw.
        try {
            g.setFont(font);
            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            switch (state) {
            case STATE_SHOW: updateLoading(g); break;
            case STATE_SHOW_LOGO: paintLogo(g); break;
            case STATE_MENU: paintMenu(g); break;
            case STATE_RUNNING: runGameFrame(g); break;
            case STATE_PREPARE: updateLoadingAndRestore(g); break;
            case STATE_INFO_LIST: paintInfoList(g); break;
            case STATE_SETTINGS: paintSettings(g); break;
            // State 10 is the pause overlay that handlePauseInput switches to.
            case 10: drawPause(g); break;
            case STATE_SHOP: paintPurchase(g); break;
            // State 19 is the state passed to requestPurchase; it copies purchases into the unlock
            // flags and resumes the game.
            case 19: clearMenuImage(); break;
            }
        } catch (Exception ignored) {
        } finally {
            keysPressed = 0;
        }
    }

    /**
     * Uses the same mapping as newGame: purchased[0] and [1] open girls 1 and 2, and purchased[i +
     * 1] opens subject i. These indices match the ids given to requestPurchase, choiceIndex - 1
     * for girls and selectedIndex + 1 for subjects.
     */
    private void clearMenuImage() {
        slots[1].flipped = shop.purchased[0];
        slots[2].flipped = shop.purchased[1];
        // Starts at 1 because newGame always opens subject 0.
        for (byte i = 1; i < unlocked2.length; i++) {
            unlocked2[i] = shop.purchased[i + 1];
        }
        setState(STATE_RUNNING);
    }

    //  Scene backdrops

    public final void startGame() {
        // Rebuilds backBuffer for the current scene without touching any scene counters, unlike
        // enterScene.
        backBuffer = Image.createImage(SCREEN_WIDTH + 14, SCREEN_HEIGHT + 2);
        backGraphics = backBuffer.getGraphics();
        switch (GameUtils.scene) {
        case SCENE_TITLE:
            background = GameUtils.loadImage("/bg.png");
            // The outer variable steps columns and the inner one rows, giving 14 by 16 tiles of 14
            // px (196 by 224 px) cut to the buffer; anchor 20 is top-left.
            for (byte y = 0; y < 14; y++)
                for (byte x = 0; x < 16; x++)
                    backGraphics.drawImage(background, y * 14, x * 14, 20);
            bottomBar = GameUtils.loadImage("/b_s.png");
            break;
        case SCENE_GIRL_SELECT:
            background = GameUtils.loadImage("/bg.png");
            for (byte y = 0; y < 14; y++)
                for (byte x = 0; x < 16; x++)
                    backGraphics.drawImage(background, y * 14, x * 14, 20);
            bottomBar = GameUtils.loadImage("/b_s.png");
            dialogImage = GameUtils.loadImage("/d_r.png");
            break;
        case SCENE_MATCH:
            // Match and story scenes use one full-screen picture instead of tiles; stageNumber,
            // set by enterScene, picks it.
            backGraphics.drawImage(GameUtils.loadImage("/s" + stageNumber + ".png"), 0, 0, 20);
            bottomBar = GameUtils.loadImage("/b_b.png");
            dialogImage = GameUtils.loadImage("/d_q.png");
            break;
        case SCENE_RESULT:
            background = GameUtils.loadImage("/bg.png");
            for (byte y = 0; y < 14; y++)
                for (byte x = 0; x < 16; x++)
                    backGraphics.drawImage(background, y * 14, x * 14, 20);
            break;
        case SCENE_STORY:
            backGraphics.drawImage(GameUtils.loadImage("/s2.png"), 0, 0, 20);
            bottomBar = GameUtils.loadImage("/b_b.png");
            break;
        }
    }

    private void releaseSceneImages() {
        // Drops the buffer and scene images before returning to the menu (state 3). Every path
        // into the game rebuilds backBuffer in newGame or startGame.
        backBuffer = null;
        backGraphics = null;
        dialogImage = null;
        bottomBar = null;
    }

    //  New game and quick save

    private void newGame() {
        // Fresh state for a new game: three new sprites, with girl 0 and subject 0 always open and
        // the rest taken from shop.purchased.
        for (byte i = 0; i < slots.length; i++) {
            slots[i] = new AnimatedSprite();
        }
        slots[0].flipped = true;
        unlocked2[0] = true;
        slots[1].flipped = shop.purchased[0];
        slots[2].flipped = shop.purchased[1];
        for (byte i = 1; i < unlocked2.length; i++) {
            unlocked2[i] = shop.purchased[i + 1];
        }
        // newGame makes its own buffer because enterScene below tiles into backGraphics.
        backBuffer = Image.createImage(SCREEN_WIDTH + 14, SCREEN_HEIGHT + 2);
        backGraphics = backBuffer.getGraphics();
        // Every subject starts with 3 dates; entering girl select uses one, and the story starts
        // once no entry is above 0.
        for (byte i = 0; i < GameUtils.saveBuffer.length; i++) {
            GameUtils.saveBuffer[i] = 3;
        }
        // hearts are the lives. 10 is also the cap used when a perfect date adds two.
        GameUtils.hearts = 10;
        enterScene(SCENE_TITLE);
    }

    /**
     * Runs on drawSaving's first frame. Errors are ignored and saving is cleared either way, so a
     * failed save is not retried. GameUtils.hearts is not part of the record, so a restored game
     * keeps the 10 set by newGame.
     */
    private void saveGame() {
        try {
            // Record layout: for each of the 3 slots, value, tally and rightAnswers as 4-byte ints
            // (36 bytes), then one byte per saveBuffer entry. loadGame must read in exactly this
            // order.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < slots.length; i++) {
                dos.writeInt(slots[i].value);
                dos.writeInt(slots[i].tally);
                dos.writeInt(slots[i].rightAnswers);
            }
            for (int i = 0; i < GameUtils.saveBuffer.length; i++) {
                dos.writeByte(GameUtils.saveBuffer[i]);
            }
            // The bytes are taken with toByteArray before the streams are closed; closing
            // in-memory streams does not change that copy.
            GameUtils.readWriteRecord(false, bos.toByteArray(), "quicksave");
            dos.close();
            bos.close();
        } catch (Exception ignored) { }
        saving = false;
    }

    /**
     * Only updateLoadingAndRestore calls this, right after newGame, so the sprites and saveBuffer
     * it overwrites already exist. If reading fails partway, the fields read so far keep their
     * loaded values and the rest keep newGame's.
     */
    private void loadGame() {
        byte[] data = GameUtils.readWriteRecord(true, null, "quicksave");
        // With no record, the new-game state set by newGame stays as it is.
        if (data == null) return;
        try {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            for (int i = 0; i < slots.length; i++) {
                slots[i].value = dis.readInt();
                slots[i].tally = dis.readInt();
                slots[i].rightAnswers = dis.readInt();
            }
            for (int i = 0; i < GameUtils.saveBuffer.length; i++) {
                GameUtils.saveBuffer[i] = dis.readByte();
            }
            bis.close();
            dis.close();
        } catch (Exception ignored) { }
    }

    //  Loading progress

    private void checkLoadProgress() {
        // Sees mode before it is incremented; when it reaches 12 it sets needsRedraw, and the next
        // loading frame starts the game.
        System.out.println("load" + mode);
        switch (mode) {
        case 12: needsRedraw = true; break;
        }
    }

    /**
     * Loading screen for a new game. Starting from mode 0, the check sees 12 on the thirteenth
     * frame, which draws step 13 (clamped to a full bar), and the fourteenth frame calls newGame
     * and switches to the running state.
     */
    private void updateLoading(Graphics g) {
        if (needsRedraw) {
            // mode goes back to 0 so a later loading pass counts from the start again.
            mode = 0;
            newGame();
            unlocked = true;
            setState(STATE_RUNNING);
            return;
        }
        checkLoadProgress();
        mode++;
        drawLoadingBar(g, mode);
    }

    /**
     * Same flow as updateLoading, used to continue a saved game; loadGame must run after newGame
     * so the record overwrites the new-game values and not the other way round.
     */
    private void updateLoadingAndRestore(Graphics g) {
        if (needsRedraw) {
            mode = 0;
            newGame();
            unlocked = true;
            setState(STATE_RUNNING);
            loadGame();
            return;
        }
        checkLoadProgress();
        mode++;
        drawLoadingBar(g, mode);
    }

    /**
     * step is clamped at 10, so the bar grows from 56 px at step 1 to 146 px at step 10 and stays
     * there. The second rectangle is one pixel longer at each end and half as tall, which gives
     * the bar stepped ends.
     */
    private static void drawLoadingBar(Graphics g, byte step) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(0x737373);
        g.fillRect(15, 185, (step > 10 ? 10 : step) * 10 + 46, 4);
        g.fillRect(14, 186, (step > 10 ? 10 : step) * 10 + 48, 2);
        GameUtils.drawOutlinedText(g, "\u8bfb\u53d6\u4e2d", 18, 170, 20, 0xFFFFFF, 0x737373);
    }

    //  Pause overlay

    private void drawPause(Graphics g) {
        // The pause key resumes. Back leaves to the menu with Resume selected, the same as
        // handlePauseInput.
        if (consumePress(KEY_PAUSE)) setState(STATE_RUNNING);
        if (consumePress(KEY_BACK)) {
            releaseSceneImages();
            setState(STATE_MENU);
            menuSelection = MENU_RESUME;
        }
        // Draws the unscrolled backdrop with no sprites or scene text, then the paused panel and
        // the two soft key labels; anchor 17 centres text at its top, 36 and 40 place labels by
        // their bottom-left and bottom-right corners.
        g.drawImage(backBuffer, 0, 0, 20);
        g.setColor(0xFF0000);
        g.fillRect(58, 110, 60, 20);
        g.fillRect(0, 200, SCREEN_WIDTH, 20);
        g.setColor(0xFFFF00);
        g.drawRect(58, 110, 59, 19);
        g.drawLine(0, 200, SCREEN_WIDTH, 200);
        g.drawString("\u6682\u505c\u4e2d", 88, 112, 17);
        g.drawString("\u7ee7\u7eed", 2, 218, 36);
        g.drawString("\u9000\u51fa", 174, 218, 40);
    }

    /**
     * Quick save scene: the panel is red while saving is true and blue afterwards. The first frame
     * draws the saving text and then calls saveGame, which clears saving, so the done text shows
     * from the second frame on. saveTimer counts 40 down to 0, which gives 41 frames before
     * enterScene returns to the title and repaints backBuffer. Nothing else is redrawn here, so
     * the panel sits over whatever the title scene last drew.
     */
    private void drawSaving(Graphics g) {
        g.setColor(saving ? 0xFF0000 : 0xFF);
        g.fillRect(48, 110, 80, 20);
        g.setColor(0xFFFF00);
        g.drawRect(48, 110, 79, 19);
        g.drawString(saving ? "\u5b58\u50a8\u4e2d..." : "\u5b58\u50a8\u5b8c\u6bd5", 88, 112, 17);
        if (saving) saveGame();
        if (saveTimer-- > 0) return;
        enterScene(SCENE_TITLE);
    }

    /**
     * Returns true only when the pause key switched to state 10. Back is checked first, so when
     * both keys arrive in one frame the pause state replaces the menu state after the scene images
     * have already been released.
     */
    private boolean handlePauseInput() {
        // With no key this frame, both checks are skipped.
        if (keysPressed == 0) return false;
        boolean paused = false;
        if (consumePress(KEY_BACK)) {
            releaseSceneImages();
            setState(STATE_MENU);
            menuSelection = MENU_RESUME;
        }
        if (consumePress(KEY_PAUSE)) {
            paused = true;
            setState((byte) 10);
        }
        return paused;
    }

    //  Scene frame

    private void runGameFrame(Graphics g) {
        // The scene still updates and draws in the frame where the pause or back key changed the
        // state.
        if (GameUtils.soundOn) playMusic();
        pollInput();
        runScene(g);
    }

    private void pollInput() {
        if (handlePauseInput()) return;
    }

    /**
     * Each scene updates before it draws, so every frame shows the result of that frame's input;
     * quick save has only a draw step.
     */
    private void runScene(Graphics g) {
        switch (GameUtils.scene) {
        case SCENE_TITLE: updateSelectScene(); drawSelectScene(g); break;
        case SCENE_GIRL_SELECT: updateGirlSelect(); drawGirlSelect(g); break;
        case SCENE_MATCH: updateMatch(); drawMatch(g); break;
        case SCENE_RESULT: updateResult(); drawResult(g); break;
        case SCENE_STORY: updateStory(); drawStory(g); break;
        case SCENE_QUICK_SAVE: drawSaving(g); break;
        }
    }

    /**
     * Callers must already have a backBuffer, since the title, match, result and story cases draw
     * into backGraphics.
     */
    private void enterScene(byte sceneId) {
        GameUtils.scene = sceneId;
        switch (GameUtils.scene) {

        case SCENE_TITLE:
            // Result screen images are dropped on the way back to the title, while background and
            // bottomBar stay loaded for the girl select that may follow.
            titleImage = null;
            portraitImage = null;
            cursorImage = GameUtils.loadImage("/t_buy.png");
            background = GameUtils.loadImage("/bg.png");
            blankImage = GameUtils.loadImage("/t_b.png");
            hoverImage = GameUtils.loadImage("/t_h.png");
            highlightImage = GameUtils.loadImage("/t_o.png");
            lockedImage = GameUtils.loadImage("/t_c.png");
            shadowImage = GameUtils.loadImage("/t_s.png");
            wallImage = GameUtils.loadImage("/t_w.png");
            bottomBar = GameUtils.loadImage("/b_s.png");
            for (byte y = 0; y < 14; y++) {
                for (byte x = 0; x < 16; x++) {
                    backGraphics.drawImage(background, y * 14, x * 14, 20);
                }
            }
            scrollX = 0;
            scrollY = -14;
            frameCounter = 0;
            // Moves the cursor to the first subject that still has dates left; when none has any,
            // the previous index stays.
            for (byte i = 0; i < GameUtils.saveBuffer.length; i++) {
                if (GameUtils.saveBuffer[i] > 0) {
                    selectedIndex = i;
                    break;
                }
            }
            break;

        case SCENE_GIRL_SELECT:
            // The title grid images are dropped, while the tiled backdrop in backBuffer and
            // bottomBar stay as they are.
            blankImage = null;
            hoverImage = null;
            highlightImage = null;
            lockedImage = null;
            shadowImage = null;
            wallImage = null;
            dialogImage = GameUtils.loadImage("/d_r.png");
            // Each girl's row of GameUtils.characterStats gives her image suffix in column 0, the
            // offsets for two GameUtils.cropImage calls on /00.png in columns 1 and 2, and two
            // more values in columns 3 and 4 that are passed through unchanged.
            for (byte i = 0; i < slots.length; i++) {
                slots[i].setImages(
                    GameUtils.loadImage("/0" + GameUtils.characterStats[i][0] + ".png"),
                    GameUtils.loadImage("/2" + GameUtils.characterStats[i][0] + ".png"),
                    GameUtils.cropImage(GameUtils.loadImage("/00.png"), 0, GameUtils.characterStats[i][1], 26, 10),
                    GameUtils.cropImage(GameUtils.loadImage("/00.png"), 0, GameUtils.characterStats[i][2], 26, 10),
                    GameUtils.characterStats[i][3],
                    GameUtils.characterStats[i][4]);
            }
            // One date of the chosen subject is used up here, on entry, before any girl is picked.
            GameUtils.saveBuffer[selectedIndex]--;
            choiceIndex = 0;
            portraitIndex = 0;
            // slideStep 6 with sliding true makes updateGirlSelect count down to 0 over six frames
            // before it reads any keys.
            slideStep = 6;
            sliding = true;
            break;

        case SCENE_MATCH:
            // Random backdrop for this date; its picture goes into backBuffer a few lines below.
            stageNumber = GameUtils.randomInRange(0, 2);
            bottomBar = GameUtils.loadImage("/b_b.png");
            dialogImage = GameUtils.loadImage("/d_q.png");
            backGraphics.drawImage(GameUtils.loadImage("/s" + stageNumber + ".png"), 0, 0, 20);
            heartOff = GameUtils.loadImage("/h0.png");
            heartOn = GameUtils.loadImage("/h1.png");
            timerImage = GameUtils.loadImage("/d_t.png");
            gaugeImage = GameUtils.loadImage("/13.png");
            hitImage = GameUtils.loadImage("/d_o.png");
            missImage = GameUtils.loadImage("/d_x.png");
            scrollX = 0;
            scrollY = 0;
            visibleCount = 0;
            // Off-screen start positions. The bar rises 2 px a frame for 18 frames; in that last
            // frame the girl starts moving 10 px a frame and reaches 10 on frame 26, where the
            // panel starts its 10 px steps. The panel stops at 84 on frame 35, which switches to
            // MATCH_ANSWER.
            bottomY = 210;
            xPos = 176;
            panelX = -74;
            timer = MATCH_TIMER_MAX;
            subState = MATCH_ENTER;
            roundIndex = 0;
            // shuffleCards filled questions before girl select, so round 0's text can be split
            // now.
            cursorSlot = 0;
            roundScore = 0;
            textLines = GameUtils.splitByLength(questions[roundIndex], 5);
            // exitTimer times the game over message if the hearts run out.
            exitTimer = MESSAGE_FRAMES;
            break;

        case SCENE_RESULT:
            // Every girl's images are freed here; the story scene reloads only the winner's.
            for (byte i = 0; i < slots.length; i++) {
                slots[i].releaseImages();
            }
            heartOff = null;
            heartOn = null;
            timerImage = null;
            gaugeImage = null;
            hitImage = null;
            missImage = null;
            bottomBar = null;
            dialogImage = null;
            titleImage = GameUtils.loadImage("/05.png");
            portraitImage = GameUtils.loadImage("/04.png");
            background = GameUtils.loadImage("/bg.png");
            for (byte y = 0; y < 14; y++) {
                for (byte x = 0; x < 16; x++) {
                    backGraphics.drawImage(background, y * 14, x * 14, 20);
                }
            }
            scrollX = 0;
            scrollY = -14;
            frameCounter = 0;
            // updateResult's bar animation runs from these values, using the barValues that
            // updateMatch set just before calling here.
            phaseTimer = RESULT_FRAMES;
            phase = PHASE_RUN;
            break;

        case SCENE_STORY:
            // If no girl is above stage 4, the ending has no winner.
            if (slots[0].getStage() <= 4 && slots[1].getStage() <= 4 && slots[2].getStage() <= 4) {
                hasWinner = false;
                story = GameUtils.splitByLength(
                    "\u9ad8\u4e2d\u7684\u751f\u6d3b\u5c31\u8fd9\u4e48\u5e73\u6de1\u7684\u8fc7\u53bb\u4e86\uff0c\u6211\u505a\u4e86\u65e0\u6570\u7684\u52aa\u529b\uff0c\u7adf\u7136\u6ca1\u6709\u4efb\u4f55\u7ed3\u679c\uff0c\u53ea\u602a\u81ea\u5df1\u5b66\u827a\u4e0d\u7cbe\uff0c\u613f\u4e0a\u5929\u5728\u7ed9\u6211\u4e00\u6b21\u673a\u4f1a\u5427\u3002",
                    10);
            } else {
                // winner and best start at 0 and each max loop below uses a strict greater-than,
                // so among equal maxima the lowest slot wins and all-zero values give slot 0.
                byte winner = 0;
                int best = 0;
                // Tie-break cascade. If two girls share the highest value, the decision moves to
                // tally, then to rightAnswers.
                if ((slots[0].value == slots[1].value && slots[0].value >= slots[2].value)
                        || (slots[2].value == slots[1].value && slots[1].value >= slots[0].value)
                        || (slots[0].value == slots[2].value && slots[0].value >= slots[1].value)) {
                    // This test and the next one accept any pair, not only the girls tied on
                    // value. Example: values {5, 5, 3} and tallies {2, 1, 1} pass here because
                    // slots 1 and 2 share a tally.
                    if (slots[0].tally == slots[1].tally || slots[2].tally == slots[1].tally || slots[0].tally == slots[2].tally) {
                        if (slots[0].rightAnswers == slots[1].rightAnswers || slots[2].rightAnswers == slots[1].rightAnswers || slots[0].rightAnswers == slots[2].rightAnswers) {
                            // All three ifs run, so the last matching pair decides; when all three
                            // rightAnswers are equal, the last line picks 0 or 2.
                            if (slots[0].rightAnswers == slots[1].rightAnswers) winner = (byte) GameUtils.randomInRange(0, 1);
                            if (slots[2].rightAnswers == slots[1].rightAnswers) winner = (byte) GameUtils.randomInRange(1, 2);
                            if (slots[0].rightAnswers == slots[2].rightAnswers) winner = (byte) ((GameUtils.randomInRange(0, 1) == 0) ? 0 : 2);
                        } else {
                            for (byte i = 0; i < slots.length; i++) {
                                if (slots[i].rightAnswers > best) {
                                    best = slots[i].rightAnswers;
                                    winner = i;
                                }
                            }
                        }
                    } else {
                        for (byte i = 0; i < slots.length; i++) {
                            if (slots[i].tally > best) {
                                best = slots[i].tally;
                                winner = i;
                            }
                        }
                    }
                } else {
                    for (byte i = 0; i < slots.length; i++) {
                        if (slots[i].value > best) {
                            best = slots[i].value;
                            winner = i;
                        }
                    }
                }
                // The winner's images are loaded again because entering the result scene released
                // every sprite's images.
                slots[winner].setImages(
                    GameUtils.loadImage("/0" + GameUtils.characterStats[winner][0] + ".png"),
                    GameUtils.loadImage("/2" + GameUtils.characterStats[winner][0] + ".png"),
                    GameUtils.cropImage(GameUtils.loadImage("/00.png"), 0, GameUtils.characterStats[winner][1], 26, 10),
                    GameUtils.cropImage(GameUtils.loadImage("/00.png"), 0, GameUtils.characterStats[winner][2], 26, 10),
                    GameUtils.characterStats[winner][3],
                    GameUtils.characterStats[winner][4]);
                hasWinner = true;
                winnerIndex = winner;
                story = GameUtils.splitByLength(
                    "\u4f60\u53ef\u80fd\u4e0d\u77e5\u9053\uff0c\u957f\u4e45\u4ee5\u6765\uff0c\u6211\u4e00\u76f4\u6ce8\u610f\u7740\u4f60\u7684\u4e3e\u52a8\u3002\u4e0d\u7ba1\u505a\u4ec0\u4e48\u4e8b\u4f60\u90fd\u5f88\u52aa\u529b\u5730\u52c7\u5f80\u76f4\u524d\u3002\u6e10\u6e10\u5730\u6211\u4e5f\u88ab\u4f60\u7684\u6837\u5b50\u5438\u5f15\u4e86\uff0c\u5f53\u6211\u89c9\u5f97\u751f\u6c14\u6216\u75db\u82e6\u7684\u65f6\u5019\uff0c\u603b\u4f1a\u60f3\u5230\u4f60\uff0c\u88ab\u4f60\u90a3\u53ea\u987e\u62fc\u547d\u52aa\u529b\u7684\u50bb\u52b2\u513f\u6240\u6fc0\u52b1\uff0c\u4f60\u4f7f\u6211\u5728\u4efb\u4f55\u60c5\u51b5\u4e0b\uff0c\u90fd\u80fd\u8f7b\u6613\u5730\u5fd8\u8bb0\u4e00\u5207\u4e0d\u6109\u5feb\u3002\u6240\u4ee5\u4eca\u5929\uff0c\u4e5f\u662f\u6211\u8be5\u62ff\u51fa\u52c7\u6c14\u7684\u65f6\u5019\u4e86\u3002\u6211\u559c\u6b22\u4f60\uff01",
                    10);
            }
            // Both endings share the /s2.png backdrop.
            backGraphics.drawImage(GameUtils.loadImage("/s2.png"), 0, 0, 20);
            bottomBar = GameUtils.loadImage("/b_b.png");
            storyIndex = 0;
            break;

        case SCENE_QUICK_SAVE:
            // saving set to true makes drawSaving write the record on its first frame.
            saveTimer = MESSAGE_FRAMES;
            saving = true;
            break;
        }
    }

    /**
     * Prepares the three rounds for selectedIndex. Each subject owns ten consecutive rows of
     * GameUtils.quizQuestions, and three different rows are drawn by removing each pick from the
     * pool; for example subject 2 with pick 7 gives questionId 27. In a row, column 0 is the
     * question and columns 1 to 4 hold answers 0 to 3.
     */
    private void shuffleCards() {
        Vector pool = new Vector();
        for (byte i = 0; i < 10; i++) pool.addElement(new Byte(i));
        for (byte i = 0; i < questions.length; i++) {
            // The pool shrinks by one for each round, so no question repeats within a date.
            int qi = GameUtils.nextRandomInt() % pool.size();
            questionIds[i] = (selectedIndex * 10) + ((Byte) pool.elementAt(qi)).byteValue();
            questions[i] = GameUtils.quizQuestions[questionIds[i]][0];
            pool.removeElementAt(qi);
            Vector options = new Vector();
            for (byte j = 0; j < 4; j++) options.addElement(new Byte(j));
            // Shuffles the four answers. answerOrder[i][k] is the answer index shown at screen slot
            // k, and answer 0 is the right one. For example, an order of {2, 0, 3, 1} gives
            // correctSlot 1.
            for (byte k = 0; k < 4; k++) {
                int oi = GameUtils.nextRandomInt() % options.size();
                answerOrder[i][k] = ((Byte) options.elementAt(oi)).byteValue();
                if (answerOrder[i][k] == 0) correctSlot[i] = k;
                options.removeElementAt(oi);
            }
        }
    }

    // ---------------- Title Menu ----------------
    private void updateSelectScene() {
        // Fire on index 9 starts a quick save. On a locked subject it asks to buy it with id
        // selectedIndex + 1 and state 19; on an open subject with dates left it starts a date; on
        // an open subject with none left it does nothing.
        if (consumePress(KEY_FIRE)) {
            switch (selectedIndex) {
            case 9:
                enterScene(SCENE_QUICK_SAVE);
                break;
            default:
                if (!unlocked2[selectedIndex]) {
                    requestPurchase((byte) 19, (byte) (selectedIndex + 1));
                } else if (GameUtils.saveBuffer[selectedIndex] > 0) {
                    // The match reads questions, questionIds, answerOrder and correctSlot, so they
                    // are filled before the date starts.
                    shuffleCards();
                    enterScene(SCENE_GIRL_SELECT);
                }
                break;
            }
        }
        // subjectLayout columns 2 to 5 hold the index reached by up, down, left and right, and
        // columns 0 and 1 the cell offset from the grid origin 41, 61.
        if (consumePress(KEY_UP)) selectedIndex = GameUtils.subjectLayout[selectedIndex][2];
        if (consumePress(KEY_DOWN)) selectedIndex = GameUtils.subjectLayout[selectedIndex][3];
        if (consumePress(KEY_LEFT)) selectedIndex = GameUtils.subjectLayout[selectedIndex][4];
        if (consumePress(KEY_RIGHT)) selectedIndex = GameUtils.subjectLayout[selectedIndex][5];
        cursorX = 41 + GameUtils.subjectLayout[selectedIndex][0];
        cursorY = 61 + GameUtils.subjectLayout[selectedIndex][1];
        // Scroll cycle shared with girl select and result: frameCounter runs 0 to 13 and the reset
        // frame still steps once, so between frames scrollX cycles from -1 down to -13 and scrollY
        // from -13 up to -1.
        if (frameCounter++ >= 13) {
            scrollX = 0;
            scrollY = -14;
            frameCounter = 0;
        }
        scrollX--;
        scrollY++;
    }

    //  Girl Select

    private void updateGirlSelect() {
        // A key change starts a slide. slideStep counts up each frame and portraitIndex takes the
        // new choice once it passes 6; then it counts back down and sliding ends when it drops
        // past 1. From rest at 0 that is 7 frames out and 7 back, and no keys are read until the
        // slide ends.
        if (choiceIndex != portraitIndex) sliding = true;
        if (sliding) {
            if (choiceIndex != portraitIndex) {
                if (slideStep++ >= 6) portraitIndex = choiceIndex;
            } else {
                if (slideStep-- <= 1) sliding = false;
            }
        } else {
            if (consumePress(KEY_FIRE)) {
                // flipped marks an open girl, and newGame always sets it for girl 0. The other
                // girls' images are freed because the match draws only the chosen one.
                if (slots[choiceIndex].flipped) {
                    for (byte i = 0; i < slots.length; i++) {
                        if (i != choiceIndex) slots[i].releaseImages();
                    }
                    enterScene(SCENE_MATCH);
                } else {
                    // For a locked girl the purchase id is choiceIndex - 1, matching
                    // shop.purchased[0] and [1] for girls 1 and 2.
                    requestPurchase((byte) 19, (byte) (choiceIndex - 1));
                }
            }
            if (consumePress(KEY_LEFT)) {
                // Left and right wrap around the three girls.
                choiceIndex--;
                if (choiceIndex < 0) choiceIndex = 2;
            }
            if (consumePress(KEY_RIGHT)) {
                choiceIndex++;
                if (choiceIndex > 2) choiceIndex = 0;
            }
        }
        if (frameCounter++ >= 13) {
            scrollX = 0;
            scrollY = -14;
            frameCounter = 0;
        }
        scrollX--;
        scrollY++;
    }

    //  Match (quiz)

    private void updateMatch() {
        switch (subState) {
        case MATCH_ENTER:
            // Hearts appear one every other frame (even frameCount) until all hearts show.
            if (visibleCount >= GameUtils.hearts) {
                visibleCount = GameUtils.hearts;
            } else if (GameUtils.frameCount % 2 == 0) {
                visibleCount++;
            }
            // animStep counts to 10 and holds there; drawMatch shows it on the gauge while the
            // panels enter.
            if (animStep++ >= 10) animStep = 10;

            // Chained slide-in: each part moves only after the one before it has reached its end
            // position, and the last one switches to MATCH_ANSWER.
            if ((bottomY -= 2) <= 175) {
                bottomY = 175;
                if ((panelX += 10) >= 10) {
                    panelX = 10;
                    if ((xPos -= 10) <= 84) {
                        xPos = 84;
                        subState = MATCH_ANSWER;
                    }
                }
            }
            break;

        case MATCH_FEEDBACK:
            // resultTimer starts at 20, so feedback lasts 21 frames before the next step.
            if (resultTimer-- <= 0) {
                // Out of hearts: resultTimer is held at 0 so drawMatch shows the game over text,
                // and after 41 frames of exitTimer the game returns to the menu with unlocked
                // cleared.
                if (GameUtils.hearts <= 0) {
                    resultTimer = 0;
                    if (exitTimer-- <= 0) {
                        releaseSceneImages();
                        setState(STATE_MENU);
                        unlocked = false;
                    }
                } else if (++roundIndex >= questions.length) {
                    // The old values are copied before the mood change so the result screen can
                    // move each bar from its old value to its new one.
                    for (byte i = 0; i < slots.length; i++) barValues[i] = slots[i].value;
                    // Mood changes depend on how many answers were right
                    switch (roundScore) {
                    case 3:
                        for (byte i = 0; i < slots.length; i++) if (i != choiceIndex) slots[i].increase(0);
                        slots[choiceIndex].increase(4);
                        // A perfect date also gives back two hearts, capped at 10.
                        if ((GameUtils.hearts += 2) > 10) GameUtils.hearts = 10;
                        break;
                    case 2:
                        for (byte i = 0; i < slots.length; i++) if (i != choiceIndex) slots[i].decrease(1);
                        slots[choiceIndex].increase(2);
                        break;
                    case 1:
                        for (byte i = 0; i < slots.length; i++) if (i != choiceIndex) slots[i].decrease(2);
                        slots[choiceIndex].increase(0);
                        break;
                    case 0:
                        for (byte i = 0; i < slots.length; i++) if (i != choiceIndex) slots[i].decrease(4);
                        slots[choiceIndex].decrease(4);
                        break;
                    }
                    // tally counts dates with this girl and rightAnswers sums her correct answers.
                    // Both are used as tie-breaks in the story.
                    slots[choiceIndex].tally++;
                    slots[choiceIndex].rightAnswers += roundScore;
                    enterScene(SCENE_RESULT);
                } else {
                    // Next round: full timer, cursor back on slot 0, and the new question split
                    // into lines.
                    timer = MATCH_TIMER_MAX;
                    cursorSlot = 0;
                    textLines = GameUtils.splitByLength(questions[roundIndex], 5);
                    subState = MATCH_ANSWER;
                }
            }
            break;

        case MATCH_ANSWER:
            // A timeout costs one heart, and timer is left at -1, which makes drawMatch show the
            // miss image.
            if (timer-- <= 0) {
                GameUtils.hearts--;
                resultTimer = RESULT_FRAMES;
                subState = MATCH_FEEDBACK;
            }

            // Each round reaches this at most until it switches to feedback, so roundScore ends
            // between 0 and 3.
            if (consumePress(KEY_FIRE)) {
                if (cursorSlot == correctSlot[roundIndex]) {
                    roundScore++;
                } else {
                    GameUtils.hearts--;
                }
                resultTimer = RESULT_FRAMES;
                subState = MATCH_FEEDBACK;
            }

            // The neighbour columns of layout move the cursor, and an edge maps to the same slot,
            // so the cursor stays in the 2 by 2 grid; from slot 0, right gives 1 and down gives 2.
            if (wasPressed(KEY_UP)) cursorSlot = (byte) layout[cursorSlot][2];
            if (wasPressed(KEY_DOWN)) cursorSlot = (byte) layout[cursorSlot][3];
            if (wasPressed(KEY_LEFT)) cursorSlot = (byte) layout[cursorSlot][4];
            if (wasPressed(KEY_RIGHT)) cursorSlot = (byte) layout[cursorSlot][5];
            break;
        }
    }

    //  Result

    private void updateResult() {
        // Both tests post-decrement phaseTimer, so frames that do not animate take it down by two.
        // The bars start moving once phaseTimer is 12 or less, and then move one pixel toward
        // slots[i].value only when GameUtils.frameCount is even. The phase ends on the first
        // non-animating frame that finds phaseTimer at 0 or below, wherever the bars are at that
        // point.
        switch (phase) {
        case PHASE_RUN:
            if (phaseTimer-- <= RESULT_FRAMES - 8 && GameUtils.frameCount % 2 == 0) {
                for (byte i = 0; i < slots.length; i++) {
                    if (barValues[i] < slots[i].value) {
                        if (barValues[i]++ >= slots[i].value) barValues[i] = slots[i].value;
                    }
                    if (barValues[i] > slots[i].value) {
                        if (barValues[i]-- <= slots[i].value) barValues[i] = slots[i].value;
                    }
                }
                break;
            }
            if (phaseTimer-- <= 0) {
                phase = PHASE_END;
            }
            break;

        case PHASE_END:
            // Every saveBuffer entry counts, including those of subjects still locked.
            if (consumePress(KEY_FIRE)) {
                boolean allClear = true;
                for (byte i = 0; i < GameUtils.saveBuffer.length; i++) {
                    if (GameUtils.saveBuffer[i] > 0) allClear = false;
                }
                enterScene(allClear ? SCENE_STORY : SCENE_TITLE);
            }
            break;
        }

        if (frameCounter++ >= 13) {
            scrollX = 0;
            scrollY = -14;
            frameCounter = 0;
        }
        scrollX--;
        scrollY++;
    }

    //  Draw scenes ----

    private void drawSelectScene(Graphics g) {
        // Layers in order: scrolled tiles, the board, highlights under the wall for subjects with
        // dates left, the quick save cell, the wall, then cursorImage over locked subjects and
        // lockedImage over used-up ones, and the hover frame last. Anchor 33 places an image by
        // its bottom centre and anchor 3 by its centre.
        g.drawImage(backBuffer, scrollX, scrollY, 20);
        g.drawImage(blankImage, 35, 35, 20);
        // These loops stop one short of the last subjectLayout row, and index 9 is drawn
        // separately as the quick save cell.
        for (byte i = 0; i < GameUtils.subjectLayout.length - 1; i++) {
            if (GameUtils.saveBuffer[i] > 0) {
                g.drawImage(highlightImage, 41 + GameUtils.subjectLayout[i][0], 61 + GameUtils.subjectLayout[i][1], 33);
            }
        }
        g.drawImage(shadowImage, 41 + GameUtils.subjectLayout[9][0], 61 + GameUtils.subjectLayout[9][1], 33);
        g.drawImage(wallImage, 41, 61, 20);
        for (byte i = 0; i < GameUtils.subjectLayout.length - 1; i++) {
            if (!unlocked2[i]) {
                g.drawImage(cursorImage, 41 + GameUtils.subjectLayout[i][0], 61 + GameUtils.subjectLayout[i][1], 33);
            } else if (GameUtils.saveBuffer[i] == 0) {
                g.drawImage(lockedImage, 41 + GameUtils.subjectLayout[i][0], 61 + GameUtils.subjectLayout[i][1], 33);
            }
        }
        g.drawImage(bottomBar, 0, 175, 20);
        g.setColor(0xFFFFFF);
        g.drawString("\u8bf7\u9009\u62e9\u79d1\u76ee\uff1a", 8, 182, 20);
        g.drawImage(hoverImage, cursorX, cursorY, 3);
    }

    /**
     * Profile text comes from GameUtils.celebrityProfiles[choiceIndex]. The sprite is clipped
     * above y 175 so it stays off the bottom bar, and it is shifted by
     * slideOffsets[portraitIndex].
     */
    private void drawGirlSelect(Graphics g) {
        g.drawImage(backBuffer, scrollX, scrollY, 20);
        g.drawImage(bottomBar, 0, 175, 20);
        g.setColor(0xFFFFFF);
        g.drawString("\u8bf7\u9009\u62e9\u7ea6\u4f1a\u7684\u5973\u5b69\uff1a", 8, 182, 20);
        g.drawImage(dialogImage, 15, 43, 20);
        g.setColor(0xFF);
        g.drawString("\u59d3\u540d\uff1a", 17, 44, 20);
        g.drawString("B.W.H\uff1a", 17, 78, 20);
        g.drawString("\u7231\u597d\uff1a", 17, 108, 20);
        g.setColor(0x0);
        g.drawString(GameUtils.celebrityProfiles[choiceIndex][0], 20, 60, 20);
        g.drawString(GameUtils.celebrityProfiles[choiceIndex][1], 20, 90, 20);
        g.drawString(GameUtils.celebrityProfiles[choiceIndex][2], 20, 124, 20);
        g.setClip(0, 0, SCREEN_WIDTH, 175);
        slots[choiceIndex].drawFrame(g, 88 + slideOffsets[portraitIndex], 73);
    }

    /**
     * Every frame starts from the stage picture in backBuffer.
     */
    private void drawMatch(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
        switch (subState) {
        case MATCH_ENTER:
            // During entry the girl, panel and bar are drawn at their moving positions, with only
            // visibleCount hearts shown.
            slots[choiceIndex].drawAnimated(g, panelX, 73);
            g.drawImage(dialogImage, xPos, 51, 20);
            g.drawImage(bottomBar, 0, bottomY, 20);
            for (byte i = 0; i < visibleCount; i++) {
                // Hearts alternate between the two images by index parity, 8 px apart starting at
                // x 13.
                g.drawImage((i & 1) == 0 ? heartOff : heartOn, 13 + i * 8, 15, 20);
            }
            g.drawImage(timerImage, 126, 15, 20);
            GameUtils.drawDigits(g, gaugeImage, 146, 19, 8, 8, animStep, 20, 2);
            break;

        case MATCH_FEEDBACK:
        case MATCH_ANSWER:
            slots[choiceIndex].drawAnimated(g, 10, 73);
            g.drawImage(dialogImage, 84, 51, 20);
            g.drawImage(bottomBar, 0, 175, 20);
            g.setColor(0x0);
            // Question lines are placed 18 px apart inside the panel.
            for (byte i = 0; i < textLines.length; i++) {
                g.drawString(textLines[i], 85, 56 + i * 18, 20);
            }
            g.setColor(0xFFFFFF);
            // Answers appear in shuffled order: screen slot i shows answer
            // answerOrder[roundIndex][i], found in that column plus 1 of the question row. The
            // selected one is then drawn again with an outline.
            for (byte i = 0; i < OPTION_COUNT; i++) {
                g.drawString(
                    GameUtils.quizQuestions[questionIds[roundIndex]][answerOrder[roundIndex][i] + 1],
                    layout[i][0],
                    layout[i][1],
                    20);
            }
            GameUtils.drawOutlinedText(g,
                GameUtils.quizQuestions[questionIds[roundIndex]][answerOrder[roundIndex][cursorSlot] + 1],
                layout[cursorSlot][0],
                layout[cursorSlot][1],
                20,
                0xFFFF00,
                0xFF0000);
            for (byte i = 0; i < GameUtils.hearts; i++) {
                g.drawImage((i & 1) == 0 ? heartOff : heartOn, 13 + i * 8, 15, 20);
            }

            // During feedback, hit or miss shows while resultTimer runs, and a hit needs the
            // cursor on the right slot with the timer not expired. Once resultTimer reaches 0 with
            // no hearts left, the backdrop and the game over line cover the scene.
            if (subState == MATCH_FEEDBACK) {
                if (resultTimer <= 0) {
                    if (GameUtils.hearts <= 0) {
                        g.drawImage(backBuffer, 0, 0, 20);
                        g.drawImage(bottomBar, 0, 175, 20);
                        GameUtils.drawOutlinedText(g, "\u5f88\u9057\u61be\uff0c\u6e38\u620f\u5931\u8d25", layout[0][0], layout[0][1], 20, 0xFFFF00, 0xFF0000);
                    }
                } else {
                    g.drawImage(cursorSlot == correctSlot[roundIndex] && timer > 0 ? hitImage : missImage, 88, 170, 3);
                }
            }

            // Below WARN_TIMER the icon shows on two frames out of every four.
            if (timer < WARN_TIMER && GameUtils.frameCount % 4 / 2 == 0) {
                g.drawImage(timerImage, 126, 15, 20);
            }
            if (timer >= WARN_TIMER) {
                g.drawImage(timerImage, 126, 15, 20);
            }
            // (timer + 19) / 20 rounds up: 200 gives 10, 21 gives 2, 1 gives 1 and -1 gives 0.
            GameUtils.drawDigits(g, gaugeImage, 146, 19, 8, 8, (timer + 19) / 20, 20, 2);
            break;
        }
    }

    /**
     * Draws a bar row for each open girl, with the bar width in pixels equal to the value. When
     * rising, orange fills to the new value and red grows from the old one; when falling, light
     * red shows the old value shrinking with the red new value drawn over it.
     */
    private void drawResult(Graphics g) {
        g.drawImage(backBuffer, scrollX, scrollY, 20);
        g.drawImage(titleImage, 51, 31, 20);
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i].flipped) {
                g.setColor(0xFFCCCC);
                g.fillRect(61, rowYs[i], 80, 20);
                g.setColor(0xFFFFFF);
                g.drawRect(61, rowYs[i], 79, 19);
                if (barValues[i] < slots[i].value) {
                    g.setColor(0xFF9900);
                    g.fillRect(65, rowYs[i] + 3, slots[i].value, 14);
                    g.setColor(0xFF0000);
                    g.fillRect(65, rowYs[i] + 3, barValues[i], 14);
                } else {
                    g.setColor(0xFF6666);
                    g.fillRect(65, rowYs[i] + 3, barValues[i], 14);
                    g.setColor(0xFF0000);
                    g.fillRect(65, rowYs[i] + 3, slots[i].value, 14);
                }
            }
        }
        for (byte i = 0; i < slots.length; i++) {
            if (slots[i].flipped) {
                // Clip windows cut one cell from each sheet: portraitImage has 25 px cells, one
                // per girl, and titleImage has 13 px cells picked by 6 - getStage(). Example: girl
                // 1 at stage 4 shows portrait pixels 25 to 50 and icon cell 2.
                g.setClip(31, rowYs[i] - 2, 25, 25);
                g.drawImage(portraitImage, 31 - i * 25, rowYs[i] - 2, 20);
                g.setClip(125, rowYs[i] + 3, 13, 13);
                g.drawImage(titleImage, 125 - (6 - slots[i].getStage()) * 13, rowYs[i] + 3, 20);
            }
        }
    }

    /**
     * Each fire press turns a page of two lines. Once storyIndex reaches the end, the closing line
     * stays until the next press, which leaves to the menu. With 6 lines: pages at 0, 2 and 4, the
     * closing line at 6, and 8 > 6 leaves.
     */
    private void updateStory() {
        if (consumePress(KEY_FIRE)) {
            if ((storyIndex += 2) > story.length) {
                releaseSceneImages();
                setState(STATE_MENU);
                unlocked = false;
            }
        }
    }

    /**
     * Draws the winner only when there is one; at or past the end of the text it shows the closing
     * line for that ending instead of story lines.
     */
    private void drawStory(Graphics g) {
        g.drawImage(backBuffer, 0, 0, 20);
        if (hasWinner) slots[winnerIndex].drawAnimated(g, 51, 73);
        g.drawImage(bottomBar, 0, 175, 20);
        g.setColor(0xFFFFFF);
        if (storyIndex >= story.length) {
            if (hasWinner) GameUtils.drawOutlinedText(g, "\u606d\u559c\u4f60\u5b8c\u6210\u6e38\u620f\uff01", layout[0][0], layout[0][1], 20, 0xFFFF00, 0xFF0000);
            else GameUtils.drawOutlinedText(g, "\u5f88\u9057\u61be\uff0c\u8bf7\u91cd\u65b0\u6765\u8fc7\u3002", layout[0][0], layout[0][1], 20, 0xFFFF00, 0xFF0000);
        } else {
            g.drawString(story[storyIndex], layout[0][0], layout[0][1], 20);
            // The second line is skipped when that array entry is null.
            if (story[storyIndex + 1] != null) g.drawString(story[storyIndex + 1], layout[2][0], layout[2][1], 20);
        }
    }

    //  Main scene resources
    public int exitTimer;
    /**
     * One AnimatedSprite per girl; the index is the girl number also used by choiceIndex,
     * characterStats and celebrityProfiles.
     */
    public AnimatedSprite[] slots;
    public String[] questions;
    public int[] questionIds;
    public byte[][] answerOrder;
    /**
     * For each round, the screen slot (0 to 3) that holds answer 0, written by shuffleCards.
     */
    public byte[] correctSlot;
    // Answer positions: x, y, then the slot reached by up, down, left and right
    public final int[][] layout = {
        {8, 180, 0, 2, 0, 1},
        {90, 180, 1, 3, 0, 1},
        {8, 200, 0, 2, 2, 3},
        {90, 200, 1, 3, 2, 3}
    };
    /**
     * Selected answer slot, a row index into layout.
     */
    public byte cursorSlot;
    /**
     * Bar widths drawn by drawResult, moved toward each slots[i].value.
     */
    public int[] barValues;
    /**
     * Current question split into lines for the panel.
     */
    public String[] textLines;
    public final int[] rowYs;
    public byte phase;
    /**
     * A byte counter that updateResult takes below 0 before the phase ends.
     */
    public byte phaseTimer;

}
