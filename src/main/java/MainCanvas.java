/*
 * Runs the screens that surround the game on a single loop. run() repaints about every 50 ms, and
 * the paint method for each screen both reads input and draws, so the logo, menu, settings, help
 * pages and purchase prompt each move forward one step per frame. Key events set bits in keysHeld
 * and keysPressed, and wasPressed and consumePress read and clear those bits. Each call to
 * setState clears every key bit, so a key press does not carry into the next screen. setState also
 * stops the music unless the new state is STATE_RUNNING. Subclasses supply startGame, which is
 * called when the player picks Resume from the menu.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

//the MainCanvas class extends the canvas class and runs the game loop
public abstract class MainCanvas extends Canvas implements Runnable
{
    /**
     * While this is false, menu navigation skips MENU_RESUME and activateMenuItem ignores that
     * item.
     */
    public boolean unlocked = false;
    /**
     * While this is false, menu navigation skips MENU_CONTINUE. It becomes true when entering
     * STATE_MENU finds a "quicksave" record.
     */
    public boolean hasSave = false;
    
    //the GameMIDlet object
    public GameMIDlet midlet = null;

    /**
     * These values are held in state and passed to setState. STATE_SHOP is entered by
     * requestPurchase, which assigns state directly.
     */
    final byte STATE_GAME = 0, 
               STATE_SHOW = 1, 
               STATE_SHOW_LOGO = 2, 
               STATE_MENU = 3, 
               STATE_RUNNING = 4, 
               STATE_PREPARE = 5, 
               STATE_INFO_LIST = 6, 
               STATE_SETTINGS = 7,
               STATE_SHOP = 18;

    public Font font;

    /**
     * A new instance is created in each constructor call, so this static refers to the most
     * recently constructed canvas's instance.
     */
    public static SmsUnlocker shop = null;
    /**
     * The state to enter after a successful purchase. It is set by requestPurchase and read when
     * the result is shown.
     */
    public byte pendingState;

    public byte state = STATE_GAME;
    /**
     * Holds the frame's start timestamp first, then the number of milliseconds the repaint took.
     */
    public long frameTime;
    /**
     * Marked volatile so that the run loop sees the null written by stopThread, or the new thread
     * set by startThread.
     */
    private volatile Thread thread;

    /**
     * Bit i of keysHeld is set while key index i is down. keysPressed is a snapshot taken on each
     * press, and its bits are cleared as they are consumed.
     */
    public int keysHeld = 0, keysPressed = 0;

    private Image logoImage = null;
    /**
     * Counts paintLogo frames from 0 up to 40, at which point the menu opens.
     */
    private byte logoStep = 0;

    private Image menuImage = null;
    /**
     * Indexes GameUtils.menuLabelIds and matches the MENU_* constants. It starts on New Game, and
     * the constructor moves it to Continue when a save exists.
     */
    public byte menuSelection = 1;

    /**
     * Selects the help tab, 0..3, and indexes both helpPages and menuTitles.
     */
    public byte mode = 0;
    final byte MENU_CONTINUE = 0, 
               MENU_NEW_GAME = 1, 
               MENU_RESUME = 2, 
               MENU_SETTINGS = 3, 
               MENU_HELP = 4, 
               MENU_EXIT = 5;
    
    // 按键在 keysHeld/keysPressed 中的位索引
    final static byte KEY_NUM_0 = 0,
                KEY_NUM_1 = 1,
                KEY_NUM_2 = 2,
                KEY_NUM_3 = 3,
                KEY_NUM_4 = 4,
                KEY_NUM_5 = 5,
                KEY_NUM_6 = 6,
                KEY_NUM_7 = 7,
                KEY_NUM_8 = 8,
                KEY_NUM_9 = 9,
                KEY_LEFT = 10,
                KEY_UP = 11,
                KEY_RIGHT = 12,
                KEY_DOWN = 13,
                KEY_FIRE = 14,
                KEY_STAR = 15,
                KEY_POUND = 16,
                KEY_LEFT_SOFT = 17,
                KEY_RIGHT_SOFT = 18,
                KEY_SELECT = 19;
    
    public boolean needsRedraw = false;
    
    /**
     * Index 0 points left and index 1 points right. Both are drawn once, in the constructor.
     */
    public Image[] arrowImages = new Image[2];
    
    public String[] menuTitles = {
            "\u6e38\u620f\u8bf4\u660e",
            "\u6e38\u620f\u89c4\u5219",
            "\u64cd\u4f5c\u8bf4\u660e",
            "\u5ba2\u670d\u4fe1\u606f"
    };
    
    public byte menuIndex = 0;
    /**
     * The first help line shown. It ranges from 0 to menuItems.length - 7.
     */
    public byte scrollOffset = 0;
    public String[] menuItems = null;

    /**
     * Stays null if loadMusic failed, and both playMusic and stopMusic check for that.
     */
    public Player player = null;

    // === Purchase screen state ===
    public byte shopStage = 0;
    /**
     * Indexes shop.purchased and chooses which prompt text paintPurchase shows.
     */
    public byte productId;
    
    /**
     * Constructor.
     */
    public MainCanvas(final GameMIDlet mid) 
    {
            midlet = mid;

            // All drawing coordinates assume a 176×220 screen, with its centre at 88,110.
            setFullScreenMode(true);
            
            loadMusic();
            
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

            for (byte i = 0; i < 2; i++)
            {
                arrowImages[i] = Image.createImage(5, 9);
                Graphics gg = arrowImages[i].getGraphics();
                gg.setColor(0x6666);
                gg.fillRect(0, 0, 5, 9);

                gg.setColor(0xffffff);
                if (i == 0)
                {
                    for (byte j = 0; j < 5 ; j++)
                    {
                        // Column j spans rows 4-j to 4+j, so column 0 is one pixel and column 4
                        // fills all 9 rows, giving a triangle that points left.
                        gg.drawLine(j, 4 - j, j, 4 + j);
                    }
                }
                else
                {
                    for (byte j = 0; j < 5 ; j++)
                    {
                        // Column j spans rows j to 8-j, so column 0 is full height and column 4 is
                        // one pixel, giving a triangle that points right.
                        gg.drawLine(j, j, j, 8 - j);
                    }
                }
            }

            // This also stops the music and clears the keys; the player was already loaded above.
            setState(STATE_SHOW_LOGO);
            // Both GameUtils statics are reset here. frameCount is the frame counter run() cycles
            // through 0..119.
            GameUtils.soundOn = false;
            GameUtils.frameCount = 0;
            
            // A non-null result for "quicksave" is treated as a save being present.
            if (GameUtils.readWriteRecord(true, null, "quicksave") != null)
            {
                menuSelection = MENU_CONTINUE;
            }
            
            shop = new SmsUnlocker(this);
    } 

    /**
     * 设置状态并处理状态切换
     */
    public final void setState(final byte newState)
    {
        state = newState;

        // The music is stopped on every state change except a change to STATE_RUNNING, including a
        // change that enters the same state again.
        if(state != STATE_RUNNING)
        {
            // 停止音乐
            stopMusic();
        }

        // 状态切换处理
        switch(state)
        {
            case STATE_PREPARE:
            case STATE_SHOW:
                // 重置重绘标志
                needsRedraw = false;
                break;

            case STATE_MENU:
                // 检查存档并加载菜单图片
                if (GameUtils.readWriteRecord(true, null, "quicksave") != null)
                {
                    hasSave = true;
                }

                loadMenuImage();
                break;

            case STATE_INFO_LIST:
                mode = 0;
                scrollOffset = 0;
                // The help screen always opens on the first tab, scrolled to the top.
                menuItems = GameUtils.helpPages[mode];
                break;
        }

        // Clearing the keys here stops the key that caused this change from also being read by the
        // new screen's paint method on its first frame.
        clearKeys();
    }

    private void clearMenuImage()
    {
        menuImage = null;
    }

    private void loadMenuImage()
    {
        if (menuImage == null)
        {
            // The image stays cached until clearMenuImage drops it when the player leaves the menu
            // for the game.
            menuImage = GameUtils.loadImage("/menu.png");
        }
    }

    public abstract void startGame();

    public final synchronized void startThread()
    {
        // Any previous loop ends at its next check, because thread no longer refers to that loop's
        // thread.
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread()
    {
        // The loop finishes its current frame and then exits. The music is stopped separately, by
        // the caller.
        thread = null;
    }

    public void run()
    {
        final Thread thisThread = Thread.currentThread();

        // Comparing thread identity, rather than testing for null, lets a restart replace the
        // running loop without two loops running together.
        while (thisThread == thread)
        {
            try
            {
                // 帧计数器，到120归零
                if (++GameUtils.frameCount == 120)
                {
                    GameUtils.frameCount = 0;
                }

                frameTime = System.currentTimeMillis();

                // serviceRepaints makes the paint finish before the timing below, so frameTime
                // includes the drawing. While the canvas is hidden, the loop keeps counting frames
                // but does not draw.
                if (isShown())
                {
                    repaint();
                    serviceRepaints();
                }

                frameTime = System.currentTimeMillis() - frameTime;

                // Example: a repaint that takes 12 ms is followed by a 38 ms wait, giving about 20
                // frames a second. A frame of 50 ms or more only yields.
                if (frameTime < 50)
                {
                    synchronized (this)
                    {
                        // wait must be called while holding the canvas's monitor, which is why
                        // this block synchronizes on the canvas.
                        wait(50 - frameTime);
                    }
                }
                else
                {
                    Thread.yield();
                }
            }
            catch (Exception e) { }
        }
    }
    
    /**
     * keyPressed
     */
    public void keyPressed(final int keyCode)
    {
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: keysHeld |= 1 << KEY_NUM_0; break;
            case Canvas.KEY_NUM1: keysHeld |= 1 << KEY_NUM_1; break;
            case Canvas.KEY_NUM2: keysHeld |= 1 << KEY_NUM_2; break;
            case Canvas.KEY_NUM3: keysHeld |= 1 << KEY_NUM_3; break;
            case Canvas.KEY_NUM4: keysHeld |= 1 << KEY_NUM_4; break;
            case Canvas.KEY_NUM5: keysHeld |= 1 << KEY_NUM_5; break;
            case Canvas.KEY_NUM6: keysHeld |= 1 << KEY_NUM_6; break;
            case Canvas.KEY_NUM7: keysHeld |= 1 << KEY_NUM_7; break;
            case Canvas.KEY_NUM8: keysHeld |= 1 << KEY_NUM_8; break;
            case Canvas.KEY_NUM9: keysHeld |= 1 << KEY_NUM_9; break;
            case Canvas.KEY_POUND: keysHeld |= 1 << KEY_POUND; break;
            case Canvas.KEY_STAR: keysHeld |= 1 << KEY_STAR; break;
            // The codes -6, -7 and -5 are handled here as the left soft key, the right soft key
            // and select.
            case -6: keysHeld |= 1 << KEY_LEFT_SOFT; break;
            case -7: keysHeld |= 1 << KEY_RIGHT_SOFT; break;
            case -5: keysHeld |= 1 << KEY_SELECT; break;
        }

        // The soft-key codes and -11 are kept out of getGameAction, so they never also set a
        // direction bit or the FIRE bit.
        if(keyCode != -6 && keyCode != -7 && keyCode != -11)
        {
            switch (getGameAction(keyCode))
            {
                case UP: keysHeld |= 1 << KEY_UP; break;
                case DOWN: keysHeld |= 1 << KEY_DOWN; break;
                case LEFT: keysHeld |= 1 << KEY_LEFT; break;
                case RIGHT: keysHeld |= 1 << KEY_RIGHT; break;
                case FIRE: keysHeld |= 1 << KEY_FIRE; break;
                default: break;
            }
        }
        
        // Every key that is still down is re-armed as newly pressed, not only the key that
        // triggered this event.
        keysPressed = keysHeld;
    }

    /**
     * keyReleased
     */
    public void keyReleased(final int keyCode)
    {
        // Only keysHeld is cleared. A press released before the next frame still shows in
        // keysPressed until it is consumed.
        switch (keyCode)
        {
            case Canvas.KEY_NUM0: keysHeld &= ~(1 << KEY_NUM_0); break;
            case Canvas.KEY_NUM1: keysHeld &= ~(1 << KEY_NUM_1); break;
            case Canvas.KEY_NUM2: keysHeld &= ~(1 << KEY_NUM_2); break;
            case Canvas.KEY_NUM3: keysHeld &= ~(1 << KEY_NUM_3); break;
            case Canvas.KEY_NUM4: keysHeld &= ~(1 << KEY_NUM_4); break;
            case Canvas.KEY_NUM5: keysHeld &= ~(1 << KEY_NUM_5); break;
            case Canvas.KEY_NUM6: keysHeld &= ~(1 << KEY_NUM_6); break;
            case Canvas.KEY_NUM7: keysHeld &= ~(1 << KEY_NUM_7); break;
            case Canvas.KEY_NUM8: keysHeld &= ~(1 << KEY_NUM_8); break;
            case Canvas.KEY_NUM9: keysHeld &= ~(1 << KEY_NUM_9); break;
            case Canvas.KEY_POUND: keysHeld &= ~(1 << KEY_POUND); break;
            case Canvas.KEY_STAR: keysHeld &= ~(1 << KEY_STAR); break;
            case -6: keysHeld &= ~(1 << KEY_LEFT_SOFT); break;
            case -7: keysHeld &= ~(1 << KEY_RIGHT_SOFT); break;
            case -5: keysHeld &= ~(1 << KEY_SELECT); break;
        }

        if(keyCode != -6 && keyCode != -7 && keyCode != -11)
        {
            switch (getGameAction(keyCode))
            {
                case UP: keysHeld &= ~(1 << KEY_UP); break;
                case DOWN: keysHeld &= ~(1 << KEY_DOWN); break;
                case LEFT: keysHeld &= ~(1 << KEY_LEFT); break;
                case RIGHT: keysHeld &= ~(1 << KEY_RIGHT); break;
                case FIRE: keysHeld &= ~(1 << KEY_FIRE); break;
                default: break;
            }
        }
    }

    /**
     * 按键处理
     */
    public final boolean wasPressed(final byte keyIndex)
    {
        // 检查按下
        if ((((keysPressed >>> keyIndex) & 0x01) == 1))
        {
            // Example: holding UP returns true on the first call by clearing the pressed bit, then
            // true on later frames through the held bit, so a held key repeats every frame.
            keysPressed &= ~(1 << keyIndex);
            return true;
        }
        // 检查持续按下
        else if ((((keysHeld >>> keyIndex) & 0x01) == 1))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 消费按键
     */
    public final boolean consumePress(final byte keyIndex)
    {
        // Clearing both bits makes a held key act once per press, unlike wasPressed.
        if ((((keysPressed >>> keyIndex) & 0x01) == 1))
        {
            keysPressed &= ~(1 << keyIndex);
            keysHeld &= ~(1 << keyIndex);
            return true;
        }
        return false;
    }

    /**
     * 清除按键
     */
    public final void clearKeys()
    {
        keysPressed = 0;
        keysHeld = 0;
    }

    public void hideNotify()
    {
        // Leaving a running game for the menu, for example when the canvas is hidden, preselects
        // Resume. setState stops the music during this change.
        if (state == STATE_RUNNING)
        {
            setState(STATE_MENU);
            menuSelection = MENU_RESUME;
        }
    }
    
    public final void paintLogo(final Graphics g)
    {
        // 处理用户输入或动画完成
        if (keysPressed != 0 || keysHeld != 0 || logoStep == 40)
        {
            // Any key skips the logo, and otherwise the logo ends after 40 frames. The image
            // reference is dropped before the menu opens.
            if(logoImage != null)
            {
                logoImage = null;
                System.gc();
            }

            logoStep = 0;

            setState(STATE_MENU);
            clearKeys();

            return;
        }

        // 绘制logo动画
        switch (logoStep)
        {
            // Images are loaded only at steps 0 and 20 and released right after drawing, so these
            // two steps are the only ones that draw.
            case 0:
                logoImage = GameUtils.loadImage("/logo_0.png");
                break;

            case 20:
                logoImage = GameUtils.loadImage("/logo_1.png");
                break;
        }

        if (logoImage != null)
        {
            // 白色背景
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 220);

            // logo图片
            g.drawImage(logoImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

            logoImage = null;
        }

        // The counter also advances on frames that draw nothing, which is how step 40 is reached.
        logoStep++;
    }

    public final void paintMenu(final Graphics g)
    {
        // When a menu item has been activated, this frame draws nothing.
        if(handleMenuInput())	return;

        // 背景图
        g.drawImage(menuImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);

        // 当前菜单项
        GameUtils.drawOutlinedText(g, GameUtils.getLabel(GameUtils.menuLabelIds[menuSelection]), 88, 180, Graphics.HCENTER | Graphics.TOP,
                        0xffff00, 0xff0000);
    }

    /**
     * 处理菜单输入
     */
    private boolean handleMenuInput()
    {
        // The menu reacts only to fresh presses, so holding a direction moves the selection once
        // rather than on every frame.
        if(keysPressed == 0)
        {
            return false;
        }

        boolean hasRequested = false;

        // 处理确认键
        if(wasPressed(KEY_FIRE) || wasPressed(KEY_LEFT_SOFT))
        {
            activateMenuItem();
            hasRequested = true;
        }
        else if (wasPressed(KEY_LEFT) || wasPressed(KEY_UP))
        {
            // Example: moving up from MENU_SETTINGS (3) while unlocked is false lands on
            // MENU_RESUME (2) and then steps on to 1.
            menuSelection--;

            // 跳过不可用的菜单项
            if (menuSelection == MENU_CONTINUE && !hasSave)
            {
                menuSelection--;
            }

            if(menuSelection == MENU_RESUME && !unlocked)
            {
                menuSelection--;
            }

            // The item count is GameUtils.menuLabelIds.length. Example: with 6 entries, going up from
            // 0 gives -1 and wraps to 5.
            if(menuSelection < 0)	menuSelection = (byte)(GameUtils.menuLabelIds.length - 1);
        }
        else if (wasPressed(KEY_RIGHT) || wasPressed(KEY_DOWN))
        {
            // Example: with 6 labels, moving down from 5 gives 6, which wraps to 0, and with no
            // save the selection steps on to 1.
            menuSelection++;

            if(menuSelection >= GameUtils.menuLabelIds.length)	menuSelection = 0;

            if (menuSelection == MENU_CONTINUE && !hasSave)
            {
                menuSelection++;
            }

            if(menuSelection == MENU_RESUME && !unlocked)
            {
                menuSelection++;
            }
        }
        
        // The keys are cleared even when nothing matched, so a stray key cannot trigger an action
        // on the next frame.
        clearKeys();
        return hasRequested;
    }

    private void activateMenuItem()
    {
        switch (menuSelection)
        {
            case MENU_CONTINUE:
                // Leaving for the game drops the menu image. loadMenuImage loads it again on the
                // next entry to STATE_MENU.
                clearMenuImage();
                setState(STATE_PREPARE);
                break;
            case MENU_NEW_GAME:
                clearMenuImage();
                setState(STATE_SHOW);
                break;
            case MENU_RESUME:
                if (unlocked)
                {
                    clearMenuImage();
                    // startGame runs before the state becomes STATE_RUNNING, and setState leaves
                    // the music playing for that state.
                    startGame();
                    setState(STATE_RUNNING);
                }
                break;
            case MENU_SETTINGS:
                setState(STATE_SETTINGS);
                break;
            case MENU_HELP:
                setState(STATE_INFO_LIST);
                break;
            case MENU_EXIT:
                // The loop is stopped before exitApp calls notifyDestroyed.
                stopThread();
                midlet.exitApp();
                break;
        }
    }

    public final void paintSettings(final Graphics g)
    {
        // Either soft key or FIRE leaves the screen. Left turns the sound on and right turns it
        // off.
        if(wasPressed(KEY_LEFT_SOFT) || wasPressed(KEY_RIGHT_SOFT) || wasPressed(KEY_FIRE))
        {
            setState(STATE_MENU);
            clearKeys();
        }
        else
        {
            if(wasPressed(KEY_LEFT))
            {
                GameUtils.soundOn = true;
            }
            else if(wasPressed(KEY_RIGHT))
            {
                GameUtils.soundOn = false;
            }

            clearKeys();

            // 绘制
            g.setColor(0xcccccc);
            g.fillRect(0, 0, 176, 220);

            GameUtils.drawOutlinedText(g, GameUtils.getLabel(17), 88, 90, Graphics.HCENTER | Graphics.TOP,
                    0xffffff, 0xff);
            // The option that matches soundOn gets the first colour pair and the other option gets
            // the second, so the current choice is marked.
            GameUtils.drawOutlinedText(g, GameUtils.getLabel(25), 68, 110, Graphics.HCENTER | Graphics.TOP,
                    GameUtils.soundOn ? 0xffff00 : 0x333333, GameUtils.soundOn ? 0xff0000 : 0xcccccc);
            GameUtils.drawOutlinedText(g, GameUtils.getLabel(26), 108, 110, Graphics.HCENTER | Graphics.TOP,
                    !GameUtils.soundOn ? 0xffff00 : 0x333333, !GameUtils.soundOn ? 0xff0000 : 0xcccccc);
        }
    }

    public final void paintInfoList(final Graphics g)
    {
        // Soft, left and right keys use consumePress, so a held key switches tab only once. Up and
        // down use wasPressed, so holding them scrolls one line per frame.
        if(consumePress(KEY_LEFT_SOFT))
        {
            menuItems = null;
            setState(STATE_MENU);
            clearKeys();
            return;
        }

        if(consumePress(KEY_LEFT))
        {
            mode--;
            // The tabs wrap around, from 0 back to 3 and from 3 back to 0, and each tab change
            // returns to the top of the page.
            if(mode < 0)	mode = 3;
            scrollOffset = 0;
            menuItems = GameUtils.helpPages[mode];
        }
        else if(consumePress(KEY_RIGHT))
        {
            mode++;
            if(mode > 3)	mode = 0;
            scrollOffset = 0;
            menuItems = GameUtils.helpPages[mode];
        }
        else if (wasPressed(KEY_UP))
        {
            if (scrollOffset > 0)
            {
                scrollOffset--;
            }
        }
        else if (wasPressed(KEY_DOWN))
        {
            // Seven lines fit on screen. Example: a 10-line page scrolls through offsets 0..3, and
            // a page of 7 lines or fewer never scrolls.
            if (scrollOffset < menuItems.length - 7)
            {
                scrollOffset++;
            }
        }

        // 背景
        g.setColor(0x6666);
        g.fillRect(0, 0, 176, 220);

        // 标签栏
        final short rectX1 = (short) (20 + mode * 20 - 5);
        // Example: mode 0 marks the active tab from x 15 to 89, and mode 3 marks it from x 75 to
        // 149.
        final short rectX2 = (short) (rectX1 + 64 + 10);
        g.setColor(0xcccccc);
        g.fillRect(20, 10, 124, 25);
        g.setColor(0xffffff);
        g.fillRect(rectX1, 5, rectX2 - rectX1, 25);

        // 内容区域
        g.fillRect(5, 30, 166, 165);

        // 滚动条
        if(menuItems.length > 7)
        {
            final byte sliderMax = (byte)(menuItems.length - 7);
            // Example: with 11 lines, sliderMax is 4 and the slider height is 156/5 = 31.
            final byte sliderHeight = (byte)(156 / (sliderMax + 1));

            g.setColor(0xffffff);
            g.fillRect(162, 35, 6, 156);
            g.setColor(0x669999);

            // At the last offset the slider is aligned to the bottom. Example: with 11 lines, 35 +
            // 4*31 = 159, but the bottom-aligned slider sits at 191 - 31 = 160, which absorbs the
            // remainder of the division.
            if (scrollOffset >= sliderMax)
                g.fillRect(162, 191 - sliderHeight, 6, sliderHeight);
            else
                g.fillRect(162, 35 + scrollOffset * sliderHeight, 6, sliderHeight);
        }

        // 箭头动画
        byte animFrame = (byte)(GameUtils.frameCount % 4); //0,1,2,3
        if(animFrame >= 3)	animFrame = 1; //0,1,2,1
        g.drawImage(arrowImages[0], 3 + animFrame, 15, Graphics.TOP | Graphics.LEFT);
        g.drawImage(arrowImages[1], 161 - animFrame, 15, Graphics.TOP | Graphics.LEFT);

        // 边框
        g.setColor(0x3333);
        g.drawLine(rectX1, 5, rectX2, 5);
        g.drawLine(rectX1, 5, rectX1, 30);
        g.drawLine(rectX2, 5, rectX2, 30);
        g.drawLine(5, 30, rectX1, 30);
        g.drawLine(rectX2, 30, 171, 30);

        // A top-edge segment is drawn on each side of the active tab only where inactive tabs lie
        // on that side.
        if (mode > 0)
            g.drawLine(20, 10, rectX1, 10);
        if (mode < 3)
            g.drawLine(rectX2, 10, 144, 10);

        // 标签
        for(byte i = 0; i < 4; i++)
        {
            // Tabs left of the active one get a divider at 20+i*20, and tabs right of it get one
            // at 84+i*20. Example: mode 1 draws lines at 20, 124 and 144.
            if(i < mode)
                g.drawLine(20 + i * 20, 10, 20 + i * 20, 30);
            else if(i > mode)
                g.drawLine(84 + i * 20, 10, 84 + i * 20, 30);
        }

        // 内容边框
        g.drawLine(5, 30, 5, 195);
        g.drawLine(171, 30, 171, 195);
        g.drawLine(5, 195, 171, 195);

        // 滚动条框
        if(menuItems.length > 7)
        {
            g.drawRect(161, 34, 7, 157);
        }

        g.setColor(0x6666);
        // Only the active tab's title is drawn, centred at 52+mode*20, which is the middle of a
        // 64-wide tab that starts at 20+mode*20.
        g.drawString(menuTitles[mode], 20 + mode * 20 + 32, 10, Graphics.HCENTER | Graphics.TOP);

        // 内容文本
        g.setColor(0x000000);
        final byte maxLines = (byte)(menuItems.length > 7 ? scrollOffset + 7 : menuItems.length);
        for(byte i = 0, line = scrollOffset; line < maxLines && i < 7; i++, line++)
        {
            g.drawString(menuItems[line], 13, 38 + i * 20, Graphics.TOP | Graphics.LEFT);
        }

        // 返回按钮
        GameUtils.drawOutlinedText(g, "\u8fd4\u56de", 6, 215, Graphics.LEFT | Graphics.BOTTOM,
                0xffffff, 0x3333);
    }

    // ===== MUSIC HANDLING =====
    /**
     * 加载音乐文件
     */
    public final void loadMusic()
    {
        InputStream is = null;
        try
        {
            is = getClass().getResourceAsStream("/sound.mid");
            // If this call or a later one throws, the error is swallowed. player then stays null,
            // or holds an unprepared player.
            player = Manager.createPlayer(is, "audio/midi");
            // Realizing and prefetching here avoids that delay when playback first starts. The
            // stream is closed only after the player has taken its data, or once loading failed.
            player.realize();
            player.prefetch();
            is.close();
        }
        catch (Exception e)
        {
            try
            {
                is.close();
            }
            catch (Exception closeError) { }
        }
    }

    public final void playMusic()
    {
        // 只在播放器未播放时调用start()
        if(player != null && player.getState() != Player.STARTED)
        {
            try
            {
                player.start();
            }
            catch (MediaException e) { }
        }
    }

    /**
     * 停止音乐
     */
    public final void stopMusic()
    {
        if(player == null)
        {
            return;
        }

        // 仅在播放中时停止并回到开头
        if(player.getState() == Player.STARTED)
        {
            try
            {
                player.stop();
                // Rewinding makes the next playMusic start from the beginning of the track.
                player.setMediaTime(0L);
            }
            catch (MediaException e) { }
        }
    }

    // ===== PURCHASE SCREEN HANDLING =====

    /**
     * 请求购买解锁
     */
    public final void requestPurchase(final byte nextState, final byte pid)
    {
        // A product that is already bought skips the purchase screen and goes straight to
        // nextState.
        if (shop.purchased[pid])
        {
            setState(nextState);
            return;
        }

        pendingState = nextState;
        // state is assigned directly, so unlike setState this neither stops the music nor clears
        // the keys.
        state = STATE_SHOP;
        shopStage = 0;
        productId = pid;
    }

    /**
     * 绘制购买界面
     */
    public final void paintPurchase(final Graphics g)
    {
        // 黑色背景
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xffffff);

        // shopStage moves from 0 (prompt) to 1 (waiting) to 2 (result). Each stage is drawn, and
        // its keys are read, once per frame.
        switch (shopStage)
        {
            case 0:  // --- 提示购买 ---
                g.drawString("\u8d2d\u4e70", 0, 215, Graphics.LEFT | Graphics.BOTTOM);
                g.drawString("\u4e0d\u8d2d\u4e70", 176, 215, Graphics.RIGHT | Graphics.BOTTOM);

                // Ids 0-1 share one prompt and ids 2-9 share another. Any other id shows only the
                // soft-key labels and accepts no key at stage 0.
                switch(productId)
                {
                    case 0:
                    case 1:
                        g.drawString("\u60f3\u5f97\u5230\u4e0e\u8fd9\u4f4d\u5973\u5b69\u7ea6\u4f1a", 88, 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("\u7684\u673a\u4f1a\uff0c\u53ea\u9700\u8981\u4e00\u5143\u8d2d", 88, 25, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("\u4e70\u5373\u53ef\u3002", 88, 40, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("\u4e00\u6b21\u4ed8\u6b3e\uff0c\u7ec8\u8eab\u4eab\u6709\u3002", 88, 55, Graphics.HCENTER | Graphics.TOP);

                        if(wasPressed(KEY_LEFT_SOFT))
                        {
                            // The left soft key starts the purchase for productId, and the right
                            // soft key returns to the menu.
                            shopStage = 1;
                            shop.start(productId);
                        }
                        else if(wasPressed(KEY_RIGHT_SOFT))
                        {
                            setState(STATE_MENU);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        g.drawString("\u60f3\u53c2\u4e0e\u6b64\u9879\u95ee\u7b54\uff0c", 88, 10, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("\u53ea\u9700\u8981\u4e00\u5143\u8d2d\u4e70\u5373\u53ef\u3002", 88, 25, Graphics.HCENTER | Graphics.TOP);
                        g.drawString("\u4e00\u6b21\u4ed8\u6b3e\uff0c\u7ec8\u8eab\u4eab\u6709\u3002", 88, 40, Graphics.HCENTER | Graphics.TOP);

                        if(wasPressed(KEY_LEFT_SOFT))
                        {
                            shopStage = 1;
                            shop.start(productId);
                        }
                        else if(wasPressed(KEY_RIGHT_SOFT))
                        {
                            setState(STATE_MENU);
                        }
                        break;
                }
                break;

            case 1:  // --- 处理中 ---
                g.drawString("\u8d2d\u4e70\u4e2d\uff0c\u8bf7\u7a0d\u7b49", 88, 30, Graphics.HCENTER | Graphics.TOP);
                // This is checked every frame until shop.finished is set. shop.stop() is then
                // called once, as the stage moves to 2.
                if(shop.finished)
                {
                    shopStage = 2;
                    shop.stop();
                }
                break;

            case 2:  // --- 结果 ---
                // The result shown is read from shop.purchased[productId].
                g.drawString(shop.purchased[productId] ? "\u8d2d\u4e70\u6210\u529f" : "\u8d2d\u4e70\u5931\u8d25",
                                88, 20, Graphics.HCENTER | Graphics.TOP);
                g.drawString("\u6309'*'\u952e\u7ee7\u7eed", 88, 60, Graphics.HCENTER | Graphics.TOP);
                if(wasPressed(KEY_STAR))
                {
                    // After a success the star key goes to the remembered pendingState, and
                    // otherwise it goes back to the menu.
                    setState(shop.purchased[productId] ? pendingState : STATE_MENU);
                }
                break;
        }
    }
}
