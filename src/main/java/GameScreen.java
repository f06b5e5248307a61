/*
 * Runs the front-end screens of the game on a fixed 128 by 128 display: the logo wipe, the
 * press-key and title screens, help, the sound prompt, save slots, the in-game options menu, hero
 * status, item lists, rewards, and the story, ending and game-over text. Painters ask for a new
 * screen by setting nextState. changeState then commits it, zeroes the shared counters frame,
 * animStep, effectTimer and cursor, and runs the entry setup for that screen. paint reads keyCode
 * and draws for the current state, and hands the play state to BattleScreen. The constructor, init
 * and loadResources must run in that order before any screen is shown, because they create the
 * sheets, sounds and text that the painters use.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen {

    private GameCanvas host;
    /**
     * Shared by drawWindow, which points it at the corner tile for three of the four corners. The
     * constructor builds it over a 1 by 1 image, and drawWindow sets the real image before every
     * paint.
     */
    public static Sprite sprite;// 绘制精灵类
    private static final int STATE_NONE = -1; // 没定义
    /**
     * State codes are sparse and are only tested for equality. A state with no case in paint, or
     * an empty case such as STATE_MENU, draws nothing on that call.
     */
    private static final int STATE_LOGO_ANIM = 0;
    private static final int STATE_TITLE_MENU = 1;
    private static final int STATE_MENU = 2;
    private static final int STATE_HELP = 4;
    private static final int STATE_SOUND_PROMPT = 7;
    private static final int STATE_PRESS_KEY = 8;
    private static final int STATE_GAME = 16;
    private static final int STATE_OPTIONS = 20;
    private static final int STATE_HERB_EXCHANGE = 25;
    private static final int STATE_ITEM_LIST = 33;
    private static final int STATE_STATUS = 32;
    private static final int STATE_REWARD = 36;
    private static final int STATE_SAVE_SLOTS = 41;
    private static final int STATE_STORY = 116;// 显示剧情文字
    private static final int STATE_ENDING = 117;// 结局
    private static final int STATE_GAME_OVER = 118;// 游戏结束
    public int state;
    /**
     * STATE_NONE here means no change is pending, and changeState ignores any negative value. If
     * nextState is set twice before a commit, only the last request survives.
     */
    public int nextState = STATE_NONE;
    /**
     * changeState fills this with the screen being left. The help and save-slot screens return to
     * it on key -7, so they go back to whichever screen opened them.
     */
    public int prevState = STATE_NONE;
    /**
     * changeState zeroes frame, animStep and effectTimer on every transition, and each screen
     * gives them its own meaning. For example, frame is the scroll offset in the text screens and
     * a 0 to 7 blink phase on the press-key screen.
     */
    public int frame;
    public int animStep;
    public int effectTimer;
    /**
     * The row or tab selected on the current screen. It is zeroed on every transition, except that
     * entering the title menu puts it on the continue row when a save exists.
     */
    private int cursor;
    private TextBlock storyText;
    private TextBlock endingText;
    public BattleScreen game;
    public TileMapRenderer scene;
    public SpriteSheet dataSheet;
    public SpriteSheet mapSheet;
    public SpriteSheet backgroundSheet;
    public SpriteSheet borderSheet;
    public SpriteSheet iconSheet;
    /**
     * The key handled by this call of paint. The press-key screen treats 268435455 as no key. Keys
     * are paired throughout: -1 with digit 2 (50), -2 with 8 (56), -3 with 4 (52), -4 with 6 (54),
     * and -5 with 5 (53).
     */
    public int keyCode;
    /**
     * Labels are packed four characters apiece and cut out with drawSubstring at label * 4.
     * Entries 0 to 4 are the five title rows, and entry 5 is the sound-off text shown in row 2
     * when volume is 0.
     */
    private String mainMenuText;
    /**
     * Uses the same four-character packing for the six option rows, with entry 6 as the sound-off
     * text for row 2.
     */
    public String menuText;
    /**
     * Status screen state. slot is the hero index 0 to 2 on show, and each valueIndex is the
     * position within that hero's list for item categories 0, 1 and 2.
     */
    private int slot;
    private int valueIndex0;
    private int valueIndex1;
    private int valueIndex2;
    /**
     * Five two-character bonus names, sliced with substring(stat * 2, stat * 2 + 2) in the status
     * info panel.
     */
    private String statNames;
    /**
     * Item list paging. listPage is the page shown, at two entries per page, out of listPageCount
     * pages. itemCount is the number of (id, count) pairs in items.
     */
    private int listPage;
    private int listPageCount;
    private int itemCount;
    /**
     * The title menu's continue row sets this to 1, which makes the save-slot screen load. Any
     * other value makes confirm save instead.
     */
    public int mode;
    /**
     * Holds pairs of chars, id then count. rebuildItemList builds it, and both item screens read
     * it.
     */
    public StringBuffer items;
    public int listSize;
    public SoundPlayer titleSound;
    public SoundPlayer battleSound;
    public SoundPlayer heroSound;
    public SoundPlayer effectSound;
    public SoundPlayer cursorSound;
    public SoundPlayer battleTheme;
    /**
     * Static, but created in the constructor, so randomInt needs a GameScreen to be built first.
     */
    private static Random random;
    private static final int COLOR_BLACK = 0;
    private static final int COLOR_WHITE = 0xffffff;
    public TextBlock itemNames;
    /**
     * The three help tabs. textPageCount is the page count for the tab in view at four lines per
     * page, and lineCount is that tab's line total.
     */
    public TextBlock[] textBlocks;
    public int textPageCount;
    public int lineCount;
    public int pageIndex;

    /**
     * Returns a value from min to max inclusive: the absolute random value modulo the range width,
     * shifted up by min. For min 3 and max 5 the width is 3, so remainders 0 to 2 give 3 to 5. max
     * must be at least min, because a width of 0 divides by zero.
     */
    public static int randomInt(int min, int max) {
        return (Math.abs(random.nextInt()) % (max - min + 1)) + min;
    }

    public GameScreen(GameCanvas host) {
        mainMenuText = "新的冒险继续游戏音效 开游戏帮助退出游戏音效 关";
        menuText = "继续游戏记录游戏音效 开查看状态查看道具归隐山林音效 关";
        slot = 0;
        valueIndex0 = 0;
        valueIndex1 = 0;
        valueIndex2 = 0;
        statNames = "攻击防御恢复速度连击";
        mode = 0;
        paused = false;
        pageIndex = 0;
        subPage = 0;
        aboutMenuText = "简介操作版权";
        this.host = host;
        // Starting in STATE_NONE means paint draws nothing until the first nextState is committed.
        state = STATE_NONE;
        random = new Random(System.currentTimeMillis());
        random.setSeed(System.currentTimeMillis());
        sprite = new Sprite(Image.createImage(1, 1));
    }

    /**
     * loadResources uses scene, game and dataSheet created here, so this must run first.
     */
    public final void init() {
        scene = new TileMapRenderer(this);
        TileMapRenderer.setViewSize(10, 24);
        game = new BattleScreen(this);
        // The save store is attached before any screen queries saves. The title menu and the save
        // slots reach it through game.mapState.stateWriter.
        game.mapState.stateWriter = new SaveStore();
        items = new StringBuffer();
        // dataSheet.getStream() feeds each load call here and in loadResources, in a fixed order.
        // dataSheet stays open between the two methods and is closed after the last read in
        // loadResources.
        dataSheet = new SpriteSheet('r', 0, 0);
        game.mapState.readRanges(dataSheet.getStream());
        Unit.load(dataSheet.getStream());
        game.mapState.readSlots(dataSheet.getStream());
        game.mapState.readScripts(dataSheet.getStream());
    }

    public final void loadResources() {
        game.mapState.readTriggers(dataSheet.getStream());
        endingText = new TextBlock(dataSheet.getStream());
        // The three help tabs are read back to back, then the page count for tab 0 is set up. For
        // example, 10 lines give 10 / 4 = 2 with remainder 2, so 3 pages. changeState and
        // paintHelpMenu repeat this count whenever the tab changes.
        textBlocks = new TextBlock[3];
        for (int i = 0; i < 3; i++) {
            textBlocks[i] = new TextBlock(dataSheet.getStream());
        }
        lineCount = textBlocks[0].lineCount;
        textPageCount = textBlocks[0].lineCount / 4;
        if (lineCount % 4 != 0) {
            textPageCount++;
        }
        itemNames = new TextBlock(dataSheet.getStream());
        storyText = new TextBlock(dataSheet.getStream());
        scene.readFrameTable(dataSheet.getStream());
        game.mapState.readEntries(dataSheet.getStream());
        // dataSheet is closed only here, after its last stream read. Every later sheet is closed
        // right after construction, and its image stays in use through selectFrame.
        dataSheet.close();
        scene.tileSheet = new SpriteSheet('c', 80, 16);
        scene.tileSheet.close();
        mapSheet = new SpriteSheet('m', 52, 0);
        mapSheet.close();
        // The sound players take indices 0 to 4 and 6. The title theme loops on the press-key
        // screen, and cursorSound plays on menu moves.
        titleSound = new SoundPlayer(0);
        heroSound = new SoundPlayer(1);
        battleSound = new SoundPlayer(2);
        effectSound = new SoundPlayer(3);
        battleTheme = new SoundPlayer(6);
        cursorSound = new SoundPlayer(4);
        game.spriteSheet = new SpriteSheet('u', 103, 16);
        game.spriteSheet.close();
        backgroundSheet = new SpriteSheet('b', 5, 1);
        backgroundSheet.close();
        borderSheet = new SpriteSheet('f', 5, 3);
        borderSheet.close();
        iconSheet = new SpriteSheet('i', 36, 16);
        iconSheet.close();
        game.mapState.loadFlags();
    }

    /**
     * Draws only the w by h region of img that starts at (imgX, imgY), placed at (x, y). It clips
     * to the target area and shifts the image back by the source offset; anchor 20 is TOP | LEFT.
     * For imgX 16 and w 16 the image is drawn 16 px left of x, so only its second 16 px column
     * shows. The clip is then reset to the whole 128 by 128 screen, which drops any clip the
     * caller had set.
     */
    public static void drawClippedImage(Graphics g, Image img, int x, int y, int imgX, int imgY, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - imgX, y - imgY, 20);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Steps val up by one. Past the end it goes to 0 when wrap is set, and otherwise sticks at max
     * - 1. With max 5, val 4 gives 0 when wrapping and 4 when not. An empty range (max 0) gives -1
     * without wrap, so the list screens return before moving on an empty list.
     */
    public static int wrapIncrement(int val, int max, boolean wrap) {
        val++;
        if (val >= max) {
            val = wrap ? 0 : max - 1;
        }
        return val;
    }

    /**
     * The mirror of wrapIncrement: below 0 it goes to max - 1 when wrapping, and otherwise stays
     * at 0. With max 5, val 0 gives 4 when wrapping and 0 when not.
     */
    public static int wrapDecrement(int val, int max, boolean wrap) {
        val--;
        if (val < 0) {
            val = wrap ? max - 1 : 0;
        }
        return val;
    }

    public final void changeState() {
        // A negative value means no change is pending, so a call with nothing pending changes no
        // state at all.
        if (nextState < 0) {
            return;
        }
        prevState = state;
        state = nextState;
        nextState = STATE_NONE;
        // These four are reset before the entry cases below run, so any case that sets cursor or
        // animStep overrides the reset.
        frame = 0;
        animStep = 0;
        effectTimer = 0;
        cursor = 0;
        switch (state) {
            case STATE_LOGO_ANIM:
                backgroundSheet.selectFrame(0);
                break;
            case STATE_TITLE_MENU:
                // Stops every sound, including the title theme started on the press-key screen.
                SoundPlayer.stopAll();
                // 有存档时光标默认停在“继续游戏”
                if (game.mapState.stateWriter.recordExists(268632064) == 1) {
                    cursor = 1;
                } else {
                    cursor = 0;
                }
                animStep = 21;
                fade = 255;
                break;
            case STATE_MENU:
                break;
            case STATE_HELP:
                // Help always opens on tab 0 at page 0, with the page count worked out the same
                // way as in loadResources.
                pageIndex = 0;
                cursor = 0;
                lineCount = textBlocks[cursor].lineCount;
                textPageCount = textBlocks[cursor].lineCount / 4;
                if (lineCount % 4 != 0) {
                    textPageCount++;
                }
                break;
            case STATE_PRESS_KEY:
                // The loop started here is stopped by SoundPlayer.stopAll when the title menu is
                // entered.
                titleSound.playLoop();
                break;
            case STATE_GAME:
                break;
            case STATE_OPTIONS:
                animStep = 21;
                fade = 255;
                break;
            case STATE_HERB_EXCHANGE:
            case STATE_ITEM_LIST:
                // Both list screens share the items list, rebuilt from goodsCounts on each entry.
                rebuildItemList();
                break;
            case STATE_STATUS:
                // The status screen opens on hero 0, with each category list at its first
                // position.
                slot = 0;
                valueIndex0 = 0;
                valueIndex1 = 0;
                valueIndex2 = 0;
                game.spriteSheet.clear();
                iconSheet.clear();
                game.readText(125);
                game.readText(126);
                break;
            case STATE_REWARD:
                // The reward screen shows party gains on page 0 first, then the item page.
                subPage = 0;
                break;
            // No setup is needed. frame was zeroed above, and drawScrollText uses it as the scroll
            // offset, so the ending text starts from the bottom of the screen on entry.
            case STATE_ENDING:
            case STATE_GAME_OVER:
                break;
        }
    }

    private int fade;
    public boolean paused = false;
    /**
     * The fill and outline colours of the highlight bar on the sound prompt.
     */
    private static final int COLOR_SHADOW = 939892;
    private static final int COLOR_HIGHLIGHT = 1029623;

    public final void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Handles the key for the current state and draws it in one pass. A state change only sets
     * nextState, so the old screen still finishes drawing in this call, and the new one appears
     * once changeState commits it. Anchors used below: 17 is TOP | HCENTER, 20 is TOP | LEFT, 3 is
     * VCENTER | HCENTER, 24 is TOP | RIGHT, 33 is BOTTOM | HCENTER and 40 is BOTTOM | RIGHT.
     */
    public final void paint(Graphics g) {
        g.setFont(GameCanvas.font);
        switch (state) {
            case STATE_LOGO_ANIM://动画过程
                int cellSize = 0;
                g.drawImage(backgroundSheet.image, 0, 0, 20);
                // A 9 by 9 grid of 16 px cells fills along a diagonal: a cell is drawn once x + y
                // is at most 2 * frame. Each square is inset by cellSize per side, so it shrinks
                // from 16 px at frame 0 to 2 px at frame 7, while its colour, frame times 2236962,
                // brightens. At frame 2, cells with x + y up to 4 are drawn 12 px wide. Frame 8
                // draws 2 px white squares on all 81 cells, and frame 9 moves on to the press-key
                // screen.
                if (frame < 9) {
                    if (frame < 8) {
                        cellSize = frame;
                        g.setColor(2236962 * frame);
                    } else {
                        cellSize = 7;
                        g.setColor(COLOR_WHITE);
                    }
                    int x = 0;
                    while (x < 9) {
                        int y = 0;
                        while (y < 9) {
                            if (x + y <= frame << 1) {
                                g.fillRect((x << 4) + cellSize, (y << 4) + cellSize, 16 - (cellSize << 1), 16 - (cellSize << 1));
                            }
                            y++;
                        }
                        x++;
                    }
                } else {
                    nextState = STATE_PRESS_KEY;
                }
                frame++;
                break;
            case STATE_TITLE_MENU:
                backgroundSheet.selectFrame(0);
                g.drawImage(backgroundSheet.image, 0, 0, 20);
                // Keeps animStep cycling from 0 to 3 on the title menu. Masking first also folds
                // the 21 set on entry into that range.
                animStep &= 3;
                animStep++;
                animStep &= 3;
                paintMainMenu(g);
                frame++;
                break;
            case STATE_MENU:
                break;
            case STATE_HELP:
                frame++;
                paintHelpMenu(g);
                break;
            case STATE_SOUND_PROMPT:
                paintSoundPrompt(g);
                break;
            case STATE_PRESS_KEY:
                // Any key other than the no-key value 268435455 opens the title menu.
                if (keyCode != 268435455) {
                    nextState = STATE_TITLE_MENU;
                }
                fillScreen(g, COLOR_BLACK);
                backgroundSheet.selectFrame(0);
                g.drawImage(backgroundSheet.image, 0, 0, 20);
                // frame is masked to 0 to 7 below, so the prompt shows for four calls and hides
                // for the next four, which makes it blink.
                if (frame < 4) {
                    // 黑色描边
                    g.setColor(COLOR_BLACK);
                    g.drawString("按任意键开始", 63, 89, 17);
                    g.drawString("按任意键开始", 65, 89, 17);
                    g.drawString("按任意键开始", 64, 90, 17);
                    g.drawString("按任意键开始", 64, 88, 17);
                    g.setColor(COLOR_WHITE);
                    g.drawString("按任意键开始", 64, 89, 17);
                }
                frame++;
                animStep++;
                effectTimer++;
                animStep &= 3;
                frame &= 7;
                g.setColor(COLOR_BLACK);
                iconSheet.selectFrame(0);
                g.drawImage(iconSheet.image, 64, 115, 17);
                g.setClip(0, 0, 128, 128);
                break;
            case STATE_GAME:
                // In mode 50 the fresh press is used only for -6, and other keys come from
                // host.lastKey. Those keys act on every frame they are held, while -6 acts once
                // per press. In other modes only the fresh press is passed.
                if (game.mode != 50 || keyCode == -6) {
                    game.onKeyPressed(keyCode);
                }
                if (game.mode == 50 && host.lastKey != -6) {
                    game.onKeyPressed(host.lastKey);
                }
                // With no key held, hero 0's frame is set to 1 before the battle update.
                if (host.lastKey == 268435455) {
                    game.heroes[0].frame = 1;
                }
                game.update();
                game.paint(g, keyCode);
                break;
            case STATE_OPTIONS:
                scene.render(g);
                paintOptionsMenu(g);
                break;
            case STATE_HERB_EXCHANGE:
                frame++;
                paintHerbExchange(g);
                break;
            case STATE_STATUS:
                paintStatus(g);
                break;
            case STATE_ITEM_LIST:
                frame++;
                paintItemList(g);
                break;
            case STATE_REWARD:
                paintRewardScreen(g);
                break;
            case STATE_SAVE_SLOTS:
                frame++;
                paintSaveSlots(g);
                break;
            case STATE_STORY:
                // animStep counts eight solid fills, each of 2236962 times (8 - animStep), before
                // the text scroll starts. It is zeroed on entry, so re-entering the story repeats
                // the eight fills.
                if (animStep < 8) {
                    fillScreen(g, 2236962 * (8 - animStep));
                    animStep++;
                } else {
                    drawScrollText(g, storyText);
                }
                break;
            case STATE_ENDING:
                scene.render(g);
                drawScrollText(g, endingText);
                break;
            case STATE_GAME_OVER:
                // -7 is the only key that leaves the game-over screen, going back to the title
                // menu, which matches the label drawn by drawRightLabel.
                if (keyCode == -7) {
                    nextState = STATE_TITLE_MENU;
                }
                fillScreen(g, COLOR_BLACK);
                drawWindow(g, 0, 0, 128, 128);
                g.setColor(16775065);
                g.drawString("饮恨......", 64, 38, 17);
                GameCanvas.drawRightLabel(g, "重来", 16775065);
                break;
        }
    }

    /**
     * Two rows: yes at cursor 0 and no at cursor 1. Every up or down key flips the row and sets
     * SoundPlayer.volume at once, 255 for yes and 0 for no, so the choice takes effect before it
     * is confirmed. The confirm keys -6, -5 and 5 go on to the logo animation.
     */
    private void paintSoundPrompt(Graphics g) {
        fillScreen(g, COLOR_BLACK);
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                nextState = STATE_LOGO_ANIM;
                break;
            case -2:
            case -1:
            case 50:
            case 56:
                cursor = (cursor + 1) % 2;
                SoundPlayer.volume = cursor != 0 ? 0 : 255;
                break;
        }
        g.setColor(COLOR_SHADOW);
        // The rows are 23 px apart, so the highlight bar sits at y 76 for yes and at y 99 for no,
        // matching the two labels.
        int rowOffset = cursor * 23;
        g.fillRect(0, 76 + rowOffset, 128, 13);
        g.setColor(COLOR_HIGHLIGHT);
        g.drawRect(0, 76 + rowOffset, 127, 13);
        g.setColor(COLOR_WHITE);
        g.drawString("要打开音效吗?", 64, 50, 17);
        if (cursor == 0) {
            g.setColor(16770159);
        }
        g.drawString("是", 64, 76, 17);
        if (cursor == 1) {
            g.setColor(16770159);
        } else {
            g.setColor(COLOR_WHITE);
        }
        g.drawString("否", 64, 99, 17);
    }

    /**
     * Two pages. Page 0 lists each living party member with their gains, and page 1 lists the
     * items won. A confirm key turns to page 1; on page 1 it returns to play in mode 50.
     */
    private void paintRewardScreen(Graphics g) {
        frame++;
        // Keys count only once frame passes 5, so each page ignores its first five calls. Turning
        // the page resets frame to 0, which restarts that delay.
        if (frame > 5) {
            switch (keyCode) {
                case -7:
                case -6:
                case -5:
                case 53:
                    if (subPage == 0) {
                        subPage = 1;
                        frame = 0;
                    } else {
                        nextState = STATE_GAME;
                        game.setMode(50);
                        game.mapState.handleIdle();
                        // Returns before drawing, so this call leaves the last picture up until
                        // changeState commits STATE_GAME.
                        return;
                    }
                    break;
            }
        }
        fillScreen(g, COLOR_BLACK);
        if (subPage == 0) {
            int count = game.countLivingHeroes();
            // The window is 40 px tall per hero plus 16, centred vertically. For example, two
            // heroes give 96 px at top 16.
            int h = 20 + (count * 40) - 4;
            int top = (128 - h) >> 1;
            drawWindow(g, 0, top, 128, h);
            g.setColor(12025142);
            g.fillRect(10, top + 10, 30, h - 20);
            g.setColor(12950379);
            g.fillRect(40, top + 10, 78, h - 20);
            if (count > 1) {
                for (int j = 0; j < count; j++) {
                    if (j != 0) {
                        BattleScreen.drawDivider(g, 10, (j * 38) + top + 10, 118, (j * 38) + top + 10);
                    }
                }
            }
            // This vertical divider at x 40 separates the portrait column, filled from x 10, from
            // the text column filled from x 40.
            BattleScreen.drawDivider(g, 40, top + 10, 40, h - 10 + top);
            g.setColor(16775065);
            int row = 0;
            // Only heroes set in partyMask with hp above 0 are drawn, and row advances only for
            // those, so the rows pack without gaps. Portrait frame 62 + 16 * hero is the same one
            // the status screen uses.
            for (int hero = 0; hero < 3; hero++) {
                if ((game.partyMask & (1 << hero)) != 0 && game.heroes[hero].hp > 0) {
                    game.spriteSheet.selectFrame(62 + (hero * 16));
                    g.drawImage(game.spriteSheet.image, 25, 28 + (row * 40) + top, 3);
                    // The life gain for this hero comes from enemies[0].equipped[hero] and is
                    // shown only when positive. Every drawn hero also gets the fixed second line.
                    if (game.enemies[0].equipped[hero] > 0) {
                        g.drawString(new StringBuffer().append("生命+").append(game.enemies[0].equipped[hero]).toString(), 50, 12 + (row * 40) + top, 20);
                    }
                    g.drawString("熟练+1", 50, 27 + top + (row * 40), 20);
                    row++;
                }
            }
        } else {
            int lines = 0;
            // dropId 0 is a valid item, while the goods id (intellect) must be above 0. The message line keeps
            // the window at least one line tall.
            if (game.enemies[0].dropId >= 0) {
                lines++;
            }
            if (game.enemies[0].intellect > 0) {
                lines++;
            }
            if (lines == 0) {
                lines = 1;
            }
            // One 13 px line each for the title and for the items or message, plus two lines of
            // padding. For example, two items give 13 * 5 = 65 px at top 31.
            int height = 13 * (lines + 3);
            int top = (128 - height) >> 1;
            drawWindow(g, 0, top, 128, height);
            g.setColor(16775065);
            int baseY = top + 15;
            g.drawString("-= 物品列表 =-", 64, baseY, 17);
            baseY += 13;
            if (game.enemies[0].dropId >= 0) {
                g.drawString(itemNames.getLine(game.enemies[0].dropId), 64, baseY, 17);
                baseY += 13;
            }
            if (game.enemies[0].intellect > 0) {
                // Goods names sit 90 lines into itemNames, the same offset that both item list
                // screens add.
                g.drawString(itemNames.getLine(game.enemies[0].intellect + 90), 64, baseY, 17);
                baseY += 13;
            }
            g.setColor(16775065);
            if (game.enemies[0].dropId < 0 && game.enemies[0].intellect <= 0) {
                g.drawString("没有获得物品", 64, baseY, 17);
            }
        }
    }

    /**
     * A thin instance wrapper over the static GameCanvas label drawer, like drawRightLabel below.
     */
    public final void drawLabel(Graphics g, String text, int color) {
        GameCanvas.drawLabel(g, text, color);
    }

    public final void drawRightLabel(Graphics g, String text, int color) {
        GameCanvas.drawRightLabel(g, text, color);
    }

    /**
     * Five rows. New game opens the story, continue opens the save slots in load mode, row 2
     * toggles volume between 0 and 255, row 3 opens help and row 4 calls host.stop. Keys are
     * ignored until frame passes 8, once the panel has slid in. Right and down both step forward,
     * and left and up both step back, wrapping over the five rows.
     */
    private void paintMainMenu(Graphics g) {
        if (frame > 8) {
            switch (keyCode) {
                case -6:
                case -5:
                case 53:
                    cursorSound.play();
                    switch (cursor) {
                        case 0:
                            nextState = STATE_STORY;
                            break;
                        case 1:
                            mode = 1;
                            nextState = STATE_SAVE_SLOTS;
                            break;
                        case 2:
                            SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                            break;
                        case 3:
                            nextState = STATE_HELP;
                            break;
                        case 4:
                            host.stop();
                            break;
                    }
                    break;
                case -4:
                case -2:
                case 54:
                case 56:
                    // The parity of effectTimer picks which arrow is nudged when the arrows are
                    // drawn. Down sets 3, which is odd, so the right arrow moves out for two calls
                    // (3, then 1). Up sets 4, which is even, so the left arrow moves out for three
                    // calls (4, 2, 0).
                    effectTimer = 3;
                    cursorSound.play();
                    cursor = wrapIncrement(cursor, 5, true);
                    break;
                case -3:
                case -1:
                case 50:
                case 52:
                    effectTimer = 4;
                    cursorSound.play();
                    cursor = wrapDecrement(cursor, 5, true);
                    break;
            }
        }
        // 菜单面板弹入动画
        int panelX = 64;
        // panelX runs 12, 25, 51, 64, 70, 76, 70, 64 over frames 0 to 7. It overshoots the centre
        // x of 64 and settles back, and later frames stay at 64.
        switch (frame) {
            case 0:
                panelX = 12;
                break;
            case 1:
                panelX = 25;
                break;
            case 2:
                panelX = 51;
                break;
            case 3:
                panelX = 64;
                break;
            case 4:
                panelX = 70;
                break;
            case 5:
                panelX = 76;
                break;
            case 6:
                panelX = 70;
                break;
            case 7:
                panelX = 64;
                break;
            default:
                break;
        }
        // The panel is centred on panelX, so it slides in together with its label.
        drawPanel(g, panelX - (Layout.menuWidth >> 1), 89, Layout.menuWidth, 29);
        int label = cursor;
        // The sound row swaps in the sound-off label when volume is 0.
        if (cursor == 2 && SoundPlayer.volume == 0) {
            label = 5;
        }
        g.setColor(16775065);
        g.drawSubstring(mainMenuText, label * 4, 4, panelX, 97, 17);
        // Frames 9 to 15 slide the arrows in from 8 * (15 - frame) px beyond their resting spots:
        // 48 px at frame 9 and 0 at frame 15. Anchor 6 is VCENTER | LEFT.
        if (frame > 8 && frame <= 15) {
            iconSheet.selectFrame(9);
            g.drawImage(iconSheet.image, ((128 - Layout.menuWidth) >> 1) - 14 - (8 * (15 - frame)), 103, 6);
            iconSheet.selectFrame(10);
            g.drawImage(iconSheet.image, ((128 + Layout.menuWidth) >> 1) + 8 + (8 * (15 - frame)), 103, 6);
        }
        int leftShift = 0;
        int rightShift = 0;
        // From frame 16 on, the arrows bob out 2 px for four calls in every eight, or stay out
        // while effectTimer counts down.
        if (frame > 15) {
            int bounce;
            if ((frame & 7) < 4) {
                bounce = 2;
            } else {
                bounce = 0;
            }
            if (effectTimer >= 0) {
                if ((effectTimer & 1) == 0) {
                    leftShift = 8;
                } else {
                    rightShift = 8;
                }
                effectTimer -= 2;
                bounce = 2;
            }
            iconSheet.selectFrame(9);
            g.drawImage(iconSheet.image, ((128 - Layout.menuWidth) >> 1) - 14 - bounce - leftShift, 103, 6);
            iconSheet.selectFrame(10);
            g.drawImage(iconSheet.image, ((128 + Layout.menuWidth) >> 1) + 8 + bounce + rightShift, 103, 6);
        }
    }

    // 在游戏中
    private void paintOptionsMenu(Graphics g) {
        switch (keyCode) {
            case -7:
                nextState = STATE_GAME;
                game.setMode(50);
                break;
            case -6:
            case -5:
            case 53:
                cursorSound.play();
                switch (cursor) {
                    case 0:
                        nextState = STATE_GAME;
                        game.setMode(50); //返回游戏
                        break;
                    case 1:
                        game.subMode = 13;
                        game.setMode(69);
                        nextState = STATE_GAME;
                        break;
                    case 2:
                        SoundPlayer.stopAll();
                        SoundPlayer.volume = SoundPlayer.volume != 0 ? 0 : 255;
                        if (SoundPlayer.volume == 0) {
                            SoundPlayer.stopAll();
                        }
                        break;
                    case 3:
                        nextState = STATE_STATUS;
                        break;
                    case 4:
                        nextState = STATE_ITEM_LIST;
                        break;
                    case 5:
                        game.subMode = 12;
                        game.setMode(69);
                        nextState = STATE_GAME;
                        break;
                }
                break;
            case -4:
            case -2:
            case 54:
            case 56:
                cursorSound.play();
                cursor = wrapIncrement(cursor, 6, true);
                break;
            case -3:
            case -1:
            case 50:
            case 52:
                cursorSound.play();
                cursor = wrapDecrement(cursor, 6, true);
                break;
        }
        drawWindow(g, 20, 0, 87, 118);
        // All six labels are drawn at y 11 + 15 * i. The selected row is then covered by a panel
        // at 3 + 15 * cursor and its label is redrawn 2 px higher. For example, cursor 2 gives a
        // panel at y 33 and a label at y 39.
        for (int i = 0; i < 6; i++) {
            int row = i;
            if (i == 2 && SoundPlayer.volume == 0) {
                row = 6;
            }
            g.setColor(16775065);
            g.drawSubstring(menuText, row * 4, 4, 64, 11 + (i * 15), 17);
        }
        drawPanel(g, 19, 3 + (cursor * 15), 89, 30);
        int label = cursor;
        if (cursor == 2 && SoundPlayer.volume == 0) {
            label = 6;
        }
        g.setColor(16775065);
        g.drawSubstring(menuText, label * 4, 4, 64, 9 + (cursor * 15), 17);
    }

    // 进行炼制页面
    private void paintStatus(Graphics g) {
        switch (keyCode) {
            case -7:
                nextState = STATE_GAME;
                break;
            case -6:
            case -5:
            case 53:
                cursorSound.play();
                switch (cursor) {
                    case 1:
                        // Stores the chosen item id for this category on the hero; the value
                        // passes through byte, so only -128 to 127 survives.
                        if (Unit.countMatches(game.equipCounts, 0, 1 << slot) != 0) {
                            game.heroes[slot].equipped[0] = (short) ((byte) Unit.findNth(game.equipCounts, 0, 1 << slot, valueIndex0));
                        }
                        break;
                    case 2:
                        if (Unit.countMatches(game.equipCounts, 1, 1 << slot) != 0) {
                            game.heroes[slot].equipped[1] = (short) ((byte) Unit.findNth(game.equipCounts, 1, 1 << slot, valueIndex1));
                        }
                        break;
                    case 3:
                        if (Unit.countMatches(game.equipCounts, 2, 1 << slot) != 0) {
                            game.heroes[slot].equipped[2] = (short) ((byte) Unit.findNth(game.equipCounts, 2, 1 << slot, valueIndex2));
                        }
                        break;
                }
                break;
            case -4:
            case 54:
                cursorSound.play();
                switch (cursor) {
                    case 0:
                        slot = wrapIncrement(slot, 3, true);
                        // Skips heroes not in partyMask. At least one of bits 0 to 2 must be set,
                        // or this loop never ends.
                        while ((game.partyMask & (1 << slot)) == 0) {
                            slot = wrapIncrement(slot, 3, true);
                        }
                        // The item lists differ per hero because countMatches and findNext take 1 <<
                        // slot, so the list positions reset on every hero change.
                        valueIndex0 = 0;
                        valueIndex1 = 0;
                        valueIndex2 = 0;
                        break;
                    case 1:
                        // The list length is recounted on each press, so it follows any change in
                        // equipCounts. An empty list leaves the position unchanged.
                        if (Unit.countMatches(game.equipCounts, 0, 1 << slot) != 0) {
                            valueIndex0 = wrapIncrement(valueIndex0, Unit.countMatches(game.equipCounts, 0, 1 << slot), true);
                        }
                        break;
                    case 2:
                        if (Unit.countMatches(game.equipCounts, 1, 1 << slot) != 0) {
                            valueIndex1 = wrapIncrement(valueIndex1, Unit.countMatches(game.equipCounts, 1, 1 << slot), true);
                        }
                        break;
                    case 3:
                        if (Unit.countMatches(game.equipCounts, 2, 1 << slot) != 0) {
                            valueIndex2 = wrapIncrement(valueIndex2, Unit.countMatches(game.equipCounts, 2, 1 << slot), true);
                        }
                        break;
                }
                break;
            case -3:
            case 52:
                cursorSound.play();
                switch (cursor) {
                    case 0:
                        slot = wrapDecrement(slot, 3, true);
                        while ((game.partyMask & (1 << slot)) == 0) {
                            slot = wrapDecrement(slot, 3, true);
                        }
                        valueIndex0 = 0;
                        valueIndex1 = 0;
                        valueIndex2 = 0;
                        break;
                    case 1:
                        if (Unit.countMatches(game.equipCounts, 0, 1 << slot) != 0) {
                            valueIndex0 = wrapDecrement(valueIndex0, Unit.countMatches(game.equipCounts, 0, 1 << slot), true);
                        }
                        break;
                    case 2:
                        if (Unit.countMatches(game.equipCounts, 1, 1 << slot) != 0) {
                            valueIndex1 = wrapDecrement(valueIndex1, Unit.countMatches(game.equipCounts, 1, 1 << slot), true);
                        }
                        break;
                    case 3:
                        if (Unit.countMatches(game.equipCounts, 2, 1 << slot) != 0) {
                            valueIndex2 = wrapDecrement(valueIndex2, Unit.countMatches(game.equipCounts, 2, 1 << slot), true);
                        }
                        break;
                }
                break;
            case -2:
            case 56:
                cursorSound.play();
                cursor = wrapIncrement(cursor, 4, true);
                break;
            case -1:
            case 50:
                cursorSound.play();
                cursor = wrapDecrement(cursor, 4, true);
                break;
        }
        // selected stays 0 on row 0, where the info panel is not drawn. On rows 1 to 3 it becomes
        // the item under the cursor, or a negative id when that position is past the end of the
        // list, which hides the panel.
        int selected = 0;
        fillScreen(g, 8799744);
        backgroundSheet.selectFrame(4);
        drawWindow(g, 0, 0, 128, 128);
        g.drawImage(backgroundSheet.image, 64, 10, 17);
        game.spriteSheet.selectFrame(62 + (slot << 4));
        g.drawImage(game.spriteSheet.image, 25, 9, 17);
        if (cursor == 0) {
            // The arrows beside the portrait appear only when another party hero lies in that
            // direction. With a single hero, the neighbour search returns slot itself and both
            // arrows stay hidden.
            int neighbor = wrapDecrement(slot, 3, true);
            while ((game.partyMask & (1 << neighbor)) == 0) {
                neighbor = wrapDecrement(neighbor, 3, true);
            }
            if (slot != neighbor) {
                iconSheet.selectFrame(9);
                g.drawImage(iconSheet.image, 11, 26, 20);
            }
            neighbor = wrapIncrement(slot, 3, true);
            while ((game.partyMask & (1 << neighbor)) == 0) {
                neighbor = wrapIncrement(neighbor, 3, true);
            }
            if (slot != neighbor) {
                iconSheet.selectFrame(10);
                g.drawImage(iconSheet.image, 35, 26, 20);
            }
        }
        game.drawDigits(g, new StringBuffer().append(game.heroes[slot].hp).append("/").append(game.heroes[slot].maxHp).toString(), 27, 39, 1);
        // hpFill scales hp to the 23 px bar: hp 30 of maxHp 60 gives 11, and the black line from x
        // 25 to x 37 blanks the empty part. maxHp must be above 0.
        int hpFill = (game.heroes[slot].hp * 23) / game.heroes[slot].maxHp;
        g.setColor(COLOR_BLACK);
        g.drawLine(14 + hpFill, 48, 37, 48);
        // The three stats stand at y 14, 30 and 46, and stat 2 gets a percent sign.
        for (int stat = 0; stat < 3; stat++) {
            int baseStat = game.heroes[slot].getStat(stat);
            if (stat == 2) {
                game.drawDigits(g, baseStat + "%", 75, 14 + (stat * 16), 1);
            } else {
                game.drawDigits(g, baseStat + "", 75, 14 + (stat * 16), 1);
            }
        }
        // 跳过当前页之前的草药
        int equipId0 = -1;
        int skip0 = valueIndex0 - valueIndex0 % 4;
        // Skips whole pages of four items. A valueIndex0 of 6 skips 4, so items 4 to 7 are
        // shown with column 6 % 4 = 2 marked. The work is in the loop condition, which also stops
        // early if the list runs out.
        for (int i = 0; i < skip0 && (equipId0 = Unit.findNext(equipId0, game.equipCounts, 0, 1 << slot, false)) >= 0; i++) {
        }
        // Draws up to four icons 22 px apart, starting at x 41. A position past the last item
        // gives a negative equipId0, which ends the row; on row 1 it also leaves selected
        // negative, because selected is set before the break.
        for (int i = 0; i < 4; i++) {
            equipId0 = Unit.findNext(equipId0, game.equipCounts, 0, 1 << slot, false);
            if (cursor == 1 && valueIndex0 % 4 == i) {
                selected = equipId0;
            }
            if (equipId0 < 0) {
                break;
            }
            iconSheet.selectFrame(1);
            g.drawImage(iconSheet.image, 41 + (i * 22), 68, 3);
            // Frame 20 overlays the item currently equipped by this hero.
            if (game.heroes[slot].equipped[0] == equipId0) {
                iconSheet.selectFrame(20);
                g.drawImage(iconSheet.image, 41 + (i * 22), 68, 3);
            }
        }
        game.drawDigits(g, game.herbsLeft + "", 106, 38, 1);
        int equipId1 = -1;
        int skip1 = valueIndex1 - valueIndex1 % 4;
        for (int i = 0; i < skip1 && (equipId1 = Unit.findNext(equipId1, game.equipCounts, 1, 1 << slot, false)) >= 0; i++) {
        }
        // Uses the same paging as category 0, on the row at y 89 with icon frame 2.
        for (int i = 0; i < 4; i++) {
            equipId1 = Unit.findNext(equipId1, game.equipCounts, 1, 1 << slot, false);
            if (cursor == 2 && valueIndex1 % 4 == i) {
                selected = equipId1;
            }
            if (equipId1 < 0) {
                break;
            }
            iconSheet.selectFrame(2);
            g.drawImage(iconSheet.image, 41 + (i * 22), 89, 3);
            if (game.heroes[slot].equipped[1] == equipId1) {
                iconSheet.selectFrame(20);
                g.drawImage(iconSheet.image, 41 + (i * 22), 89, 3);
            }
        }

        int equipId2 = -1;
        int skip2 = valueIndex2 - valueIndex2 % 4;
        for (int i = 0; i < skip2 && (equipId2 = Unit.findNext(equipId2, game.equipCounts, 2, 1 << slot, false)) >= 0; i++) {
        }
        // Uses the same paging again for category 2, on the row at y 110 with icon frame 3.
        for (int i = 0; i < 4; i++) {
            equipId2 = Unit.findNext(equipId2, game.equipCounts, 2, 1 << slot, false);
            if (cursor == 3 && valueIndex2 % 4 == i) {
                selected = equipId2;
            }
            if (equipId2 < 0) {
                break;
            }
            iconSheet.selectFrame(3);
            g.drawImage(iconSheet.image, 41 + (i * 22), 110, 3);
            if (game.heroes[slot].equipped[2] == equipId2) {
                iconSheet.selectFrame(20);
                g.drawImage(iconSheet.image, 41 + (i * 22), 110, 3);
            }
        }
        if (cursor != 0) {
            int index = 0;
            iconSheet.selectFrame(33);
            switch (cursor) {
                case 1:
                    index = valueIndex0;
                    break;
                case 2:
                    index = valueIndex1;
                    break;
                case 3:
                    index = valueIndex2;
                    break;
            }
            // The three item rows sit at y 68, 89 and 110, that is 68 + 21 * (cursor - 1).
            g.drawImage(iconSheet.image, 41 + ((index % 4) * 22), 68 + ((cursor - 1) * 21), 3);
        }
        if (cursor != 0 && selected >= 0) {
            drawPanel(g, 0, 0, 128, 42);
            g.setColor(16775065);
            // The count from Unit.getLearnCount for this item and hero is appended after the item
            // name.
            int level = Unit.getLearnCount(selected, slot);
            g.drawString(new StringBuffer().append(itemNames.getLine(selected)).append(":熟练").append(level).append("").toString(), 6, 6, 20);
            int offsetX = 0;
            for (int stat = 0; stat < 5; stat++) {
                // Each item has a row of 10 values in Unit.itemData. Entries 2 to 6 are the five
                // bonuses named in statNames, and entry 8 is the herb value used by the item
                // screens.
                int bonus = Unit.itemData[selected * 10 + 2 + stat];
                // Zero bonuses take no space. Each nonzero bonus is drawn 54 px to the right of
                // the previous one, on the same line.
                if (bonus != 0) {
                    g.drawString(new StringBuffer().append(statNames.substring(stat * 2, (stat * 2) + 2)).append("+").append(bonus).toString(), 6 + offsetX, 23, 20);
                    offsetX += 54;
                }
            }
        }
    }

    /**
     * Trades goods for herbs. Confirm calls useItem on the cursor entry, up and down move through
     * the list at two entries per page, and -7 returns to play. The list is the one rebuilt on
     * entry, so its length and page count stay fixed while the screen is open.
     */
    private void paintHerbExchange(Graphics g) {
        switch (keyCode) {
            case -7:
                nextState = STATE_GAME;
                break;
            case -6:
            case -5:
            case 53:
                cursorSound.play();
                useItem(cursor);
                break;
            case -2:
            case 56:
                cursorSound.play();
                listSize = this.items.length() / 2;
                if (listSize == 0) {
                    return;
                }
                cursor = wrapIncrement(cursor, listSize, false);
                // The page follows the cursor. With five entries and three pages, moving from 1 to
                // 2 reaches (0 + 1) * 2 and turns to page 1. Moving back from 2 to 1 drops below 1
                // * 2 and returns to page 0.
                if (cursor >= ((listPage + 1) * 2)) {
                    listPage = wrapIncrement(listPage, listPageCount, false);
                }
                break;
            case -1:
            case 50:
                cursorSound.play();
                listSize = items.length() / 2;
                if (listSize == 0) {
                    return;
                }
                cursor = wrapDecrement(cursor, listSize, false);
                if (cursor < (listPage * 2)) {
                    listPage = wrapDecrement(listPage, listPageCount, false);
                }
                break;

        }
        drawWindow(g, 0, 0, 128, 128);
        g.setColor(16775065);
        g.drawString(new StringBuffer().append("草药数量: ").append(game.herbsLeft).toString(), 64, 13, 17);
        BattleScreen.drawDivider(g, 10, 30, 118, 30);
        BattleScreen.drawDivider(g, 10, 101, 118, 101);
        // The page arrows bob 2 px for four calls in every eight, and each shows only when a page
        // exists below or above.
        int bob = 2;
        if ((frame & 7) >= 4) {
            bob = 0;
        }
        if (listPage < listPageCount - 1) {
            iconSheet.selectFrame(8);
            g.drawImage(iconSheet.image, 19, 114 + bob, 24);
        }
        if (listPage > 0) {
            iconSheet.selectFrame(11);
            g.drawImage(iconSheet.image, 20, 113 - bob, 40);
        }
        iconSheet.selectFrame(12);
        g.drawImage(iconSheet.image, 113, 113, 40);
        // 如果物品空
        if (items.length() == 0) {
            g.setColor(16775065);
            g.drawString("无道具", 64, 84, 17);
            return;
        }
        g.setColor(16775065);
        g.drawString("按5兑换", 64, 118, 33);
        // Draws up to two entries starting at listPage * 2, stopping at itemCount. Each entry gets
        // a 21 px row with an icon box, a name and the live count.
        int initialOffset = listPage * 2;
        int baseY = 32;
        for (int i = 0; i < 2 && initialOffset < itemCount; i++) {
            g.setColor(14531481);
            g.fillRect(11, baseY + 1, 21, 21);
            g.setColor(14456385);
            g.drawRect(11, baseY + 1, 21, 21);
            g.drawLine(10, baseY + 21, 118, baseY + 21);
            g.setColor(3550757);
            g.drawRect(12, baseY + 2, 19, 19);
            // items keeps only ids and counts as chars, and the count shown is read live from
            // goodsCounts. After useItem, a used-up item stays listed with 0 until the list is
            // rebuilt on entry.
            int itemId = items.charAt((initialOffset) * 2);
            iconSheet.selectFrame(4);
            g.drawImage(iconSheet.image, 20, baseY + 10, 3);
            g.setColor(16775065);
            g.drawString(itemNames.getLine(items.charAt((initialOffset) * 2) + 90), 41, baseY + 5, 20);
            g.drawString(new StringBuffer().append(game.goodsCounts[itemId]).append("").toString(), 113, baseY + 5, 24);
            // Icon frame 33 marks the entry under the cursor.
            if (initialOffset == cursor) {
                iconSheet.selectFrame(33);
                g.drawImage(iconSheet.image, 20, baseY + 10, 3);
            }
            initialOffset++;
            baseY += 21;
        }
        g.setColor(10910801);
        // Drawn twice, 1 pixel apart, for a shadow. Entry 8 of the item's table row is its value
        // in herbs.
        g.drawString(new StringBuffer().append("价值: ").append(Unit.itemData[this.items.charAt(cursor * 2) * 10 + 8]).append("个草药").toString(), 64, 85, 17);
        g.setColor(16775065);
        g.drawString(new StringBuffer().append("价值: ").append(Unit.itemData[this.items.charAt(cursor * 2) * 10 + 8]).append("个草药").toString(), 64, 84, 17);
    }

    // 存档
    private void paintSaveSlots(Graphics g) {
        // Three slots, with no wrap. In load mode, confirm loads only a slot whose record reads 1
        // and otherwise stays on this screen. In save mode it saves to the slot, returns to play
        // in mode 50 and shows a message. -7 goes back to the screen that opened this one.
        switch (keyCode) {
            case -7:
                nextState = prevState;
                break;
            case -6:
            case -5:
            case 53:
                if (mode == 1) {
                    if (game.mapState.stateWriter.read(268632064, cursor) == 1) {
                        game.mapState.loadEntity(cursor);
                        nextState = STATE_GAME;
                    }
                    break;
                }
                game.mapState.saveEntity(cursor);
                nextState = STATE_GAME;
                game.setMode(50);
                game.showMessage("记录完毕");
                break;
            case -2:
            case 56:
                cursorSound.play();
                cursor = wrapIncrement(cursor, 3, false);
                break;
            case -1:
            case 50:
                cursorSound.play();
                cursor = wrapDecrement(cursor, 3, false);
                break;

        }
        fillScreen(g, COLOR_BLACK);
        for (int i = 0; i < 3; i++) {
            drawPanel(g, 25, 5 + (i * 31), 78, 26);
            // Slots with a stored record are drawn in the bright colour and empty ones in the dim
            // colour. This uses the same record key as the title menu's check.
            if (game.mapState.stateWriter.read(268632064, i) == 1) {
                g.setColor(16775065);
            } else {
                g.setColor(10910801);
            }
            g.drawString(new StringBuffer().append("存档 ").append(i).toString(), 64, 5 + (i * 31) + 6, 17);
        }
        int bob = 2;
        if ((frame & 7) >= 4) {
            bob = 0;
        }
        iconSheet.selectFrame(9);
        // The arrows sit on either side of the selected slot at y 18 + 31 * cursor, and bob 2 px
        // outward.
        g.drawImage(iconSheet.image, 15 - bob, 5 + (cursor * 31) + 13, 6);
        iconSheet.selectFrame(10);
        g.drawImage(iconSheet.image, 108 + bob, 18 + (cursor * 31), 6);
        GameCanvas.drawLabel(g, "确定", 16775065);
        GameCanvas.drawRightLabel(g, "返回", 16775065);
    }

    // 查看道具页面
    private void paintItemList(Graphics g) {
        // A read-only version of the herb exchange list. It uses the same paging and drawing, has
        // no confirm key, and adds a page counter at the bottom.
        switch (keyCode) {
            case -7:
                nextState = STATE_GAME;
                break;
            case -2:
            case 56:
                cursorSound.play();
                listSize = items.length() / 2;
                if (listSize == 0) {
                    return;
                }
                cursor = wrapIncrement(cursor, listSize, false);
                if (cursor >= ((listPage + 1) * 2)) {
                    listPage = wrapIncrement(listPage, listPageCount, false);
                }
                break;
            case -1:
            case 50:
                cursorSound.play();
                listSize = items.length() / 2;
                if (listSize == 0) {
                    return;
                }

                cursor = wrapDecrement(cursor, listSize, false);
                if (cursor < (listPage * 2)) {
                    listPage = wrapDecrement(listPage, listPageCount, false);
                }
                break;
        }
        drawWindow(g, 0, 0, 128, 128);
        g.setColor(16775065);
        g.drawString(new StringBuffer().append("草药数量: ").append(game.herbsLeft).toString(), 64, 13, 17);
        BattleScreen.drawDivider(g, 10, 30, 118, 30);
        BattleScreen.drawDivider(g, 10, 76, 118, 76);
        BattleScreen.drawDivider(g, 10, 101, 118, 101);
        int bob = 2;
        if ((frame & 7) >= 4) {
            bob = 0;
        }
        if (listPage < listPageCount - 1) {
            iconSheet.selectFrame(8);
            g.drawImage(iconSheet.image, 19, 114 + bob, 24);
        }
        if (listPage > 0) {
            iconSheet.selectFrame(11);
            g.drawImage(iconSheet.image, 20, 113 - bob, 40);
        }
        g.setColor(16775065);
        // This is set after the arrow checks above, so an empty list shows 1/1 with no arrows.
        if (items.length() == 0) {
            listPageCount = 1;
        }
        g.drawString(new StringBuffer().append("- ").append(listPage + 1).append("/").append(listPageCount).append(" -").toString(), 64, 118, 33);
        iconSheet.selectFrame(12);
        g.drawImage(iconSheet.image, 113, 113, 40);
        if (items.length() == 0) {
            g.setColor(16775065);
            g.drawString("无道具", 64, 84, 17);
            return;
        }
        int initialOffset = listPage * 2;
        int baseY = 32;
        for (int i = 0; i < 2 && initialOffset < itemCount; i++) {
            g.setColor(14531481);
            g.fillRect(11, baseY + 1, 21, 21);
            g.setColor(14456385);
            g.drawRect(11, baseY + 1, 21, 21);
            g.drawLine(10, baseY + 21, 118, baseY + 21);
            g.setColor(3550757);
            g.drawRect(12, baseY + 2, 19, 19);
            int itemId = items.charAt((initialOffset) * 2);
            iconSheet.selectFrame(4);
            g.drawImage(iconSheet.image, 20, baseY + 10, 3);
            g.setColor(16775065);
            g.drawString(itemNames.getLine(items.charAt((initialOffset) * 2) + 90), 41, baseY + 5, 20);
            g.drawString(new StringBuffer().append(game.goodsCounts[itemId]).append("").toString(), 113, baseY + 5, 24);
            if (initialOffset == cursor) {
                iconSheet.selectFrame(33);
                g.drawImage(iconSheet.image, 20, baseY + 10, 3);
            }
            initialOffset++;
            baseY += 21;
        }
        g.setColor(10910801);
        g.drawString(new StringBuffer().append("价值: ").append(Unit.itemData[items.charAt(cursor * 2) * 10 + 8]).append("个草药").toString(), 64, 85, 17);
        g.setColor(16775065);
        g.drawString(new StringBuffer().append("价值: ").append(Unit.itemData[items.charAt(cursor * 2) * 10 + 8]).append("个草药").toString(), 64, 84, 17);
    }

    // 以(编号, 数量)字符对记录持有的道具
    private void rebuildItemList() {
        // Clears the previous contents, so entering either list screen shows only the current
        // counts.
        if (this.items.length() != 0) {
            this.items.delete(0, this.items.length());
        }
        // Only ids 0 to 15 are listed. For example, goodsCounts[3] = 2 and goodsCounts[7] = 1 give
        // chars 3, 2, 7, 1, itemCount 2 and one page.
        for (int i = 0; i < 0x10; i++) {
            if (this.game.goodsCounts[i] != 0) {
                this.items.append((char) i);
                this.items.append((char) this.game.goodsCounts[i]);
            }
        }
        itemCount = items.length() >> 1;
        // Pages of two, rounded up. An empty list gives 0 pages, which paintItemList shows as 1.
        listPageCount = itemCount / 2;
        if (itemCount % 2 != 0) {
            listPageCount++;
        }
        // listPage restarts at 0; changeState has already zeroed cursor before calling this.
        listPage = 0;
    }

    /**
     * Trades one of the item at the cursor for its value in herbs, and does nothing on an empty
     * list or a zero count.
     */
    private void useItem(int cursor) {
        int itemId;
        if (items.length() == 0) {
            return;
        }
        // cursor indexes pairs, so the id is the char at 2 * cursor. For example, with chars 3, 2,
        // 7, 1, cursor 1 reads id 7.
        itemId = items.charAt((cursor) * 2);
        if (game.goodsCounts[itemId] > 0) {
            game.goodsCounts[itemId]--;
            // Takes one from the live count and adds the item's herb value to herbsLeft. items
            // itself is left as it is, so the lower count shows on the next draw.
            game.herbsLeft += Unit.itemData[itemId * 10 + 8];
        }
    }

    //默认对话框样式生成
    public final void drawWindow(Graphics g, int x, int y, int width, int height) {
        int cornerHeight = 0;
        int cornerWidth = 0;
        g.setColor(14456385);
        g.fillRect(x + 4, y + 5, width - 7, height - 9);
        g.setColor(COLOR_BACKGROUND);
        g.fillRect(x + 9, y + 9, width - 17, height - 17);
        iconSheet.selectFrame(13);
        Image windowTile = iconSheet.image;
        cornerWidth = windowTile.getWidth();
        cornerHeight = windowTile.getHeight();
        g.drawImage(windowTile, x, y, 20);
        // The sprite's reference pixel is the top-left of its image, and transforms turn about it.
        // ROT180 at (x + width, y + height) puts the tile up and to the left of that point, as the
        // bottom-right corner. MIRROR at (x + width, y) makes the top-right corner, and
        // MIRROR_ROT180 at (x, y + height) makes the bottom-left.
        sprite.setImage(windowTile, cornerWidth, cornerHeight);
        sprite.defineReferencePixel(0, 0);
        sprite.setTransform(Sprite.TRANS_ROT180);
        sprite.setRefPixelPosition(x + width, y + height);
        sprite.paint(g);
        sprite.setImage(windowTile, cornerWidth, cornerHeight);
        sprite.defineReferencePixel(0, 0);
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setRefPixelPosition(x + width, y);
        sprite.paint(g);
        sprite.setImage(windowTile, cornerWidth, cornerHeight);
        sprite.defineReferencePixel(0, 0);
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setRefPixelPosition(x, y + height);
        sprite.paint(g);

        // The bands run from the outer edge inward, at insets 3, 4, 7, 8 and 9 on the top and
        // bottom and 2, 3, 7, 8 and 9 on the sides. The last band uses the background colour,
        // where it meets the fill.
        g.setColor(0x210600);
        g.drawLine(x + cornerWidth, y + 3, x + width - cornerWidth, y + 3);
        g.drawLine(x + cornerWidth, (y + height) - 3, x + width - cornerWidth, (y + height) - 3);
        g.drawLine(x + 2, y + cornerHeight, x + 2, (y + height) - cornerHeight);
        g.drawLine(x + width - 2, y + cornerHeight, x + width - 2, (y + height) - cornerHeight);

        g.setColor(0x864600);
        g.drawLine(x + cornerWidth, y + 4, x + width - cornerWidth, y + 4);
        g.drawLine(x + cornerWidth, (y + height) - 4, x + width - cornerWidth, (y + height) - 4);
        g.drawLine(x + 3, y + cornerHeight, x + 3, (y + height) - cornerHeight);
        g.drawLine(x + width - 3, y + cornerHeight, x + width - 3, (y + height) - cornerHeight);

        g.setColor(0xffd896);
        g.drawLine(x + cornerWidth, y + 7, x + width - cornerWidth, y + 7);
        g.drawLine(x + cornerWidth, (y + height) - 7, x + width - cornerWidth, (y + height) - 7);
        g.drawLine(x + 7, y + cornerHeight, x + 7, (y + height) - cornerHeight);
        g.drawLine(x + width - 7, y + cornerHeight, x + width - 7, (y + height) - cornerHeight);

        g.setColor(0xfcc561);
        g.drawLine(x + cornerWidth, y + 8, x + width - cornerWidth, y + 8);
        g.drawLine(x + cornerWidth, (y + height) - 8, x + width - cornerWidth, (y + height) - 8);
        g.drawLine(x + 8, y + cornerHeight, x + 8, (y + height) - cornerHeight);
        g.drawLine(x + width - 8, y + cornerHeight, x + width - 8, (y + height) - cornerHeight);

        g.setColor(COLOR_BACKGROUND);
        g.drawLine(x + cornerWidth, y + 9, x + width - cornerWidth, y + 9);
        g.drawLine(x + cornerWidth, (y + height) - 9, x + width - cornerWidth, (y + height) - 9);
        g.drawLine(x + 9, y + cornerHeight, x + 9, (y + height) - cornerHeight);
        g.drawLine(x + width - 9, y + cornerHeight, x + width - 9, (y + height) - cornerHeight);
    }

    //边框面板样式生成
    public static void drawPanel(Graphics g, int x, int y, int width, int height) {
        g.setColor(COLOR_BACKGROUND);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(COLOR_BLACK);
        g.drawRect(x, y, width, height);
        g.setColor(0xffd800);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0xdc7c41);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(COLOR_BLACK);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
    }

    /**
     * Scrolls the text up 1 px per call. Line i sits at y = 128 - frame + 15 * i and is drawn at y
     * - 39, only while y is between 49 and 126, which keeps it inside the 108 px window. The loop
     * breaks once y passes 126, because every later line is lower still.
     */
    private void drawScrollText(Graphics g, TextBlock textBlock) {
        int y;
        if (state == STATE_STORY) {
            // Key -6 skips ahead with the same calls that finishing the scroll makes. From the
            // story either way starts the game identically, and from the ending either way returns
            // to the title.
            if (keyCode == -6) {
                game.mapState.reset();
                nextState = STATE_GAME;
                game.runScript(0);
                game.setMode(72);
            }
        } else if (state == STATE_ENDING && keyCode == -6) {
            nextState = STATE_TITLE_MENU;
        }
        frame++;
        fillScreen(g, COLOR_BLACK);
        drawWindow(g, 0, 0, 128, 108);
        // With 5 lines, the last line has y = 188 - frame. It first drops below 64 at frame 125,
        // which is when the check below ends the screen.
        y = 128 - frame;
        for (int i = 0; i < textBlock.lineCount; i++) {
            if (y >= 49) {
                // 最后一行滚到位后自动结束
                if (i == textBlock.lineCount - 1 && y < 64) {
                    if (state == STATE_STORY) {
                        game.mapState.reset();
                        nextState = STATE_GAME;
                        game.runScript(0);
                        game.setMode(72);
                    }
                    if (state == STATE_ENDING) {
                        nextState = STATE_TITLE_MENU;
                    }
                }
                if (y > 126) {
                    break;
                }
                g.setColor(COLOR_BLACK);
                // A black shadow copy is drawn first, 2 px to the right and 1 px down.
                g.drawString(textBlock.getLine(i), 66, y + 1 - 39, 17);
                g.setColor(16775065);
                g.drawString(textBlock.getLine(i), 64, y - 39, 17);
            }
            y += 15;
        }
        // Icon frame 24 sits at the bottom-left and shifts 2 px right for four calls in every
        // eight.
        iconSheet.selectFrame(24);
        int shift = 0;
        if ((frame & 7) >= 4) {
            shift = 2;
        }
        g.drawImage(iconSheet.image, shift, 128 - iconSheet.image.getHeight(), 20);
    }

    /**
     * Three tabs with pages of four lines. Left and right switch tabs without wrapping and restart
     * at page 0 with a fresh page count. Up and down turn pages, and -7 goes back to the screen
     * that opened help.
     */
    private void paintHelpMenu(Graphics g) {
        switch (keyCode) {
            case -7:
                nextState = prevState;
                break;
            case -4:
            case 54:
                cursor = wrapIncrement(cursor, 3, false);
                lineCount = textBlocks[cursor].lineCount;
                textPageCount = textBlocks[cursor].lineCount / 4;
                if (lineCount % 4 != 0) {
                    textPageCount++;
                }
                pageIndex = 0;
                break;
            case -3:
            case 52:
                cursor = wrapDecrement(cursor, 3, false);
                lineCount = textBlocks[cursor].lineCount;
                textPageCount = textBlocks[cursor].lineCount / 4;
                if (lineCount % 4 != 0) {
                    textPageCount++;
                }
                pageIndex = 0;
                break;
            case -2:
            case 56:
                pageIndex = wrapIncrement(pageIndex, textPageCount, false);
                break;
            case -1:
            case 50:
                pageIndex = wrapDecrement(pageIndex, textPageCount, false);
                break;
        }
        drawWindow(g, 0, 0, 128, 128);
        g.setColor(9733470);
        g.fillRect(10, 10, 110, 30);
        // The tabs are 36 px apart, starting at x 11. The selected tab gets its own fill and text
        // colours, and each label is two characters of aboutMenuText.
        for (int tab = 0; tab < 3; tab++) {
            g.setColor(COLOR_BLACK);
            g.fillRect(11 + tab * 36, 14, 36, 24);
            g.setColor(14456385);
            g.fillRect(12 + tab * 36, 15, 34, 22);
            g.setColor(COLOR_BLACK);
            g.fillRect(13 + tab * 36, 16, 32, 20);
            if (tab == cursor) {
                g.setColor(16182095);
            } else {
                g.setColor(12950379);
            }
            g.fillRect(14 + tab * 36, 17, 30, 18);
            if (tab == cursor) {
                g.setColor(12926820);
            } else {
                g.setColor(16775066);
            }
            g.drawSubstring(aboutMenuText, tab * 2, 2, 29 + tab * 36, 19, 17);
        }
        g.setColor(14456385);
        g.drawLine(9, 40, 119, 40);
        g.setColor(16775065);
        int shift = 2;
        if ((frame & 7) >= 4) {
            shift = 0;
        }
        if (pageIndex > 0) {
            iconSheet.selectFrame(11);
            g.drawImage(iconSheet.image, 20, 108 - shift, 40);
        }
        if (pageIndex < textPageCount - 1) {
            iconSheet.selectFrame(8);
            g.drawImage(iconSheet.image, 19, 109 + shift, 24);
        }
        int lineY = 44;
        int line = pageIndex * 4;
        for (int row = 0; row < 4 && line < lineCount; row++, line++) {
            g.setColor(10910801);
            g.drawString(textBlocks[cursor].getLine(line), 19, lineY, 20);
            g.setColor(16775065);
            g.drawString(textBlocks[cursor].getLine(line), 19, lineY - 1, 20);
            lineY += 13;
        }
        g.drawString(new StringBuffer().append("- ").append(pageIndex + 1).append("/").append(textPageCount).append(" -").toString(), 64, 118, 33);
        iconSheet.selectFrame(12);
        g.drawImage(iconSheet.image, 113, 113, 40);
    }
    /**
     * The reward screen page: 0 for party gains and 1 for items. It is reset on entry to that
     * screen.
     */
    public int subPage = 0;// 第二页
    /**
     * The interior colour shared by drawWindow and drawPanel.
     */
    private static final int COLOR_BACKGROUND = 4531968;
    /**
     * The three two-character tab labels for the help screen, cut out with drawSubstring at tab *
     * 2.
     */
    private String aboutMenuText;
}
