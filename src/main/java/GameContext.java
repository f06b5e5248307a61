/*
 * Holds the shared play state and runs it as a numbered state machine. setState zeroes the
 * per-state counters and performs entry actions, update advances the current state once per frame,
 * paint draws it and in several states also reads keys or moves on, and keyPressed routes input by
 * state. Level scripts are four-byte records in level.rawBytes that startScript, nextEntry and
 * runEntry walk; a record that takes time sets a state whose update or paint later calls
 * nextEntry. Battles run from startBattle through turn-gauge filling in state 20, the attack and
 * combo states, to endBattle, which shares experience and rolls a drop.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Owns three hero and six enemy Unit objects for its whole life; each battle reinitialises the
 * same enemy objects, and enemies[0] also carries battle-wide values such as typeId, total
 * experience and dropItemId.
 */
public final class GameContext {

    // Game state
    public int state;
    /**
     * Source of the shared sounds, image sheets, HUD map and the nextState hand-off that most
     * transitions out of this context write to.
     */
    public GameScreen screen;
    public Level level;

    // Script flags
    public boolean inScript = false;   // a level script is running
    public boolean inFight = false;    // the end of the fight continues the script
    public boolean fightEnded = false; // skip the end-of-fight handling once

    // Animation counters
    public int stepCount;
    /**
     * Reset by setState. It is the sweep step of the battle transition, the key-event count of the
     * target choice in state 2, and a frame count in states 8, 12 and 22. The line above it,
     * stepCount, drives text reveal timing and waits.
     */
    public int frameTick;
    /**
     * Also reset by setState: the transition uses 0 while closing and 1 while opening, and in
     * state 11 it counts painted frames so the converging burst shows only for the first three.
     */
    public int phase;

    // Map camera
    public int targetX, targetY;
    /**
     * Scroll tile remembered before each centerCamera call in state 80; if the tile is the same
     * after the call, the script moves on.
     */
    public int cursorX, cursorY;

    // Menu
    private int cursor;
    /**
     * Chooses the prompt of the menu in state 69: 12 asks to rest and 13 to save; any other value
     * draws an empty panel and handleMenuKey ignores every key.
     */
    public int menuKind = 0;

    // Text display
    private int scriptStep;
    /**
     * Index in the loaded text of the first character not yet paged past; the text-box key handler
     * and the bottom-text state both add to it as text is used up.
     */
    private int scriptOffset;
    /**
     * How many characters drawTextBox put on screen in its last call, so the next page press skips
     * exactly those.
     */
    private int scriptRun;
    /**
     * Characters of the current step already paged past; when it reaches the step's length byte,
     * the step is finished and this returns to 0.
     */
    private int scriptCount;
    /**
     * Number of steps in the current text, read from its record by readText; scriptBytes holds two
     * bytes for each.
     */
    private int scriptLength;
    /**
     * Two bytes per step: the even byte is the step's character count and the odd byte is a
     * speaker number, used as an index of four characters in drawTextBox's name table.
     */
    private byte[] scriptBytes;
    private String scriptText = "";

    // Punctuation kept on the same line as the text before it
    public static String PUNCTUATION = ",.?!\uff0c\u3002\uff1f\uff01\uff09)\u3001";

    // Scene select marker
    private int spriteX, spriteY;
    /**
     * Top-left marker position for each of the eight scenes of state 75, indexed by cursor
     * together with yOffsets, so both tables need one entry per scene.
     */
    private int[] xOffsets = {0x84, 0xb5, 0x80, 0x62, 0x34, 0x1e, 0x74, 0xaa};
    private int[] yOffsets = {0x19, 0x38, 0x52, 0x84, 0x50, 0xb6, 0xb7, 0x8b};

    // Level script
    private int entryStart;   // first rawBytes index of the script
    private int entryEnd;     // exclusive end rawBytes index of the script
    private int entryIndex;   // current rawBytes index
    /**
     * Set by a true condition record (type 13) so that the following type 14 record skips one
     * entry, which together form an if/else pair.
     */
    private boolean pendingHit = false;

    // Walk animation
    private int waitFrames = 0;
    /**
     * Direction of the current walk record as mapped in update state 71: 0 left, 1 up, 2 down, 3
     * right. The wait length above it, waitFrames, is compared with stepCount in states 73 and 78.
     */
    private int moveDir;
    /**
     * Walk frames left, set to twice the record's step count.
     */
    private int moveCount;
    /**
     * Unit index handed to the level move calls during a walk.
     */
    private int moveIndex;

    // Battle hints
    private boolean flashOn = false;
    /**
     * Set with flashOn by the hint battle record (type 45) and cleared by the first combo success;
     * while set, any key pressed while the gauge orb is inside the hit window pushes the orb back
     * one step. flashOn enables the arrow and hint in state 2.
     */
    private boolean comboReady = false;

    // Text shown in the panels
    private String text;
    /**
     * The current step of the bottom text, cut from text in state 79; text above it holds whole
     * strings for the message, centred and bottom-text states.
     */
    private String segment;

    /**
     * Written by drawBattleEffects just before drawHint draws it.
     */
    public String hintText;

    /**
     * Offset from image 144 of the reward icon shown in state 78, placed at the tile given by
     * rewardX and rewardY.
     */
    private int rewardIdx;
    private int rewardX, rewardY;

    // Party and inventory
    public byte partyMask;
    /**
     * Count per item id, 90 ids. rollA ids start at 0 with 16 per hero, rollB ids at 48 with 8 per
     * hero, and rollC ids at 72 with 6 per hero, the same layout as the starting set in reset.
     * partyMask above has bit i set when hero i is in the party.
     */
    public byte[] itemCounts;
    public byte[] flags;
    /**
     * Victory tally per slot from mapSlot, raised by endBattle and capped at 99; reset starts slot
     * 0 at 3.
     */
    public short[] usedCounts;

    // Battle data
    public Unit[] heroes;
    /**
     * Six enemy units; bit i of activeMask says whether enemies[i] takes part. Slots 2k and 2k+1
     * share one column of the battle layout, placed by idx >> 1.
     */
    public Unit[] enemies;
    /**
     * Sheet for battle and map character images; its cache is cleared when a level finishes
     * loading and when a battle starts or is won.
     */
    public SpriteSheet battleSprites;

    private int activeMask;   // bit per living enemy
    private int currentHero;  // acting unit
    private int slot;         // current target slot
    private int itemSlot;     // hero healed by a herb

    /**
     * Frames since the last setState; the attack, approach and hit states time their steps with
     * it, and damage numbers rise one pixel per frame by it.
     */
    private int frameCounter;
    /**
     * Fill colour drawBattle uses on frames where flashTimer is odd; flashTimer drops by one on
     * each battle paint until 0.
     */
    private int flashImage;
    private int flashTimer;

    // Resources
    public int gold;
    /**
     * Herbs spent one per heal in battle (useHerb) and by total hero level for revival in state
     * 77. gold above starts at 100 in reset.
     */
    public int herbCount;

    /**
     * HP actually added by the last herb after the cap at maxHp; state 22 draws it rising above
     * the hero.
     */
    private int recoveredHp = 0;

    // Combat counters
    public int comboCount = 0;
    /**
     * Counts regular hits 0, 1, 2; the hit that finds it at 2 opens the combo gauge and sets it
     * back to 0, and each combo success steps it round as well. drawBattle picks its corner icon
     * by it.
     */
    public int comboStage = 0;
    /**
     * Orb position in the combo gauge: 12 when the gauge opens, one lower each frame in state 8,
     * and reaching 0 ends the turn.
     */
    public int gaugePos = 0;
    /**
     * Which combo attack of the current hero is playing; setState(11) raises it before each attack
     * and state 20 clears it.
     */
    public int attackIndex = 0;
    /**
     * Combo hits landed this turn, shown by drawHeroIndicators, which clamps it to 8.
     */
    public int hitCount = 0;
    /**
     * Frame of the current combo attack, derived from frameCounter / 2 in update state 11.
     */
    public int attackFrame = 0;

    /**
     * Four training-menu lines of five characters each; drawScene cuts line i at i*5.
     */
    public String storyText = "开始练习　关于连击　关于熟练度关于恢复率";

    /**
     * Creates all units once; battles and reset refill these objects rather than replacing them.
     */
    public GameContext(GameScreen screen) {
        this.screen = screen;
        this.level = new Level(this.screen);

        this.heroes = new Unit[3];
        for (int i = 0; i < 3; i++) this.heroes[i] = new Unit(this);
        this.enemies = new Unit[6];
        for (int i = 0; i < 6; i++) this.enemies[i] = new Unit(this);
        this.itemCounts = new byte[90];
        this.flags = new byte[90];
        this.usedCounts = new short[16];

    }

    //State transition

    public final void setState(int newState) {
        // Every transition zeroes these counters and the cursor, so a state that needs a starting
        // cursor (scene select) must set it after calling setState.
        this.state = newState;
        this.stepCount = 0;
        this.frameCounter = 0;
        this.cursor = 0;
        this.frameTick = 0;
        this.phase = 0;
        switch (this.state) {
            // Picks the lowest set bit of activeMask as the first target, e.g. mask 0b10100 gives
            // slot 2; with mask 0 the loop does not run and slot keeps its old value.
            case 2:    // hero turn — highlight first living enemy
                int mask = this.activeMask;
                int bit = 0;
                while (mask > 0) {
                    if ((mask & 1) == 1) {
                        this.slot = bit;
                        break;
                    }
                    bit++;
                    mask >>= 1;
                }
                break;
            case 7:
            case 10:
            case 17:
                break;
            // Damage lands at once on entering the hit state; update waits six frames before
            // checking whether the enemy died.
            case 9:    // hero regular hit — apply damage
                this.screen.moveSound.playOnce();
                this.enemies[this.slot].applyDamage(this.heroes[this.currentHero].getStat(0), 0, -1);
                break;
            case 11:   // hero combo hit
                this.attackIndex++;
                break;
            case 19:   // enemy regular hit — apply damage
                this.screen.moveSound.playOnce();
                // During an enemy turn currentHero holds the acting enemy's index, set by update
                // state 20, so it indexes enemies here.
                this.heroes[this.slot].applyDamage(this.enemies[this.currentHero].strength, 0, this.slot);
                break;
            // Clears the per-turn combo counters and returns a living acting hero to its idle pose
            // 2. A set fightEnded is used up here and skips the script step once; otherwise, while
            // inFight is set, the script continues.
            case 20:   // battle resume (between turns)
                this.comboCount = 0;
                if (this.currentHero < 3 && this.heroes[this.currentHero].hp > 0)
                    this.heroes[this.currentHero].stateFlag = 2;
                this.attackIndex = 0;
                this.hitCount = 0;
                if (this.fightEnded) { this.fightEnded = false; break; }
                if (this.inFight) {
                    System.out.println("fight end script");

                    nextEntry();
                }
                break;
            case 54:   // text box
            case 76:   // centered text panel
            case 79:   // bottom text
                // All three text states restart at the first step and first character.
                this.scriptStep = 0;
                this.scriptOffset = 0;
                this.scriptRun = 0;
                this.scriptCount = 0;
                break;
            case 61:
                SoundTrack.stopAll();
                break;
            case 81:   // training menu
                // The first opening of the training menu raises slot 0 of the level state from 0
                // to 1; later openings leave it alone.
                if (this.level.slotState[0] == 0) this.level.slotState[0]++;
                break;
        }
    }

    //Paint

    public final void paint(Graphics g, int key) {
        // All battle states share one renderer; the overlay for each state is chosen inside
        // drawBattleEffects.
        switch (this.state) {
            case 2:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
            case 19:
            case 20:
            case 21:
            case 22:
                this.drawBattle(g);
                return;

            case 23: // battle transition — sweep closing/opening
                // Two arcs starting at 45 and 225 degrees each grow by 20 degrees per frame; at
                // frameTick 9 each spans 180 degrees and the screen is black. Phase 1 draws the
                // battle below and shrinks the arcs to 0, then enters state 20. The 360x480
                // ellipse centred on the screen reaches past all four corners, e.g. corner 0,0
                // lies inside it.
                g.setColor(0);
                if (this.phase == 0) {
                    g.fillArc(-60, -80, 360, 480, 45, this.frameTick * 20);
                    g.fillArc(-60, -80, 360, 480, 225, this.frameTick * 20);
                } else {
                    this.drawBattle(g);
                    g.fillArc(-60, -80, 360, 480, 45, this.frameTick * 20);
                    g.fillArc(-60, -80, 360, 480, 225, this.frameTick * 20);
                }
                if (this.phase == 0) {
                    this.frameTick++;
                    if (this.frameTick >= 9) this.phase = 1;
                } else {
                    this.frameTick--;
                    if (this.frameTick == 0) this.setState(20);
                }
                return;

            case 50: // map
            case 71: // map: walking
            case 73: // map: waiting
            case 78: // map: reward marker
            case 80: // map: camera to target
                // Every map-style state shares this drawing plus a small framed label panel in the
                // bottom-left corner; only state 78 adds the reward marker.
                this.screen.hud.drawMap(g);
                GameScreen.drawFramedPanel(g, 0, 294, 52, 26);
                g.setColor(16775065);
                g.drawString("菜单", 26, 316, 33);
                if (this.state == 78) this.drawMarker(g);
                return;

            case 54: // text box over battle or map
                // The text box sits over the battle while a script fight runs, otherwise over the
                // map.
                if (this.inFight) this.drawBattle(g);
                else this.screen.hud.drawMap(g);
                this.drawTextBox(g);
                return;

            case 59: // game-over message
                this.screen.drawPanel(g, 0, 0, 240, 320);
                g.setColor(16775065);
                g.drawString("完了完了...", 120, 124, 17);
                g.drawString("死翘翘了~！", 120, 160, 17);
                this.screen.drawTextButton(g, "返回菜单", 16775065);
                return;

            case 69: // rest/save menu over the map
                this.screen.hud.drawMap(g);
                this.drawMenu(g);
                return;

            case 72: // load level (progress bar)
                // Drawn while the HUD has loaded fewer than typeCount types; scrollByRows is
                // called once per painted frame. The bar is 90 pixels: the black rectangle hides
                // the part not loaded, e.g. 3 of 6 gives barWidth 45 and covers x 120 to 165. The
                // moving icon stops at 76 so it stays inside the bar.
                if (this.screen.hud.loadIndex < this.screen.hud.typeCount) {
                    this.screen.fillScreen(g, 0);
                    this.screen.titleImage.selectImage(6);
                    g.drawImage(this.screen.titleImage.currentImage, 120, 0, 17);
                    this.screen.hud.scrollByRows();
                    this.screen.iconSheet.selectImage(1);
                    g.drawImage(this.screen.iconSheet.currentImage, 120, 80, 17);
                    this.screen.iconSheet.selectImage(0);
                    g.drawImage(this.screen.iconSheet.currentImage, 120, 60, 17);
                    g.setColor(0);
                    int barWidth = 90 * this.screen.hud.loadIndex / this.screen.hud.typeCount;
                    g.fillRect(75 + barWidth, 90, 90 - barWidth, 7);
                    this.screen.itemIcons.selectImage(154);
                    if (barWidth >= 76) barWidth = 76;
                    g.drawImage(this.screen.itemIcons.currentImage, 75 + barWidth - 10, 90, 20);
                    g.setColor(16775065);
                    g.drawString("场景读取中", 120, 140, 17);
                }
                if (this.screen.hud.loadIndex == this.screen.hud.typeCount) {
                    // After loading, a load outside a script puts the hero back at its stored map
                    // position, while a script load leaves placement to later records; nextEntry
                    // then runs the next record or returns to the map.
                    if (!this.inScript) this.level.setPosition(this.heroes[Unit.HERO_SLOT].mapX, this.heroes[Unit.HERO_SLOT].mapY, Unit.HERO_SLOT);
                    this.battleSprites.clearCache();
                    this.screen.itemIcons.clearCache();
                    this.screen.player.intro.activateItem(-1);
                    this.nextEntry();
                }
                return;

            case 74: // message panel
                // Shows for two frames per character plus six, e.g. 26 frames for 10 characters;
                // drawTextLines reveals single-line text with the same stepCount.
                if (this.stepCount < this.text.length() * 2 + 6) {
                    this.screen.hud.drawMap(g);
                    this.drawTextLines(g);
                } else {
                    if (this.inScript) this.nextEntry();
                    else {
                        this.setState(50);
                        this.text = null;
                    }
                }
                return;

            case 75: // scene select
                // The marker moves up 4 pixels whenever bit 2 of stepCount is set, four frames up
                // and four down. Each scene's name is four characters of level.text at cursor*4;
                // handleSceneKey moves the cursor.
                this.spriteX = this.xOffsets[this.cursor];
                this.spriteY = this.yOffsets[this.cursor];
                this.screen.fillScreen(g, 0);
                this.screen.titleImage.selectImage(5);
                this.screen.drawPanel(g, 0, this.screen.titleImage.currentImage.getHeight(), 240, 320 - this.screen.titleImage.currentImage.getHeight());
                g.drawImage(this.screen.titleImage.currentImage, 120, 0, 17);
                this.screen.itemIcons.selectImage(164);
                g.drawImage(this.screen.itemIcons.currentImage, this.spriteX, this.spriteY - (this.stepCount & 4), 20);
                g.setColor(16775065);
                g.drawSubstring(this.level.text, this.cursor * 4, 4, 120, 283, 17);
                this.screen.itemIcons.selectImage(117);
                g.drawImage(this.screen.itemIcons.currentImage, 84, 288, 24);
                this.screen.itemIcons.selectImage(119);
                g.drawImage(this.screen.itemIcons.currentImage, 156, 288, 20);
                return;

            case 76: // centered text panel (full screen, then auto-return)
                if (this.stepCount < this.text.length() * 2 + 6) {
                    int revealLen;
                    // One character every two frames, capped at the text length, e.g. stepCount 7
                    // shows three. The x position centres the whole text, so characters appear in
                    // their final places.
                    if ((revealLen = this.stepCount >> 1) >= this.text.length()) revealLen = this.text.length();
                    this.screen.fillScreen(g, 0);
                    this.screen.titleImage.selectImage(6);
                    g.drawImage(this.screen.titleImage.currentImage, 120, 0, 17);
                    g.setColor(16775065);
                    g.drawSubstring(this.text, 0, revealLen, 240 - GameCanvas.font.stringWidth(this.text) >> 1, 60, 20);
                } else {
                    this.stepCount = 0;
                    if (this.inScript) this.nextEntry();
                    else {
                        this.setState(50);
                        this.text = null;
                    }
                }
                return;

            case 77: // revive dead heroes with herbs
                this.screen.hud.drawMap(g);
                // The cost is the sum of the levels of dead party members, e.g. dead heroes of
                // level 3 and 2 cost 5 herbs. This state reads the key passed to paint: -6 revives
                // only with enough herbs, and -7 leaves whether or not anyone was revived.
                int deadHeroCount = 0;

                int i;
                for (i = 0; i < 3; i++) {
                    if ((this.partyMask & 1 << i) != 0 && this.heroes[i].hp <= 0) {
                        deadHeroCount += this.heroes[i].level;
                    }
                }
                this.screen.drawPanel(g, 0, 220, 240, 100);
                g.setColor(16775065);
                if (deadHeroCount > 0) {
                    g.drawString("只要贡献" + deadHeroCount + "个药草", 120, 234, 17);
                    g.drawString("阎王爷就会开恩", 120, 252, 17);
                    this.screen.drawCenteredText(g, "从了", 16775065);
                    this.screen.drawTextButton(g, "闪了", 16775065);
                    // Herbs are taken first, then each dead party member returns to full HP; the
                    // panel ends by continuing the script with nextState 16.
                    if (key == -6 && this.herbCount >= deadHeroCount) {
                        this.herbCount -= deadHeroCount;

                        for (i = 0; i < 3; i++) {
                            if ((this.partyMask & 1 << i) != 0 && this.heroes[i].hp <= 0) {
                                this.heroes[i].hp = this.heroes[i].maxHp;
                            }
                        }
                        this.nextEntry();
                        this.screen.nextState = 16;
                    }
                } else {
                    g.drawString("如果有人死了，", 120, 234, 17);
                    g.drawString("可以在这里复活。", 120, 252, 17);
                    this.screen.drawCenteredText(g, "", 16775065);
                    this.screen.drawTextButton(g, "离开", 16775065);
                }

                if (key == -7) {
                    this.nextEntry();
                    this.screen.nextState = 16;
                }

                return;

            case 79: // bottom text with typewriter effect
                this.screen.hud.drawMap(g);
                // Each step is one line here: the segment starts at scriptOffset and is as long as
                // the step's length byte.
                this.segment = this.text.substring(this.scriptOffset, this.scriptOffset + this.scriptBytes[this.scriptStep << 1]);
                if (this.stepCount < this.segment.length() * 2 + 6) {
                    int revealLen;
                    if ((revealLen = this.stepCount >> 1) >= this.scriptBytes[this.scriptStep << 1])
                        revealLen = this.scriptBytes[this.scriptStep << 1];
                    // Black copies one pixel down-right and one up-left give the yellow line an
                    // outline.
                    g.setColor(0);
                    g.drawSubstring(this.segment, 0, revealLen, (240 - GameCanvas.font.stringWidth(this.segment) >> 1) + 1, 293, 20);
                    g.drawSubstring(this.segment, 0, revealLen, (240 - GameCanvas.font.stringWidth(this.segment) >> 1) - 1, 291, 20);
                    g.setColor(16775065);
                    g.drawSubstring(this.segment, 0, revealLen, 240 - GameCanvas.font.stringWidth(this.segment) >> 1, 292, 20);
                } else {
                    // After two frames per character plus six, the offset moves past this step and
                    // the next step begins; after the last step the script continues, or without a
                    // script the map returns and the text is dropped.
                    this.stepCount = 0;
                    this.scriptOffset += this.scriptBytes[this.scriptStep << 1];
                    this.scriptCount += this.scriptBytes[this.scriptStep << 1];
                    if (this.scriptCount >= this.scriptBytes[this.scriptStep << 1]) {
                        this.scriptCount = 0;
                        if (++this.scriptStep >= this.scriptLength) {
                            if (this.inScript) this.nextEntry();
                            else {
                                this.setState(50);
                                this.text = null;
                            }
                        }
                    }
                }
                return;

            case 81: // training menu over the map
                this.screen.hud.drawMap(g);
                // drawScene both draws the training menu and acts on the last key.
                this.drawScene(g);
                return;
        }
    }

    //Key input

    public final void keyPressed(int key) {
        switch (this.state) {
            case 2: // hero turn — choose the target
                // setState clears frameTick, so the first three key events after the turn begins
                // are ignored.
                if (++this.frameTick < 4) return;
                switch (key) {
                    case -6: // FIRE
                    case 53: // '5'
                        // Only a living target is accepted; setting hitRate to 0 restarts the
                        // hero's turn gauge.
                        if ((this.activeMask & 1 << this.slot) != 0) {
                            this.heroes[this.currentHero].hitRate = 0;
                            this.setState(7);
                        }
                        return;
                    default:
                        this.moveCursor(key);
                        return;
                }

            case 8: // combo gauge
                if (key == 53) { // '5'
                    int hit = this.heroes[this.currentHero].getMagicTotal();
                    // The hit window widens with getMagicTotal: with 2, the orb must be strictly
                    // between 1 and 11, so positions 2 to 10 succeed. Success restarts the orb at
                    // 12, steps comboStage round 0, 1, 2 and plays the next combo attack; a miss
                    // re-enters state 8, which clears the frame counters but keeps gaugePos.
                    if (this.gaugePos < 9 + hit && this.gaugePos > 3 - hit) {
                        if (this.comboReady) this.comboReady = false;
                        this.gaugePos = 12;
                        if (this.comboStage < 2) this.comboStage++;
                        else this.comboStage = 0;
                        this.setState(11);
                        this.heroes[this.currentHero].stateFlag = 4;
                    } else {
                        this.heroes[this.currentHero].stateFlag = 50;
                        this.setState(8);
                    }
                }
                // comboCount rises on each key event here even after a success; in a hint battle a
                // key while the orb is in the window moves the orb back one step and is not
                // counted.
                this.comboCount++;
                if (this.comboReady) {
                    int hit = this.heroes[this.currentHero].getMagicTotal();
                    if (this.gaugePos < 9 + hit && this.gaugePos > 3 - hit) {
                        this.gaugePos++;
                        this.comboCount--;
                    }
                }
                return;

            case 20: // battle resume — heal with number keys 1-3
                // Keys 1 to 3 heal heroes 0 to 2; other keys only leave the switch.
                if (key == 49 || key == 50 || key == 51) {
                    this.useHerb(key - 49);
                    return;
                }
                break;

            case 50: // map
                this.handleCommand(key);
                return;

            case 53:
                // State 53 only waits for -7 and then hands over to nextState 20.
                if (key == -7) this.screen.nextState = 20;
                return;

            case 54: // text box
                this.handleTextKey(key);
                return;

            case 59: // game over
                if (key == -7) this.screen.nextState = 1;
                return;

            case 69: // rest/save menu
                this.handleMenuKey(key);
                return;

            case 75: // scene select
                this.handleSceneKey(key);
                return;

            default:
                return;
        }
    }

    //Map keys

    private void handleCommand(int key) {
        // On the map the fire key hands over to nextState 20, and 1, 3, 7 and 9 each move the hero
        // by one level move call.
        switch (key) {
            case -6: // FIRE
                this.screen.nextState = 20;
                return;
            case 49: // '1'
                this.level.moveLeft(Unit.HERO_SLOT);
                return;
            case 51: // '3'
                this.level.moveUp(Unit.HERO_SLOT);
                return;
            case 55: // '7'
                this.level.moveDown(Unit.HERO_SLOT);
                return;
            case 57: // '9'
                this.level.moveRight(Unit.HERO_SLOT);
                return;
            default:
        }
    }

    //Menu key

    private void handleMenuKey(int key) {
        // Rest prompt: confirm resets the intro object and goes to nextState 1. Save prompt:
        // confirm sets storageMode 0 and goes to nextState 41. In both, -7 goes to nextState 20,
        // and the save prompt also puts this context back in the map state.
        switch (this.menuKind) {
            case 12:
                if (key == -6 || key == 53 || key == -5) {
                    this.screen.player.intro.reset();
                    this.screen.nextState = 1;
                }
                if (key == -7) this.screen.nextState = 20;
                return;
            case 13:
                if (key == -6 || key == 53 || key == -5) {
                    this.screen.storageMode = 0;
                    this.screen.nextState = 41;
                }
                if (key == -7) {
                    this.screen.nextState = 20;
                    this.setState(50);
                }
                return;
            default:
        }
    }

    //Update

    public final void update() {
        // Every state below 50 counts as battle, and once no enemy bit is left the battle is won
        // and the frame does nothing else; startBattle must fill activeMask before a state below
        // 50 runs.
        if (this.activeMask == 0 && this.state < 50) {
            this.endBattle(true);
            return;
        }
        this.stepCount++;
        this.frameCounter++;
        switch (this.state) {
            case 2: // hero turn
                return;
            case 7: // hero steps forward
                // After four frames of stepping forward the hero takes attack pose 1 and the hit
                // state applies damage.
                if (this.frameCounter > 3) {
                    this.heroes[this.currentHero].stateFlag = 1;
                    this.setState(9);
                }
                return;
            case 8: // combo gauge counting down
                this.stepCount++;
                // stepCount rises twice per frame in this state while the orb drops one position
                // each frame, so from 12 the gauge closes after 12 frames unless 5 is pressed in
                // the window.
                if (this.stepCount % 1 == 0) this.gaugePos--;
                if (this.gaugePos == 0) {
                    this.setState(20);
                    this.comboCount = 0;
                }
                return;
            case 9: // hero regular hit
                // After six frames a killed enemy leaves activeMask (the OR then the subtraction
                // clears just that bit). Otherwise every third regular hit opens the gauge:
                // comboStage goes 0 to 1 to 2, and the hit that finds 2 enters state 8.
                if (this.frameCounter >= 6) {
                    if (this.enemies[this.slot].hp <= 0) {
                        this.activeMask |= 1 << this.slot;
                        this.activeMask -= 1 << this.slot;
                        this.setState(20);
                    } else {
                        this.enemies[this.slot].stateFlag = 1;
                        if (this.comboStage == 2) {
                            this.heroes[this.currentHero].stateFlag = 50;
                            this.setState(8);
                            this.comboStage = 0;
                            this.gaugePos = 12;
                        } else {
                            this.setState(20);
                            this.comboStage++;
                        }
                    }
                }
                return;
            case 10: // enemy picks a target
                // Starts at a random slot and steps forward with wraparound until it meets a
                // living party member, e.g. start 1 with heroes 0 and 2 alive checks 2 first.
                // Resetting hitRate restarts this enemy's gauge.
                this.slot = GameScreen.randomRange(0, 2);
                do {
                    this.slot++;
                    this.slot %= 3;
                } while (this.heroes[this.slot].hp <= 0 || (this.partyMask & 1 << this.slot) == 0);
                this.enemies[this.currentHero].hitRate = 0;
                this.setState(17);
                return;
            case 11: // hero combo hit animation
                // hit is the frame count of this combo attack. From frameCounter 2 the attack
                // frame advances every two frames, clamped to hit-1, and damage lands when
                // frameCounter equals (hit-1)*2; e.g. with hit 4, frames 2 to 9 animate, damage
                // comes at frame 6 and the result is decided at frame 11.
                int hit = this.level.countTiles(this.currentHero, this.attackIndex);
                if (this.frameCounter < 2) this.attackFrame = 0;
                if (this.frameCounter >= 2 && this.frameCounter < 2 + hit * 2) {
                    this.attackFrame = this.frameCounter / 2;
                    if (this.frameCounter == (hit - 1) * 2) {
                        this.hitCount++;
                        this.enemies[this.slot].applyDamage(this.heroes[this.currentHero].getStat(0), this.attackIndex, -1);
                        this.screen.confirmSound.playOnce();
                        this.comboCount = 0;
                    }
                    if (this.attackFrame >= hit) this.attackFrame = hit - 1;
                }
                if (this.frameCounter > 2 + hit * 2) {
                    if (this.enemies[this.slot].hp <= 0) {
                        this.activeMask |= 1 << this.slot;
                        this.activeMask -= 1 << this.slot;
                        this.setState(20);
                        return;
                    }
                    this.enemies[this.slot].stateFlag = 1;
                    // The chain ends when attackIndex reaches the hero's getHpTotal; otherwise the
                    // gauge reopens for the next link with the hero in pose 50.
                    if (this.attackIndex == this.heroes[this.currentHero].getHpTotal()) {
                        this.setState(20);
                    } else {
                        this.heroes[this.currentHero].stateFlag = 50;
                        this.setState(8);
                    }
                }
                this.comboCount++;
                return;
            case 12:
                // Counts in frameTick, not frameCounter, and plays the next combo attack on the
                // fifth frame.
                if (this.frameTick > 3) {
                    this.setState(11);
                    this.heroes[this.currentHero].stateFlag = 4;
                }
                ++this.frameTick;
                return;
            case 17: // enemy approach
                // After four frames the enemy takes pose 0, which drawUnit places beside the
                // targeted hero, and state 19 applies the hit.
                if (this.frameCounter > 3) {
                    this.enemies[this.currentHero].stateFlag = 0;
                    this.setState(19);
                }
                return;
            case 19: // enemy regular hit
                if (this.frameCounter >= 6) {
                    // A surviving hero returns to pose 2 and the enemy to its idle pose 1.
                    if (this.heroes[this.slot].hp > 0) this.heroes[this.slot].stateFlag = 2;
                    this.enemies[this.currentHero].stateFlag = 1;
                    this.setState(20);
                }
                return;
            case 20: // battle resume — fill turn gauges
                // Each frame every living party hero's hitRate rises by one and the hero acts on
                // reaching 100 minus getSpeedBonus, e.g. after 90 frames with a bonus of 10.
                // Heroes are checked before enemies and in index order, so ties go to the lower
                // hero. Clamping to the threshold keeps the gauge icon at its end.
                int alive = 0;
                for (int i = 0; i < 3; i++) {
                    if (this.heroes[i].hp > 0 && (this.partyMask & 1 << i) != 0) {
                        alive++;
                        this.heroes[i].hitRate++;
                        if (this.heroes[i].hitRate >= 100 - this.heroes[i].getSpeedBonus()) {
                            this.currentHero = i;
                            this.heroes[i].hitRate = 100 - this.heroes[i].getSpeedBonus();
                            this.setState(2);
                            return;
                        }
                    }
                }
                // With no living hero the fade starts and nextState becomes 118; the enemy loop
                // below still runs this frame.
                if (alive == 0) {
                    this.screen.fadeEffect.start();
                    this.setNext(false);
                }
                // Enemies act at 100 minus intellect, and currentHero then holds the enemy's index
                // for states 10, 17 and 19.
                for (int i = 0; i < 6; i++) {
                    if ((this.activeMask & 1 << i) != 0) {
                        this.enemies[i].hitRate++;
                        if (this.enemies[i].hitRate >= 100 - this.enemies[i].intellect) {
                            this.currentHero = i;
                            this.enemies[i].hitRate = 100 - this.enemies[i].intellect;
                            this.setState(10);
                            return;
                        }
                    }
                }
                return;
            case 21:
                return;
            case 22: // herb heal
                // The healed hero returns to pose 2 once frameTick passes 8, and the battle
                // resumes once it passes 16.
                this.frameTick++;
                if (this.frameTick > 8) this.heroes[this.itemSlot].stateFlag = 2;
                if (this.frameTick > 16) {
                    this.setState(20);
                    return;
                }
                return;
            case 50: // map — keep the hero in view
                this.followCursor();
                return;
            case 71: // walk a unit step by step
                // The unit moves once per frame while moveCount counts down. The frame that finds
                // it at 0 calls nextEntry and still makes one move with whatever moveDir and
                // moveIndex hold after that call; e.g. a step count of 3 gives six counted moves
                // plus that one.
                if (this.moveCount > 0) {
                    --this.moveCount;
                } else {
                    this.nextEntry();
                }
                switch (this.moveDir) {
                    case 0:
                        this.level.moveLeft(this.moveIndex);
                        break;
                    case 1:
                        this.level.moveUp(this.moveIndex);
                        break;
                    case 2:
                        this.level.moveDown(this.moveIndex);
                        break;
                    case 3:
                        this.level.moveRight(this.moveIndex);
                }

                // The camera follows the hero, whichever unit walks.
                this.followCursor();
                return;
            case 73: // wait frames before the next entry
            case 78: // reward marker
                // stepCount also rises at the top of update, so it grows by two per frame and a
                // wait of 10 ends on the sixth frame. Hero flags 1 is drawn as walk frame 1 by
                // drawHero.
                this.stepCount++;
                if (this.stepCount > this.waitFrames) {
                    this.waitFrames = 0;
                    this.heroes[Unit.HERO_SLOT].flags = 1;
                    this.nextEntry();
                }
                return;
            case 80: // camera to target
                // The script continues only once a centerCamera call leaves the scroll tile
                // unchanged.
                this.cursorX = this.screen.hud.scrollTileX;
                this.cursorY = this.screen.hud.scrollTileY;
                this.centerCamera(this.targetX, this.targetY);
                if (this.cursorX == this.screen.hud.scrollTileX && this.cursorY == this.screen.hud.scrollTileY) {
                    this.nextEntry();
                }
                return;
        }
    }

    /**
     * Heroes other than 0 on another level are skipped, and only heroes whose dead field is true
     * are drawn; runEntry type 17 sets it and type 18 clears it. Walk frames 0 and 2 map to 0, 3
     * to 2, and 1 stays, and the image is 64 + facing*3 + frame + index*16, e.g. hero 1 facing 2
     * on flags 3 uses 88.
     */
    public final void drawHero(Graphics g, int index) {
        int mapX,
                mapY,
                screenX,
                screenY,
                frame,
                dir;
        if (this.heroes[index].mapLevel != TileMap.currentLevel && index != 0) return;
        if (!this.heroes[index].dead) return;
        mapX = this.level.getCellDataA(this.heroes[index].mapX, this.heroes[index].mapY);
        mapY = Level.getCellDataB(this.heroes[index].mapX, this.heroes[index].mapY);
        screenX = this.screen.hud.worldToScreenX(mapX);
        screenY = this.screen.hud.worldToScreenY(mapY);
        frame = this.heroes[index].flags;
        dir = this.heroes[index].facing;
        switch (frame) {
            case 0:
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 2;
                break;
        }
        this.battleSprites.selectImage(64 + dir * 3 + frame + index * 16);
        g.drawImage(this.battleSprites.currentImage, screenX, screenY, 20);
    }

    /**
     * Keeps the hero inside a window of screen x 64 to 175 and y 64 to 255 by scrolling by the
     * overshoot, e.g. screen x 40 scrolls by -24. On an axis the HUD does not scroll, the offset
     * centres the hero and is clamped to the map, with tiles 32 wide and 16 high on a 240x320
     * view.
     */
    public final void followCursor() {
        int screenX,
                screenY,
                mapX,
                mapY;

        mapX = this.level.getCellDataA(this.heroes[Unit.HERO_SLOT].mapX, this.heroes[Unit.HERO_SLOT].mapY);
        mapY = Level.getCellDataB(this.heroes[Unit.HERO_SLOT].mapX, this.heroes[Unit.HERO_SLOT].mapY);
        screenX = this.screen.hud.worldToScreenX(mapX);
        screenY = this.screen.hud.worldToScreenY(mapY);

        if (screenX < 64) this.screen.hud.scrollPixelX(screenX - 64);
        else if (screenX >= 176) this.screen.hud.scrollPixelX(screenX - 176);

        if (screenY < 64) this.screen.hud.scrollPixelY(screenY - 64);
        else if (screenY >= 256) this.screen.hud.scrollPixelY(screenY - 256);

        if (!this.screen.hud.hasHorizontalScroll) {
            this.screen.hud.offsetX = mapX - 120;
            if (this.screen.hud.offsetX < 0) this.screen.hud.offsetX = 0;
            if (this.screen.hud.offsetX > this.screen.hud.mapWidth * 32 - 240) {
                this.screen.hud.offsetX = this.screen.hud.mapWidth * 32 - 240;
            }
        }

        if (!this.screen.hud.hasVerticalScroll) {
            this.screen.hud.offsetY = mapY - 160;
            if (this.screen.hud.offsetY < 0) this.screen.hud.offsetY = 0;
            if (this.screen.hud.offsetY > this.screen.hud.mapHeight * 16 - 320) {
                this.screen.hud.offsetY = this.screen.hud.mapHeight * 16 - 320;
            }
        }
    }

    /**
     * Same scheme as followCursor for a tile converted by isoToPixelX and isoToPixelY, but with
     * the tighter window of x 88 to 151 and y 128 to 191, so the target ends near the middle of
     * the screen.
     */
    private void centerCamera(int tx, int ty) {
        int mapX,
                mapY,
                screenX,
                screenY;
        mapX = this.screen.hud.isoToPixelX(tx, ty);
        mapY = TileMap.isoToPixelY(tx, ty);

        screenX = this.screen.hud.worldToScreenX(mapX);
        screenY = this.screen.hud.worldToScreenY(mapY);

        if (screenX < 88) this.screen.hud.scrollPixelX(screenX - 88);
        else if (screenX >= 152) this.screen.hud.scrollPixelX(screenX - 152);

        if (screenY < 128) this.screen.hud.scrollPixelY(screenY - 128);
        else if (screenY >= 192) this.screen.hud.scrollPixelY(screenY - 192);

        if (!this.screen.hud.hasHorizontalScroll) {
            this.screen.hud.offsetX = mapX - 120;
            if (this.screen.hud.offsetX < 0) this.screen.hud.offsetX = 0;
            if (this.screen.hud.offsetX > this.screen.hud.mapWidth * 32 - 240) {
                this.screen.hud.offsetX = this.screen.hud.mapWidth * 32 - 240;
            }
        }

        if (!this.screen.hud.hasVerticalScroll) {
            this.screen.hud.offsetY = mapY - 160;
            if (this.screen.hud.offsetY < 0) this.screen.hud.offsetY = 0;
            if (this.screen.hud.offsetY > this.screen.hud.mapHeight * 16 - 320) {
                this.screen.hud.offsetY = this.screen.hud.mapHeight * 16 - 320;
            }
        }
    }

    //Draw helper — circle outline, thick when large

    private static void drawRing(Graphics g, int x, int y, int size, int color) {
        // Stroke style 1 is Graphics.DOTTED and 0 is SOLID; the arc is centred on x, y.
        if (size > 40) g.setStrokeStyle(1);
        else g.setStrokeStyle(0);
        g.setColor(color);
        g.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
    }

    //Menu drawing

    private void drawMenu(Graphics g) {
        // Prompt text is drawn here and the two soft-key labels by the screen helpers;
        // handleMenuKey supplies the matching actions for the same menuKind values.
        this.screen.drawPanel(g, 0, 220, 240, 100);
        g.setColor(16775065);
        switch (this.menuKind) {
            case 12:
                g.drawString("想休息一下么？", 120, 234, 17);
                this.screen.drawCenteredText(g, "休息", 16775065);
                this.screen.drawTextButton(g, "返回", 16775065);
                return;
            case 13:
                g.drawString("要记录游戏么？", 120, 234, 17);
                this.screen.drawCenteredText(g, "确定", 16775065);
                this.screen.drawTextButton(g, "取消", 16775065);
            default:
                return;
        }
    }

    //Text

    public final void startText(int textRef) {
        // The text-box state resets the step counters before the text is loaded; setState does not
        // touch scriptText, so the order is free of side effects on it.
        this.level.moveStep = textRef;
        this.setState(54);
        this.scriptText = this.readText(textRef);
    }

    /**
     * Reads record textRef of the /t resource: a one-byte record count, a two-byte step total,
     * seven bytes per record (short first step, byte step count, unsigned shorts for text offset
     * and size), two bytes per step, then UTF-8 text. The stream is read only forward, so each
     * skip passes unwanted bytes, e.g. textRef 2 skips 14. On any exception the result is null.
     */
    public final String readText(int textRef) {
        int numPages,
                totalEntries;
        DataInputStream dis = null;
        int scriptIdx;
        String result = null;
        try {
            // Class.getResourceAsStream with a leading slash finds /t at the root of the
            // application's resources.
            dis = new DataInputStream("".getClass().getResourceAsStream("/t"));
            numPages = dis.readUnsignedByte();
            totalEntries = dis.readUnsignedShort();
            dis.skipBytes(textRef * 7);
            scriptIdx = dis.readShort();
            this.scriptLength = dis.readByte();
            int offset1 = dis.readUnsignedShort();
            int size = dis.readUnsignedShort();
            dis.skipBytes((numPages - textRef - 1) * 7);
            // The step table of this record lands in scriptBytes and scriptLength as a side
            // effect, which drawTextBox and the bottom-text state then read.
            this.scriptBytes = new byte[this.scriptLength * 2];
            dis.skipBytes(scriptIdx * 2);
            dis.readFully(this.scriptBytes);
            // Skips the rest of the step table so the offset1 skip below counts from the start of
            // the text data.
            dis.skipBytes((totalEntries - scriptIdx - this.scriptLength) * 2);
            this.scriptText = "";
            dis.skipBytes(offset1);
            byte[] buf = new byte[size];
            dis.readFully(buf);
            result = new String(buf, 0, size, "UTF-8");
            dis.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Draws the speaker name and up to two lines of eight characters of the current step, each
     * over a darker copy one pixel lower. scriptRun records the characters drawn. E.g. for a
     * 20-character step the first page shows 8 and 8 with scriptRun 16; after a press scriptCount
     * is 16 and the next page shows the last 4 on one line.
     */
    private void drawTextBox(Graphics g) {
        this.screen.iconSheet.selectImage(10);
        g.drawImage(this.screen.iconSheet.currentImage, 5, 224, 20);
        this.screen.drawPanel(g, 0, 244, 240, 76);
        // The step's odd byte times four selects the speaker name in the table below.
        g.setColor(0x0);
        // speaker names, four characters each
        g.drawSubstring("\u963f\u661f  \u5218\u5907  \u66f9\u64cd  \u5173\u7fbd  \u5f20\u98de  \u4e66\u751f  \u5c71\u8d3c  \u5927\u6c49  \u5c0f\u5175  \u5973\u5b69  \u5973\u5b50  \u8001\u4eba  \u8001\u519c  \u836f\u90ce  \u8def\u4eba\u7532 \u8def\u4eba\u4e59 \u8c82\u7985  \u9053\u58eb  \u516c\u5b59\u74d2 \u9ad8\u624b  \u8001\u677f  \u89c2\u4f17  \u516c\u544a  \u9ec4\u5dfe\u8d3c\u9996\u9ec4\u5dfe\u8d3c \u8463\u5353  \u5b59\u575a  \u8881\u7ecd  \u63d0\u793a  \u4e3b\u6301\u4eba \u534e\u96c4  \u5415\u5e03  \u536b\u5175  \u4e66\u7ae5  \u5546\u4eba  \u7c89\u4e1d  \u8def\u724c  \u9053\u957f  \u9053\u7ae5  \uff1f\uff1f\uff1f ",
                this.scriptBytes[(this.scriptStep << 1) + 1] * 4, 4, 20, 230, 20);
        byte lineLen = this.scriptBytes[this.scriptStep << 1];
        this.scriptRun = 0;
        System.out.println("curTPassed " + this.scriptOffset);
        int firstLen = 8;
        if (lineLen - this.scriptCount < 8) firstLen = lineLen - this.scriptCount;
        this.scriptRun += firstLen;
        g.setColor(10910801);
        g.drawSubstring(this.scriptText, this.scriptOffset, firstLen, 16, 264, 20);
        g.setColor(16775065);
        g.drawSubstring(this.scriptText, this.scriptOffset, firstLen, 16, 263, 20);
        int nextOffset = this.scriptOffset + firstLen;
        int shown = this.scriptCount + firstLen;
        if (lineLen == shown) return;
        int secondLen = 8;
        if (lineLen - shown < 8) secondLen = lineLen - shown;
        // When more text follows and the character right after the second line is in PUNCTUATION,
        // that mark joins this line, making it nine characters.
        if (shown + secondLen < lineLen && PUNCTUATION.indexOf(this.scriptText.substring(nextOffset + secondLen, nextOffset + secondLen + 1)) != -1)
            ++secondLen;
        this.scriptRun += secondLen;
        g.setColor(10910801);
        g.drawSubstring(this.scriptText, nextOffset, secondLen, 16, 282, 20);
        g.setColor(16775065);
        g.drawSubstring(this.scriptText, nextOffset, secondLen, 16, 281, 20);
        this.screen.itemIcons.selectImage(116);
        int bob = 0;
        // The page arrow bobs 2 pixels while the low three bits of the player's running counter
        // are below 3; it is drawn only after a second line.
        if ((this.screen.player.running & 7) < 3) bob = 2;
        g.drawImage(this.screen.itemIcons.currentImage, 226, 306 - bob, 40);
    }

    /**
     * Confirm starts the selected scene's script from a fixed list of eight script indices. Moving
     * skips scenes whose level.flags entry is 0, so the loops need at least one enabled scene to
     * stop.
     */
    private void handleSceneKey(int key) {
        switch (key) {
            case -6: // FIRE
            case -5:
            case 53: // '5' — start the selected scene
                switch (this.cursor) {
                    case 0:
                        this.startScript(64);
                        break;
                    case 1:
                        this.startScript(57);
                        break;
                    case 2:
                        this.startScript(22);
                        break;
                    case 3:
                        this.startScript(71);
                        break;
                    case 4:
                        this.startScript(110);
                        break;
                    case 5:
                        this.startScript(99);
                        break;
                    case 6:
                        this.startScript(100);
                        break;
                    case 7:
                        this.startScript(111);
                }

                return;
            case -4:
            case -2:
            case 54:
            case 56: // next enabled scene
                this.cursor = GameScreen.wrapIncrement(this.cursor, 8, true);
                while (this.level.flags[this.cursor] == 0) {
                    this.cursor = GameScreen.wrapIncrement(this.cursor, 8, true);
                }
                break;
            case -3:
            case -1:
            case 50:
            case 52: // previous enabled scene
                this.cursor = GameScreen.wrapDecrement(this.cursor, 8, true);
                while (this.level.flags[this.cursor] == 0) {
                    this.cursor = GameScreen.wrapDecrement(this.cursor, 8, true);
                }
                return;
            default:
        }
    }

    /**
     * -7 ends the text through level.stopBattle. 5 or -5 pages on by the characters the last
     * drawTextBox call showed, and after the last step also calls stopBattle.
     */
    private void handleTextKey(int key) {
        switch (key) {
            case -7:               // quit text
                this.level.stopBattle();
                break;

            case 53:               // '5' — advance text page
            case -5:               // FIRE
                this.screen.moveSound.playOnce();
                this.scriptOffset += this.scriptRun;
                this.scriptCount += this.scriptRun;

                if (this.scriptCount >= this.scriptBytes[this.scriptStep << 1]) {
                    this.scriptCount = 0;
                    ++this.scriptStep;

                    if (this.scriptStep >= this.scriptLength) {
                        this.level.stopBattle();
                    }
                }
                break;
        }
    }

    //Level script

    public final void startScript(int entryIndex) {
        // A script is the run of records from entryX[entryIndex] up to the next script's start, or
        // to bandCount for the last script, e.g. starts 10 and 17 give records 10 to 16. Starting
        // one replaces the running range, so a type 12 record jumps and never returns.
        this.inScript = true;
        this.pendingHit = false;
        this.entryStart = this.level.entryX[entryIndex];
        this.entryIndex = this.entryStart;
        int nextEntryStart = entryIndex == this.level.wordCount - 1 ? this.level.bandCount : this.level.entryX[entryIndex + 1];
        this.entryEnd = nextEntryStart;
        this.runEntry(this.entryIndex);
    }

    public final void nextEntry() {
        // Outside a script this only returns to the map; past the end of the range it clears the
        // range and leaves the script in state 50.
        if (!this.inScript) { this.setState(50); return; }
        ++this.entryIndex;
        if (this.entryIndex >= this.entryEnd) {
            this.entryEnd = 0;
            this.entryStart = 0;
            this.entryIndex = 0;
            this.setState(50);
            this.inScript = false;
        } else {
            this.runEntry(this.entryIndex);
        }
    }

    /**
     * Records that take time set a state and return, and that state calls nextEntry when done;
     * instant records call nextEntry themselves, so a run of them executes recursively within one
     * call.
     */
    private void runEntry(int entryIndex) {
        int arg;
        int x;
        int y;
        byte type;
        x = 0;
        y = 0;
        type = this.level.rawBytes[entryIndex * 4];
        // Bytes are signed in Java, so 256 is added to recover arguments 128 to 255; param2 and
        // param3 stay signed.
        if ((arg = this.level.rawBytes[entryIndex * 4 + 1]) < 0) arg += 256;
        byte param2 = this.level.rawBytes[entryIndex * 4 + 2];
        byte param3 = this.level.rawBytes[entryIndex * 4 + 3];
        switch (type) {
            case 0: // walk a unit
                this.moveIndex = arg;
                this.moveDir = param2;
                // Each step is two movement frames of state 71.
                this.moveCount = param3 * 2;
                this.setState(71);
                return;
            case 1: // text box
                this.startText(arg);
                return;
            case 2: // battle
                // Script battles use enemy type arg+3, since startBattle adds 2, with seed 1 (no
                // stat change) and tier 1.
                this.startBattle(arg + 1, 1, 1);
                return;
            case 3: // change level
                // Resetting loadIndex starts the load screen, which calls nextEntry once the level
                // is loaded.
                this.screen.hud.loadIndex = 0;
                this.setState(72);
                TileMap.currentLevel = arg;
                return;
            case 4: // nop
                return;
            case 5: // continue
                this.nextEntry();
                return;
            case 6: // place a unit
                // Map coordinates are stored doubled, so records hold half values.
                this.level.setPosition(param2 * 2, param3 * 2, arg);
                this.nextEntry();
                return;
            case 7: // center the camera on the hero
                this.followCursor();
                this.nextEntry();
                return;
            case 8: // move the camera to a tile
                this.targetX = arg;
                this.targetY = param2;
                this.setState(80);
                return;
            case 9: // wait
                this.waitFrames = arg;
                this.setState(73);
                return;
            case 10: // set a hero's facing
                this.heroes[param2].facing = arg;
                this.screen.player.intro.dieCount = 0;
                this.nextEntry();
                return;

            case 11: // short wait
                this.waitFrames = 10;
                this.setState(73);
                return;
            case 12: // run another script
                this.startScript(arg);
                return;
            case 13: // conditional: 0 = ">", 1 = "==", 2 = "<"
                // With records [13][A][14][B]: true sets pendingHit, A runs and the 14 skips B;
                // false skips A, and the 14 finds pendingHit clear and lets B run. A must continue
                // the script itself to reach the 14.
                if (checkCondition(this.level.slotState[arg], param2, param3)) this.pendingHit = true;
                else ++this.entryIndex;
                this.nextEntry();
                return;
            case 14: // skip the next entry after a true condition
                if (this.pendingHit) {
                    this.pendingHit = false;
                    ++this.entryIndex;
                }
                this.nextEntry();
                return;
            case 15:
                this.level.markUsed(arg, param2, param3);
                this.nextEntry();
                return;
            case 16: // battle with an enemy group
                // Group battles take the tier from param3, which selects a different enemy mask in
                // startBattle.
                this.startBattle(arg + 1, 4, param3);
                return;
            case 17: // show a hero at a position
                // Setting dead to true makes drawHero show this hero at the given position on the
                // current level.
                this.heroes[arg].dead = true;
                this.heroes[arg].mapX = param2 * 2;
                this.heroes[arg].mapY = param3 * 2;
                this.heroes[arg].mapLevel = TileMap.currentLevel;
                this.nextEntry();
                return;
            case 18: // hide a hero
                this.heroes[arg].dead = false;
                this.nextEntry();
                return;
            case 19: // message panel
                this.showText(this.readText(arg));
                return;
            case 20:
                this.level.markUnused(arg, param2, param3);
                this.nextEntry();
                return;
            case 21:
                return;
            case 22:
                this.nextEntry();
                this.screen.player.intro.reset();
                this.screen.active = true;
                this.screen.nextState = 117;
                return;
            case 23:
                return;
            case 24: // increase a state value
                this.level.slotState[arg] += param2;
                this.nextEntry();
                return;
            case 25: // decrease a state value
                this.level.slotState[arg] -= param2;
                this.nextEntry();
                return;
            case 27: // get item
                // The count is set to param2, not added to it.
                this.itemCounts[arg] = (byte) param2;

                this.showText("获得物品: " + this.screen.itemNames.getName(arg));
                return;
            case 28: // set the party and restore its members
                // Every hero in the new party is restored to full HP and idle pose 2.
                this.partyMask = (byte) arg;
                for (int i = 0; i < 3; i++) {
                    if ((this.partyMask & 1 << i) != 0) {
                        this.heroes[i].hp = this.heroes[i].maxHp;
                        this.heroes[i].stateFlag = 2;
                    }
                }
                this.nextEntry();
                return;
            case 29: // message panel
                this.showText(this.readText(arg));
                return;
            case 30:
                this.level.markEntryDone(arg);
                this.nextEntry();
                return;
            case 32:
                this.screen.nextState = 25;
                this.nextEntry();
                return;
            case 33:
                // This record does not call nextEntry, so the script waits until other code
                // continues it.
                this.level.dieFaces = arg;
                this.level.dieCount = param2;
                return;
            case 35:
                this.level.markEntryFound(arg);
                this.nextEntry();
                return;
            case 36: // enable an item
                this.level.itemStates[arg] = 1;
                this.level.activateItem(arg);
                this.nextEntry();
                return;
            case 37: // tile walkability
                TileMap.walkableTable[arg] = (byte) param2;
                this.nextEntry();
                return;
            case 39: // mark the hero's current position
                // The hero's map position is halved to the record scale used by markUsed, the
                // reverse of the doubling in types 6 and 17.
                final int x2 = this.heroes[Unit.HERO_SLOT].mapX >> 1;
                final int y2 = this.heroes[Unit.HERO_SLOT].mapY >> 1;
                this.level.markUsed(TileMap.currentLevel, x2, y2);
                this.nextEntry();
                return;
            case 40: // scene select
                // The cursor is set after setState, which would otherwise clear it.
                this.setState(75);
                this.cursor = 3;
                return;
            case 41: // enable a scene
                this.level.flags[arg] = 1;
                this.nextEntry();
                return;
            case 42: // disable a scene
                this.level.flags[arg] = 0;
                this.nextEntry();
                return;
            case 43: // text in the center of the screen
                this.text = null;
                this.setState(76);
                this.text = this.readText(arg);
                this.waitFrames = param2;
                return;
            case 44: // revive
                this.setState(77);
                return;
            case 45: // battle with hints
                // Hint battles use param2 as the seed and enable the target arrow, hint text and
                // the gauge help of comboReady.
                this.startBattle(arg + 1, 1, param2);
                this.screen.player.battling = true;
                this.flashOn = true;
                this.comboReady = true;
                return;
            case 46: // leave battle mode
                this.screen.player.battling = false;
                this.setState(20);
                return;
            case 47: // add a party member
                // setState(20) uses up fightEnded at once, so entering the resume state here does
                // not continue the script.
                this.partyMask |= 1 << (byte) arg;
                if (arg < 3) this.heroes[arg].stateFlag = 2;
                this.fightEnded = true;
                this.setState(20);
                return;
            case 48: // reward marker
                this.rewardIdx = arg;
                this.rewardX = param2;
                this.rewardY = param3;
                this.waitFrames = 20;
                this.setState(78);
                return;
            case 49: // bottom text
                this.text = null;
                this.setState(79);
                this.text = this.readText(arg);
                return;
            case 50: // training menu
                this.setState(81);
                return;
            default:
        }
    }

    /**
     * Any comparison code other than 0, 1 or 2 counts as true.
     */
    private static boolean checkCondition(int value, int comparison, int target) {
        switch (comparison) {
            case 0:
                return value > target;
            case 1:
                return value == target;
            case 2:
                return value < target;
            default:
                return true;
        }
    }

    //Show text (multi-line)

    public final void showText(String text) {
        // State 74 shows the string as a centred panel and ends it after the reveal time,
        // continuing the script or returning to the map.
        this.text = null;
        this.text = text;
        this.setState(74);
    }

    /**
     * Two-line hints split at half the length, e.g. a 16-character hint shows 8 per line in a
     * 52-pixel panel.
     */
    private void drawHint(Graphics g, int lines) {
        GameScreen.drawFramedPanel(g, 0, 0, 240, 26 * lines);
        g.setColor(16775065);
        if (lines == 1) {
            g.drawString(this.hintText, 120, 3, 17);
            return;
        }
        int half = this.hintText.length() >> 1;
        g.drawSubstring(this.hintText, 0, half, 120, 3, 17);
        g.drawSubstring(this.hintText, half, half, 120, 25, 17);
    }

    /**
     * The reward icon sits 21 pixels right of and 15 pixels above the tile's pixel position,
     * anchored at its bottom-left corner.
     */
    private void drawMarker(Graphics g) {
        this.screen.itemIcons.selectImage(144 + this.rewardIdx);
        int sx = this.screen.hud.worldToScreenX(this.screen.hud.isoToPixelX(this.rewardX, this.rewardY) + 16 + 5);
        int sy = this.screen.hud.worldToScreenY(TileMap.isoToPixelY(this.rewardX, this.rewardY) - 15);
        g.drawImage(this.screen.itemIcons.currentImage, sx, sy, 36);
    }

    /**
     * A 7-pixel red cross over a black copy one pixel down and right.
     */
    private static void drawCross(int cx, int cy, Graphics g) {
        g.setColor(0);
        g.drawLine(cx - 3 + 1, cy + 1, cx + 1 + 3, cy + 1);
        g.drawLine(cx + 1, cy - 3 + 1, cx + 1, cy + 3 + 1);
        g.setColor(0xff0000);
        g.drawLine(cx - 3, cy, cx + 3, cy);
        g.drawLine(cx, cy - 3, cx, cy + 3);
    }

    /**
     * Lines hold nine characters. E.g. 20 characters give two full lines and a last line of 2 in a
     * 162x90 panel; 18 give two full lines only; 9 becomes one line, like any text under 9, which
     * uses a 260x54 panel and a typewriter reveal.
     */
    private void drawTextLines(Graphics g) {
        int centerX = 120;
        int length = this.text.length();
        int lastLineLen = length % 9;
        int fullLines = (length - lastLineLen) / 9;
        if (length == 9) {
            lastLineLen = length;
            fullLines = 0;
        }

        int w;
        int h;
        if (fullLines == 0) {
            w = 260;
            h = 54;
        } else {
            w = 162;
            h = (fullLines + 3) * 18;
        }

        int panelX = 240 - w >> 1;
        int panelY = 320 - h >> 1;
        this.screen.drawPanel(g, panelX, panelY, w, h);
        g.setColor(16775065);

        for (int i = 0; i < fullLines; ++i) {
            g.drawSubstring(this.text, i * 9, 9, centerX, (320 - h >> 1) + (i + 1) * 18, 20);
        }

        if (lastLineLen != 0) {
            int revealLen = lastLineLen;
            if (fullLines == 0 && (revealLen = this.stepCount >> 1) >= lastLineLen) {
                revealLen = lastLineLen;
            }

            g.drawSubstring(this.text, fullLines * 9, revealLen, 240 - GameCanvas.font.stringWidth(this.text) >> 1, (320 - h >> 1) + (fullLines + 1) * 18, 20);
        }
    }

    public final void countItem(int itemId) {
        this.itemCounts[itemId]++;
    }

    /**
     * Gives the usedCounts slot of an enemy typeId, e.g. typeId 7 gives 4 and 3 gives 0, a slot
     * endBattle does not count.
     */
    private static int mapSlot(int param) {
        if (param == 3) {
            return 0;
        }
        return param - 3;
    }

    /**
     * Counts party members with HP left.
     */
    public final int countParty() {
        int total = 0;
        for (int i = 0; i < 3; i++) {
            if ((this.partyMask & 1 << i) != 0 && this.heroes[i].hp > 0) {
                ++total;
            }
        }
        return total;
    }

    /**
     * Four parallel one-pixel lines in darkening colours, stacked downward for a horizontal line
     * and to the right otherwise.
     */
    public static void drawLineBand(Graphics g, int x1, int y1, int x2, int y2) {
        if (y1 == y2) {
            g.setColor(16767126);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(14456385);
            g.drawLine(x1, y1 + 1, x2, y2 + 1);
            g.setColor(8799744);
            g.drawLine(x1, y1 + 2, x2, y2 + 2);
            g.setColor(3550757);
            g.drawLine(x1, y1 + 3, x2, y2 + 3);
        } else {
            g.setColor(16767126);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(14456385);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            g.setColor(8799744);
            g.drawLine(x1 + 2, y1, x2 + 2, y2);
            g.setColor(3550757);
            g.drawLine(x1 + 3, y1, x2 + 3, y2);
        }
    }

    /**
     * Chooses a drop by the enemy type's offset from 3; case 0 and one branch of case 1 depend on
     * Unit.winCounts, and several cases pick one of the three item families at random. The result,
     * or -1, is also stored in enemies[0].dropItemId.
     */
    private int rollItem(int index) {
        int rand = 0;
        int itemId = -1;
        // Battles from the shown code give typeId 3 or more, so this starts at 0. winCounts is
        // read after endBattle has already counted this victory.
        switch (index - 3) {
            case 0:
                if (Unit.winCounts[index] >= 99) {
                    itemId = 15;
                }
                break;
            case 1:
                if (Unit.winCounts[index] >= 50) {
                    itemId = this.rollA(15, 15);
                    if (itemId == 15) {
                        itemId = 0;
                    }
                } else {
                    rand = GameScreen.randomRange(0, 2);
                    if (rand == 0) {
                        itemId = this.rollA(1, 2);
                    } else if (rand == 1) {
                        itemId = this.rollB(1, 1);
                    } else {
                        itemId = this.rollC(1, 1);
                    }
                }
                break;
            case 2:
                rand = GameScreen.randomRange(0, 2);
                if (rand == 0) {
                    itemId = this.rollA(3, 4);
                } else if (rand == 1) {
                    itemId = this.rollB(2, 2);
                } else {
                    itemId = this.rollC(2, 2);
                }
                break;
            case 4:
                rand = GameScreen.randomRange(0, 2);
                if (rand == 0) {
                    itemId = this.rollA(5, 6);
                } else if (rand == 1) {
                    itemId = this.rollB(3, 3);
                } else {
                    itemId = this.rollC(3, 3);
                }
                break;
            case 8:
                rand = GameScreen.randomRange(0, 2);
                if (rand == 0) {
                    itemId = this.rollA(9, 10);
                } else if (rand == 1) {
                    itemId = this.rollB(4, 4);
                } else {
                    itemId = this.rollC(4, 4);
                }
                break;
            case 9:
                rand = GameScreen.randomRange(0, 2);
                if (rand == 0) {
                    itemId = this.rollA(12, 12);
                } else if (rand == 1) {
                    itemId = this.rollB(5, 5);
                } else {
                    itemId = this.rollC(5, 5);
                }
                break;
            case 5:
                itemId = this.rollA(8, 8);
                break;
            case 6:
                itemId = this.rollA(8, 8);
                break;
            case 3:
                itemId = this.rollA(7, 7);
                break;
            case 7:
                itemId = this.rollA(11, 11);
                break;
            case 10:
                itemId = this.rollA(13, 13);
                break;
            case 11:
                itemId = this.rollA(14, 14);
                break;
            case 12:
                itemId = this.rollB(6, 6);
                break;
            case 13:
                itemId = this.rollB(7, 7);
        }
        // An item already owned is not dropped again, and -1 makes endBattle add nothing.
        if (this.isItemOwned(itemId) || itemId < 0 || itemId >= 90) {
            this.enemies[0].dropItemId = -1;
            return -1;
        }
        this.enemies[0].dropItemId = itemId;
        System.out.println("di" + itemId);
        return itemId;
    }

    private boolean isItemOwned(int itemId) {
        if (itemId < 0) {
            return false;
        } else if (itemId >= 90) {
            return false;
        } else {
            System.out.println("gd_Equipnum[id]" + this.itemCounts[itemId]);
            return this.itemCounts[itemId] != 0;
        }
    }

    /**
     * The member is random among heroes 0 to 1 when the mask is 3 or 0 to 2 when it is 7,
     * otherwise hero 0; the roll is offset by 16 per member, e.g. a roll of 5 for member 2 gives
     * 37.
     */
    private int rollA(int min, int count) {
        int roll = 0;
        int member;
        if (this.partyMask == 7) {
            member = GameScreen.randomRange(0, 2);
        } else if (this.partyMask == 3) {
            member = GameScreen.randomRange(0, 1);
        } else {
            member = 0;
        }

        roll = GameScreen.randomRange(min, count);
        return roll + member * 16;
    }

    /**
     * Same member choice with ids from 48 and 8 per member, e.g. a roll of 2 for member 1 gives
     * 58.
     */
    private int rollB(int min, int count) {
        int roll = 0;
        int member;
        if (this.partyMask == 7) {
            member = GameScreen.randomRange(0, 2);
        } else if (this.partyMask == 3) {
            member = GameScreen.randomRange(0, 1);
        } else {
            member = 0;
        }

        roll = GameScreen.randomRange(min, count);
        return roll + member * 8 + 48;
    }

    /**
     * Same member choice with ids from 72 and 6 per member, e.g. a roll of 3 for member 2 gives
     * 87.
     */
    private int rollC(int min, int count) {
        int roll = 0;
        int member;
        if (this.partyMask == 7) {
            member = GameScreen.randomRange(0, 2);
        } else if (this.partyMask == 3) {
            member = GameScreen.randomRange(0, 1);
        } else {
            member = 0;
        }

        roll = GameScreen.randomRange(min, count);
        return roll + member * 6 + 72;
    }

    /**
     * Needs a living party member and at least one herb. Heals getStat(2) percent of maxHp,
     * capped, e.g. maxHp 80 at 25 percent takes hp 50 to 70 and hp 70 to 80, so recoveredHp is 20
     * or 10. The hero's turn gauge restarts at 0.
     */
    private void useHerb(int heroIdx) {
        if ((this.partyMask & 1 << heroIdx) == 0 || this.heroes[heroIdx].hp <= 0) {
            return;
        }
        if (this.herbCount <= 0) {
            return;
        }
        this.itemSlot = heroIdx;
        --this.herbCount;
        this.heroes[heroIdx].hitRate = 0;
        this.setState(22);
        this.screen.confirmSound.playOnce();
        this.heroes[heroIdx].stateFlag = 3;

        int healPercent = this.heroes[heroIdx].getStat(2);
        int newHp = this.heroes[heroIdx].hp;
        newHp += this.heroes[heroIdx].maxHp * healPercent / 100;
        if (newHp > this.heroes[heroIdx].maxHp) newHp = this.heroes[heroIdx].maxHp;
        this.recoveredHp = newHp - this.heroes[heroIdx].hp;
        this.heroes[heroIdx].hp = newHp;
    }

    /**
     * Places the combo badges beside the hero's attack position. A comboCount of 2 shows a
     * blinking badge picked by parity; the hit strip shifts by z = count*(count+1)*2, i.e. 0, 4,
     * 12, then 24 from 3 on. The strip cell is chosen by hitCount*11 of image 151.
     */
    private void drawHeroIndicators(Graphics g) {
        int layerOffset = (this.slot >> 1) * -38 + 122;
        int indexOffset = 458757 >> this.currentHero * 8 & 255;
        int heroX = layerOffset + indexOffset + 15;
        int heroY = (this.slot >> 1) * 20 + 130 - 10;
        int z = 0;
        int badgeY = heroY - 13;
        int piYPos;
        int piXPos;
        if (this.comboCount >= 3) {
            piYPos = 24;
        } else {
            if (this.comboCount > 1) {
                this.screen.itemIcons.selectImage(152 + (this.comboCount & 1));
                g.drawImage(this.screen.itemIcons.currentImage, heroX + 37, badgeY - 10, 3);
            }

            piYPos = this.comboCount * (this.comboCount + 1) * 2;
        }

        z = piYPos;
        piYPos = badgeY;
        piXPos = heroX;
        if (this.hitCount >= 8) {
            this.hitCount = 8;
        }

        this.screen.itemIcons.selectImage(151);
        GameScreen.drawClippedImage(g, this.screen.itemIcons.currentImage, piXPos + 14 - 24 + z, piYPos - 12 - z / 3, this.hitCount * 11, 0, 11, 15);
        this.screen.itemIcons.selectImage(150);
        g.drawImage(this.screen.itemIcons.currentImage, heroX + 27, badgeY - 20, 20);
    }

    /**
     * Party heroes get pose 2 when alive or 0 when not, and all turn gauges restart; each enemy in
     * the mask is initialised from the type and hero 0's level and shifted by the seed.
     */
    public final void startBattle(int mapData, int battleSeed, int enemyTier) {
        SoundTrack.stopAll();
        this.battleSprites.clearCache();
        this.screen.itemIcons.clearCache();
        this.comboStage = 0;
        for (int i = 0; i < 3; ++i) {
            if ((this.partyMask & 1 << i) != 0) {
                this.heroes[i].stateFlag = this.heroes[i].hp > 0 ? (byte) 2 : (byte) 0;
                this.heroes[i].hitRate = 0;
            }
        }

        int totalExp = 0;
        // enemyTier selects a six-bit group of the packed constant, and each set bit enables
        // enemies[i]; tier 1 takes the lowest six bits, tier 2 the next six.
        this.activeMask = (int) (68643297416L >> 6 * (enemyTier - 1) & 63L);
        this.enemies[0].dropItemId = -1;

        for (int i = 0; i < 6; ++i) {
            if ((this.activeMask & 1 << i) != 0) {
                int heroLevel = this.heroes[0].level;
                // Every enemy of the group gets the same type, |mapData| + 2, which also stays on
                // enemies[0] for backgrounds, drops and win counts.
                int spriteId = Math.abs(mapData) + 2;
                this.enemies[0].typeId = (byte) spriteId;
                this.enemies[i].init(spriteId, heroLevel, false);
                // Seed s adds s-1 to strength and vitality and 5*(s-1) to HP, e.g. seed 4 adds 3,
                // 3 and 15, while the training seed 0 subtracts 1, 1 and 5.
                this.enemies[i].strength += battleSeed - 1;
                this.enemies[i].vitality += battleSeed - 1;
                this.enemies[i].hp += (battleSeed - 1) * 5;
                this.enemies[i].stateFlag = 1;
                this.enemies[i].hitRate = 0;
                totalExp += this.enemies[i].experience;
            }
        }

        // An empty group gives no experience, and the method returns without entering the
        // transition state.
        if (totalExp == 0) {
            return;
        }
        this.enemies[0].experience = totalExp;
        this.stepCount = 0;
        this.screen.pulseEffect.start();
        this.setState(23);
    }

    private void drawBattle(Graphics g) {
        int index = 0;

        this.screen.fillScreen(g, 0);
        if ((this.flashTimer & 1) == 1) {
            this.screen.fillScreen(g, this.flashImage);
        } else {
            // The background follows the enemy type: 3 and 6 use image 2, 9, 10, 15 and 16 image
            // 3, 11 to 14 image 4, and all others image 1.
            if (this.enemies[0].typeId != 3 && this.enemies[0].typeId != 6) {
                if (this.enemies[0].typeId == 9 || this.enemies[0].typeId == 10 || this.enemies[0].typeId == 15 || this.enemies[0].typeId == 16) {
                    this.screen.titleImage.selectImage(3);
                } else if (this.enemies[0].typeId == 11 || this.enemies[0].typeId == 12 || this.enemies[0].typeId == 13 || this.enemies[0].typeId == 14) {
                    this.screen.titleImage.selectImage(4);
                } else {
                    this.screen.titleImage.selectImage(1);
                }
            } else {
                this.screen.titleImage.selectImage(2);
            }

            g.drawImage(this.screen.titleImage.currentImage, 120, 0, 17);
        }

        if (this.flashTimer > 0) --this.flashTimer;
        this.screen.itemIcons.selectImage(107 + this.comboStage * 3 + this.stepCount % 3);
        g.drawImage(this.screen.itemIcons.currentImage, 225, 261, 40);
        if (this.comboStage == 2) {
            this.screen.itemIcons.selectImage(161 + this.stepCount % 2);
            g.drawImage(this.screen.itemIcons.currentImage, 218, 258 + this.stepCount % 2, 40);
        }
        this.screen.iconSheet.selectImage(9);
        g.drawImage(this.screen.iconSheet.currentImage, 7, 259, 20);
        this.screen.itemIcons.selectImage(166);
        g.drawImage(this.screen.itemIcons.currentImage, 16, 255, 20);

        int targetIdx;
        int hp;
        for (targetIdx = 0; targetIdx < 3; ++targetIdx) {
            if ((this.partyMask & 1 << targetIdx) == 0) {
                this.screen.itemIcons.selectImage(167);
                g.drawImage(this.screen.itemIcons.currentImage, 21 + 70 * targetIdx + 8, 278, 3);
                g.setColor(0);
                g.fillRect(7 + 70 * targetIdx + 45, 278, 22, 3);
            } else {
                g.setClip(21 + 70 * targetIdx, 270, 17, 17);
                this.battleSprites.selectImage(targetIdx * 16 + 71);
                g.drawImage(this.battleSprites.currentImage, 29 + 70 * targetIdx, 270, 17);
                g.setClip(0, 0, 240, 320);
                // The HP bar is 22 pixels and black hides the lost part, e.g. hero 1 with 30 of 60
                // HP gives 11, so black covers x 133 to 143.
                hp = 22 * this.heroes[targetIdx].hp / this.heroes[targetIdx].maxHp;
                g.setColor(0);
                g.fillRect(7 + 70 * targetIdx + 45 + hp, 278, 22 - hp, 3);
            }
        }

        g.setClip(0, 0, 240, 320);
        // Enemies are drawn by walking the bits of activeMask, so index follows the bit position.
        targetIdx = this.activeMask;

        while (targetIdx > 0) {
            if ((targetIdx & 1) == 1) {
                this.drawUnit(g, index);
            }

            ++index;
            targetIdx >>= 1;
        }

        for (hp = 0; hp < 3; ++hp) {
            this.drawParty(g, hp);
        }

        this.drawBattleEffects(g);
    }

    /**
     * Reads screen.lastKey during paint instead of keyPressed. Option 0 starts a practice battle
     * with seed 0 and tier 1; options 1 to 3 open texts 133 to 135.
     */
    private void drawScene(Graphics g) {
        this.screen.drawPanel(g, 0, 105, 240, 110);

        for (int i = 0; i < 4; ++i) {
            System.out.println("i" + i);
            g.setColor(10910801);
            g.drawSubstring(this.storyText, i * 5, 5, 120, 120 + i * 18 + 4, 17);
            g.setColor(16775065);
            g.drawSubstring(this.storyText, i * 5, 5, 120, 119 + i * 18 + 3, 17);
        }

        this.screen.itemIcons.selectImage(154);
        g.drawImage(this.screen.itemIcons.currentImage, 10, 120 + this.cursor * 18 + 4 + 9, 6);
        switch (this.screen.lastKey) {
            case -7:
                this.setState(50);
                this.nextEntry();
                return;
            case -6:
            case -5:
            case 53:
                if (this.cursor == 0) {
                    this.startBattle(1, 0, 1);
                    return;
                }

                startText(133 + this.cursor - 1);
                return;
            case -4:
            case 56:
                this.cursor = GameScreen.wrapIncrement(this.cursor, 4, false);
                return;
            case -1:
            case 50:
                this.cursor = GameScreen.wrapDecrement(this.cursor, 4, false);
                return;
            default:
        }
    }

    /**
     * Draws the overlay of the current battle state; states 8 and 11 also advance frameTick and
     * phase here, so those effects step with painting.
     */
    private void drawBattleEffects(Graphics g) {
        int index;
        int lx;
        int ly;
        int targetIdx;
        int mainSprite;
        int indicatorHeight;
        int piXPos;
        switch (this.state) {
            case 2:
                // Enemy column c = slot >> 1 sits at x 122 - 38c and y 130 + 20c, e.g. slot 5 at x
                // 46 and y 170, and this arrow sits 10 right and 25 higher.
                lx = -38 * (this.slot >> 1) + 122 + 10;
                ly = 20 * (this.slot >> 1) + 130 - 25;

                if (this.flashOn) {
                    targetIdx = 0;
                    if ((this.frameCounter & 7) > 4) {
                        targetIdx = 1;
                    }

                    this.screen.itemIcons.selectImage(149);
                    GameScreen.drawClippedImage(g, this.screen.itemIcons.currentImage, lx + 10, ly - 10 + 2 * targetIdx, targetIdx * this.screen.itemIcons.currentImage.getWidth() >> 1, 0, this.screen.itemIcons.currentImage.getWidth() >> 1, this.screen.itemIcons.currentImage.getHeight());
                    this.hintText = "按5键攻击";
                    this.drawHint(g, 1);
                }

                ly += this.frameCounter & 3;
                this.screen.itemIcons.selectImage(164);
                g.drawImage(this.screen.itemIcons.currentImage, lx, ly, 33);
                return;
            case 8:
                ++this.frameTick;
                // The gauge sits right of the hero's attack position; the orb's top is 24 pixels
                // above the gauge base plus gaugePos, so it rises as gaugePos falls from 12 to 0.
                targetIdx = 458757 >> this.currentHero * 8 & 255;
                mainSprite = -38 * (this.slot >> 1) + 122 + targetIdx + 36 + 5 + 10;
                indicatorHeight = 20 * (this.slot >> 1) + 130 + 10;
                this.screen.itemIcons.selectImage(142);
                g.drawImage(this.screen.itemIcons.currentImage, mainSprite, indicatorHeight, 36);
                this.screen.itemIcons.selectImage(141);
                g.drawImage(this.screen.itemIcons.currentImage, mainSprite, indicatorHeight + 5 + this.gaugePos - 29, 20);
                this.drawHeroIndicators(g);
                piXPos = 0;
                if ((this.frameCounter & 7) > 4) {
                    piXPos = 1;
                }

                this.screen.itemIcons.selectImage(149);
                GameScreen.drawClippedImage(g, this.screen.itemIcons.currentImage, mainSprite + 10, indicatorHeight - 30 + 2 * piXPos, piXPos * this.screen.itemIcons.currentImage.getWidth() >> 1, 0, this.screen.itemIcons.currentImage.getWidth() >> 1, this.screen.itemIcons.currentImage.getHeight());
                this.hintText = "连击珠走到连击槽中间时按5键连击";
                this.drawHint(g, 2);
                // The gauge outline shows one colour on one frame and white on two of every four.
                if ((this.frameTick & 3) == 1) {
                    g.setColor(342448);
                    g.drawRect(16, 255, 111, 4);
                }

                if ((this.frameTick & 3) > 1) {
                    g.setColor(16777215);
                    g.drawRect(16, 255, 110, 4);
                }

                return;
            case 9:
                index = -38 * (this.slot >> 1) + 122 + 12;
                // The number rises one pixel per frame above the target; positive damage is green
                // and other values red, and zero draws a fixed 17x6 strip of image 159 instead of
                // digits.
                lx = 20 * (this.slot >> 1) + 130 - 20 - this.frameCounter;
                if (this.enemies[this.slot].lastDamage == 0) {
                    this.drawCursor(g, index, lx);
                } else {
                    this.drawNumber(g, Math.abs(this.enemies[this.slot].lastDamage), index, lx, this.enemies[this.slot].lastDamage > 0 ? 65280 : 16711680);
                }

                return;
            case 10:
            case 17:
            case 21:
            default:
                return;
            case 11:
                targetIdx = this.level.getCellFlags(this.currentHero, this.attackIndex, this.attackFrame);
                if (targetIdx >= 0) {
                    mainSprite = -38 * (this.slot >> 1) + 122 + (458757 >> this.currentHero * 8 & 255) + 36 + 10;
                    indicatorHeight = 20 * (this.slot >> 1) + 130 + 10;
                    int effectX = mainSprite + this.level.getCellRefA(this.currentHero, this.attackIndex, this.attackFrame);
                    int effectY = indicatorHeight + this.level.getCellRefB(this.currentHero, this.attackIndex, this.attackFrame);
                    this.battleSprites.selectImage(28 + targetIdx);
                    g.drawImage(this.battleSprites.currentImage, effectX, effectY, 20);
                }

                mainSprite = -38 * (this.slot >> 1) + 122 + 12;
                indicatorHeight = 20 * (this.slot >> 1) + 130 - 20 - this.frameCounter;
                if (this.enemies[this.slot].lastDamage == 0) {
                    this.drawCursor(g, mainSprite, indicatorHeight);
                } else {
                    this.drawNumber(g, Math.abs(this.enemies[this.slot].lastDamage), mainSprite, indicatorHeight, this.enemies[this.slot].lastDamage > 0 ? 65280 : 16711680);
                }

                this.drawHeroIndicators(g);
                if (this.phase < 3) {
                    piXPos = -38 * (this.slot >> 1) + 122 + (458757 >> this.currentHero * 8 & 255) + 36 + 5 + 10;
                    int orbY = 20 * (this.slot >> 1) + 130 + 10;
                    this.screen.itemIcons.selectImage(142);
                    g.drawImage(this.screen.itemIcons.currentImage, piXPos, orbY, 36);
                    this.screen.itemIcons.selectImage(141);
                    g.drawImage(this.screen.itemIcons.currentImage, piXPos, orbY + 5 + this.gaugePos - 29, 20);

                    for (int i = 0; i < 4; ++i) {
                        // Four copies converge on the orb: the spread is 48, 40 and 24 for phases
                        // 0, 1 and 2.
                        int spread = 48 - this.phase * (this.phase + 1) * 4;
                        g.drawImage(this.screen.itemIcons.currentImage, piXPos - spread, orbY + 5 + this.gaugePos - 29 - spread, 20);
                        g.drawImage(this.screen.itemIcons.currentImage, piXPos - spread, orbY + 5 + this.gaugePos - 29 + spread, 20);
                        g.drawImage(this.screen.itemIcons.currentImage, piXPos + spread, orbY + 5 + this.gaugePos - 29 - spread, 20);
                        g.drawImage(this.screen.itemIcons.currentImage, piXPos + spread, orbY + 5 + this.gaugePos - 29 + spread, 20);
                    }
                }

                ++this.phase;
                return;
            case 12:
                index = -38 * (this.slot >> 1) + 122 + (458757 >> this.currentHero * 8 & 255) + 36 + 5 + 10;
                lx = 20 * (this.slot >> 1) + 130 + 10;
                this.screen.itemIcons.selectImage(142);
                g.drawImage(this.screen.itemIcons.currentImage, index, lx, 36);
                this.screen.itemIcons.selectImage(141);
                g.drawImage(this.screen.itemIcons.currentImage, index, lx + 5 + this.gaugePos - 29, 20);

                for (targetIdx = 0; targetIdx < 4; ++targetIdx) {
                    // Here the spread is 24 - 2*t*(t+1): 24, 20, 12, 0 for frameTick 0 to 3, then
                    // negative.
                    mainSprite = 24 - this.frameTick * (this.frameTick + 1) * 2;
                    g.drawImage(this.screen.itemIcons.currentImage, index - mainSprite, lx + 5 + this.gaugePos - 29 - mainSprite, 20);
                    g.drawImage(this.screen.itemIcons.currentImage, index - mainSprite, lx + 5 + this.gaugePos - 29 + mainSprite, 20);
                    g.drawImage(this.screen.itemIcons.currentImage, index + mainSprite, lx + 5 + this.gaugePos - 29 - mainSprite, 20);
                    g.drawImage(this.screen.itemIcons.currentImage, index + mainSprite, lx + 5 + this.gaugePos - 29 + mainSprite, 20);
                }

                this.drawHeroIndicators(g);
                if ((this.frameTick & 3) == 1) {
                    g.setColor(342448);
                    g.drawRect(16, 255, 111, 4);
                }

                if ((this.frameTick & 3) > 1) {
                    g.setColor(16777215);
                    g.drawRect(16, 255, 110, 4);
                }

                return;
            case 19:
                // Hero i stands near x 189 - 34i and y 172 + 20i, so the number starts 12 left of
                // and 20 above that point.
                index = 189 - this.slot * 34 - 12;
                lx = 172 + this.slot * 20 - 20 - this.frameCounter;
                if (this.heroes[this.slot].lastDamage == 0) {
                    this.drawCursor(g, index, lx);
                    return;
                }

                this.drawNumber(g, Math.abs(this.heroes[this.slot].lastDamage), index, lx, this.heroes[this.slot].lastDamage > 0 ? 65280 : 16711680);
                return;
            case 20:
                this.hintText = "按人物编号键加血";

                for (int i = 0; i < 3; ++i) {
                    // The heal hint appears after two frames while any party member is below full
                    // HP.
                    if ((this.partyMask & 1 << i) != 0 && this.heroes[i].hp < this.heroes[i].maxHp) {
                        if (this.frameCounter > 2) {
                            this.drawHint(g, 1);
                        }
                        break;
                    }
                }
                return;
            case 22:
                this.hintText = "草药数量 " + this.herbCount;
                this.drawHint(g, 1);
                // A green ring grows 4 pixels per frame; for eight frames two red crosses, one
                // jittered, rise over the hero, then the recovered HP rises with a shadow.
                index = 189 - this.itemSlot * 34 - 8;
                lx = 172 + this.itemSlot * 20 - 10;
                drawRing(g, index + 8, lx, this.frameTick << 2, 65280);
                if (this.frameTick < 8) {
                    ly = lx - this.frameTick * 4;
                    drawCross(index, ly, g);
                    drawCross(index + GameScreen.randomRange(0, 3), ly + GameScreen.randomRange(0, 3), g);
                    return;
                }

                ly = lx - (this.frameTick - 8) * 4;
                g.setColor(0);
                g.drawString("" + this.recoveredHp, index + 1, ly + 1, 20);
                g.setColor(65280);
                g.drawString("" + this.recoveredHp, index, ly, 20);
        }
    }

    /**
     * Draws the 17x6 piece starting 40 pixels into image 159, 8 pixels left of the given centre.
     */
    private void drawCursor(Graphics g, int cx, int cy) {
        int drawX = cx - 8;
        this.screen.itemIcons.selectImage(159);
        GameScreen.drawClippedImage(g, this.screen.itemIcons.currentImage, drawX, cy, 40, 0, 17, 6);
    }

    /**
     * Digits sit 4 pixels apart on a coloured box, each cut 5 pixels wide at digit*4 from image
     * 159; e.g. 123 gives a 13-pixel box starting 6 left of centre.
     */
    private void drawNumber(Graphics g, int number, int centerX, int y, int color) {
        String s = number + "";
        int numW = s.length();
        int totalWidth = numW * 4 + 1;
        int startX = centerX - (totalWidth >> 1);
        g.setColor(color);
        g.fillRect(startX, y, totalWidth, 6);

        for (int k = 0; k < numW; ++k) {
            this.screen.itemIcons.selectImage(159);
            GameScreen.drawClippedImage(g, this.screen.itemIcons.currentImage, startX, y, (s.charAt(k) - '0') * 4, 0, 5, 6);
            startX += 4;
        }
    }

    /**
     * Digits take 3 pixels plus a 1-pixel gap, and '%', '/' and '>' have their own cells; colorRow
     * picks a 6-pixel row. E.g. "12%" advances 4, 4, 5 after starting 6 left of centre.
     */
    public final void drawBitmapText(Graphics g, String text, int centerX, int y, int colorRow) {
        int textLen = text.length();
        int xPos = centerX - (textLen * 4 + 1 >> 1);
        this.screen.iconSheet.selectImage(8);

        for (int i = 0; i < textLen; ++i) {
            switch (text.charAt(i)) {
                case '%':
                    GameScreen.drawClippedImage(g, this.screen.iconSheet.currentImage, xPos, y, 38, colorRow * 6, 5, 6);
                    xPos += 5;
                    break;
                case '/':
                    GameScreen.drawClippedImage(g, this.screen.iconSheet.currentImage, xPos, y, 30, colorRow * 6, 3, 6);
                    xPos += 3;
                    break;
                case '>':
                    GameScreen.drawClippedImage(g, this.screen.iconSheet.currentImage, xPos, y, 33, colorRow * 6, 5, 6);
                    xPos += 5;
                    break;
                default:
                    GameScreen.drawClippedImage(g, this.screen.iconSheet.currentImage, xPos, y, (text.charAt(i) - '0') * 3, colorRow * 6, 3, 6);
                    xPos += 4;
            }
        }
    }

    /**
     * The turn-gauge icon moves from x 8 by hitRate, e.g. hitRate 45 with intellect 10 gives 16 +
     * 56 - 8 = 64. The image is (typeId - 3)*2 plus the low four bits of stateFlag; the higher
     * bits choose the motion below.
     */
    private void drawUnit(Graphics g, int idx) {
        int index = 0;
        int gaugeX = 16 + 112 * this.enemies[idx].hitRate / (100 - this.enemies[idx].intellect) - 8;
        this.screen.itemIcons.selectImage(124 + this.enemies[idx].typeId);
        g.drawImage(this.screen.itemIcons.currentImage, gaugeX, 236, 20);
        this.battleSprites.selectImage((this.enemies[idx].typeId - 3) * 2 + (this.enemies[idx].stateFlag & 15) + 0);
        int x = 0;
        int y = 20 * (idx >> 1) + 130;
        switch (this.enemies[idx].stateFlag) {
            case 0:
                x = 189 - this.slot * 34 - 35;
                y = 172 + this.slot * 20;
                break;
            case 1:
                x = -38 * (idx >> 1) + 122;
                break;
            case 17: { // sprite split in two halves sliding apart
                int w = this.battleSprites.currentImage.getWidth();
                int h = this.battleSprites.currentImage.getHeight();
                y -= h;
                x = -38 * (idx >> 1) + 122;
                GameScreen.drawClippedImage(g, this.battleSprites.currentImage, x - (this.frameCounter << 2), y, 0, 0, w, h >> 1);
                GameScreen.drawClippedImage(g, this.battleSprites.currentImage, x + (this.frameCounter << 2), y + (h >> 1), 0, h >> 1, w, h >> 1);
                return;
            }
            case 33:
                x = -38 * (idx >> 1) + 122;
                index = this.frameCounter & 1;
                x -= 3 * index;
                break;
            case 49:
                x = -38 * (idx >> 1) + 122;
                y += (this.frameCounter & 1) * 2 - 1;
                break;
        }

        g.drawImage(this.battleSprites.currentImage, x, y, 36);
    }

    private void drawParty(Graphics g, int idx) {
        int index = 0;
        if ((this.partyMask & 1 << idx) == 0) {
            return;
        }
        int sampleY;
        int sample;
        int yPos;
        int xPos;
        // The combo pose takes its frame from the level's pose data for the current attack; other
        // poses use the low four bits of stateFlag.
        if ((this.heroes[idx].stateFlag & 15) == 4) {
            sample = this.level.getPoseFrame(this.currentHero, this.attackIndex, this.attackFrame);
            this.battleSprites.selectImage(sample + 46);
        } else {
            this.battleSprites.selectImage(this.heroes[idx].typeId * 16 + (this.heroes[idx].stateFlag & 15) + 76);
        }

        xPos = 0;
        yPos = 172 + idx * 20;
        if (idx == 1) {
            yPos -= 5;
        }

        switch (this.heroes[idx].stateFlag) {
            case 0:
                xPos = 189 - idx * 34 + 5;
                break;
            case 1:
                index = 122 - (this.slot >> 1) * 38;
                sampleY = 458757 >> idx * 8 & 255;
                index += sampleY;
                index += 36;
                yPos = 130 + (this.slot >> 1) * 20;
                xPos = index;
                break;
            case 2:
                xPos = 189 - idx * 34;
                // Each hero's idle x is shifted by one byte of a packed constant selected by
                // idx*8.
                xPos += 328458 >> idx * 8 & 255;
                this.screen.itemIcons.selectImage(156 + idx);
                sample = 1974045 >> idx * 8 & 255;
                g.drawImage(this.screen.itemIcons.currentImage, xPos, yPos - sample, 20);
                break;
            case 3:
                xPos = 189 - idx * 34;
                xPos += 328458 >> idx * 8 & 255;
                break;
            case 4:
                sample = 122 - (this.slot >> 1) * 38;
                sampleY = 458757 >> idx * 8 & 255;
                index = sample + sampleY + 36 + 10;
                sampleY = 130 + (this.slot >> 1) * 20 + 10;
                xPos = index;
                xPos += this.level.getPoseOffsetX(this.currentHero, this.attackIndex, this.attackFrame);
                yPos = sampleY;
                yPos += this.level.getPoseOffsetY(this.currentHero, this.attackIndex, this.attackFrame);
                break;
            case 17:
                xPos = 189 - idx * 34;
                xPos += 458757 >> idx * 8 & 255;
                break;
            case 18:
                xPos = 189 - idx * 34;
                xPos += 328458 >> idx * 8 & 255;
                xPos -= 3 * (this.frameCounter & 1);
                break;
            case 34:
                xPos = 189 - idx * 34;
                xPos += 328458 >> idx * 8 & 255;
                break;
            case 50:
                index = 122 - (this.slot >> 1) * 38;
                sample = 458757 >> idx * 8 & 255;
                index = index + sample + 36 + 10;
                sample = 130 + (this.slot >> 1) * 20 + 10;
                xPos = index;
                yPos = sample;
        }

        g.drawImage(this.battleSprites.currentImage, xPos, yPos, 40);
        // The hero's turn-gauge icon moves along 112 pixels as hitRate nears 100 minus
        // getSpeedBonus.
        xPos = 16 + 112 * this.heroes[idx].hitRate / (100 - this.heroes[idx].getSpeedBonus());
        this.screen.itemIcons.selectImage(124 + this.heroes[idx].typeId);
        g.drawImage(this.screen.itemIcons.currentImage, xPos - 8, 236, 20);
    }

    /**
     * Up and left keys try the slot two lower, then search downward from one below the start; down
     * and right try two higher, then search upward to 5. With no living slot found the cursor
     * stays, e.g. mask 0b101 from slot 2 moving up lands on 0.
     */
    private void moveCursor(int key) {
        int slot = this.slot;
        switch (key) {
            case -4:
            case -1:
            case 50:
            case 54:
                this.screen.moveSound.playOnce();
                if (this.slot > 1) {
                    this.slot -= 2;
                    if ((this.activeMask & 1 << this.slot) == 0) {
                        this.slot = slot - 1;

                        while ((this.activeMask & 1 << this.slot) == 0) {
                            if (this.slot <= 0) {
                                this.slot = slot;
                                return;
                            }
                            --this.slot;
                        }
                        return;
                    }
                }
                break;
            case -3:
            case -2:
            case 52:
            case 56:
                this.screen.moveSound.playOnce();
                if (this.slot < 4) {
                    this.slot += 2;
                    if ((this.activeMask & 1 << this.slot) == 0) {
                        this.slot = slot + 1;

                        while ((this.activeMask & 1 << this.slot) == 0) {
                            if (this.slot >= 5) {
                                this.slot = slot;
                                break;
                            }
                            ++this.slot;
                        }
                    }
                }
                break;
        }
    }

    /**
     * Victory splits experience, counts the win, rolls a drop and tallies the enemy slot before
     * nextState 36; defeat returns to the map with nextState 16.
     */
    private void endBattle(boolean victory) {
        if (victory) {
            this.screen.glowEffect.start();
            int partyCount = 0;

            for (int memberNum = 0; memberNum < 3; ++memberNum) {
                if (this.heroes[memberNum].hp > 0 && (this.partyMask & 1 << memberNum) != 0) {
                    ++partyCount;
                }
            }

            this.enemies[0].dropItemId = -1;
            if (partyCount > 0) {

                // experience shared by the living party members
                int exp = this.enemies[0].experience / partyCount;
                // Integer division, e.g. 100 experience for 3 members gives 33 each, and the share
                // replaces the total on enemies[0].
                this.enemies[0].experience = exp;

                for (int memberNum = 0; memberNum < 3; ++memberNum) {
                    // enemies[0] fields are overwritten with the results here: equipped holds each
                    // member's gainExp value, and 0 for others.
                    this.enemies[0].equipped[memberNum] = 0;
                    if (this.heroes[memberNum].hp > 0 && (this.partyMask & 1 << memberNum) != 0) {
                        this.enemies[0].equipped[memberNum] = (short) this.heroes[memberNum].gainExp(exp);
                        this.heroes[memberNum].recordUse();
                    }
                }

                // The win is counted before rollItem, whose thresholds read this count.
                Unit.winCounts[this.enemies[0].typeId]++;

                // item dropped by the enemy
                if (this.rollItem(this.enemies[0].typeId) >= 0) {
                    System.out.println("add item");
                    this.countItem(this.enemies[0].dropItemId);
                    System.out.println("add item over");
                }

                // intellect is reused to hold the tallied slot; it is set to 0 when the slot is 0
                // or already at 99.
                this.enemies[0].intellect = mapSlot(this.enemies[0].typeId);

                if (usedCounts[enemies[0].intellect] < 99 && enemies[0].intellect != 0) {
                    ++usedCounts[enemies[0].intellect];
                } else {
                    enemies[0].intellect = 0;
                }
            }

            // Restores the map scroll at its current tile before nextState 36 takes over.
            this.screen.hud.setScrollPosition(this.screen.hud.scrollTileX, this.screen.hud.scrollTileY);
            this.screen.nextState = 36;
            this.battleSprites.clearCache();
            this.screen.itemIcons.clearCache();
        } else {
            this.setState(50);
            this.screen.hud.setScrollPosition(this.screen.hud.scrollTileX, this.screen.hud.scrollTileY);
            this.screen.nextState = 16;
        }
    }

    /**
     * Defeat callers pass false and go to nextState 118; true goes to 1.
     */
    private void setNext(boolean resume) {
        this.screen.nextState = resume ? 1 : 118;
    }

    /**
     * Starts a new game: hero 0 alone in the party, 100 gold, 3 herbs, every hero at level 1 with
     * speed 4, and each hero owning and equipping one item of each family.
     */
    public final void reset() {
        this.partyMask = 1;
        this.gold = 100;
        this.herbCount = 3;

        int i;
        for (i = 0; i < 90; ++i) {
            this.itemCounts[i] = 0;
        }

        // starting equipment
        this.itemCounts[0] = 1;
        // Each hero owns three starting items, matching the equipped set below.
        this.itemCounts[48] = 1;
        this.itemCounts[16] = 1;
        this.itemCounts[32] = 1;
        this.itemCounts[64] = 1;
        this.itemCounts[56] = 1;
        this.itemCounts[72] = 1;
        this.itemCounts[78] = 1;
        this.itemCounts[84] = 1;
        for (i = 0; i < 16; ++i) {
            this.usedCounts[i] = 0;
        }

        // Slot 0 of the tally starts at 3.
        this.usedCounts[0] = 3;

        for (i = 0; i < 3; ++i) {
            this.heroes[i].init(i, 1, true);
            this.heroes[i].speed = 4;
        }

        // Marks hero 0 for drawing on the map, as drawHero draws only heroes whose dead field is
        // true.
        this.heroes[0].dead = true;

        this.heroes[0].equipped[0] = 0;
        this.heroes[0].equipped[1] = 48;
        this.heroes[0].equipped[2] = 72;
        this.heroes[1].equipped[0] = 16;
        this.heroes[1].equipped[1] = 56;
        this.heroes[1].equipped[2] = 78;
        this.heroes[2].equipped[0] = 32;
        this.heroes[2].equipped[1] = 64;
        this.heroes[2].equipped[2] = 84;
    }
}
