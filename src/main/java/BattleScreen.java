/*
 * Runs both the battle and the map-script layer on one mode number. setMode enters a mode and does
 * its one-time work, update advances it once per tick, paint draws it (and for some modes also
 * advances it), and onKeyPressed routes keys. Modes below 50 are battle states (target select,
 * attack, combo, enemy turn, ATB), and update ends the battle as soon as no enemy bit is left
 * while in one of them; modes 50 and above are map, dialog, message and loading states. Map
 * scripts are 4-byte commands run by executeCommand, and commands that need time switch to a mode
 * whose end calls nextScriptStep. Party, item and hero state live in public fields shared with the
 * rest of the game.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen {
	/**
	 * 53 is the MIDP key code of the 5 key; it confirms target select, the combo press and the
	 * menus alongside other codes.
	 */
	private static final int KEY_FIRE = 53;

	/**
	 * State number set only through setMode; update, paint, onKeyPressed and drawBattleOverlay all
	 * switch on it.
	 */
	public int mode;
	public GameScreen game;
	public MapState mapState;
	/**
	 * True from runScript until the command range runs out; modes that finish (messages, walks,
	 * waits, loading) check it to choose between nextScriptStep and returning to mode 50.
	 */
	public boolean scriptRunning = false;
	/**
	 * While set, each setMode(20) advances the script by one command, so a scripted battle can
	 * step through commands between turns.
	 */
	public boolean needsReturn = false;
	public boolean skipScriptStep = false;
	/**
	 * Zeroed by setMode and raised at least once per update; typewriter text reveals one character
	 * per two counts.
	 */
	public int frameCount;
	public int animStep;
	public int animPhase;
	/**
	 * Tile the camera moves toward in mode 80, set by op 8.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Scroll position before the latest camera step; mode 80 compares it with the new scroll to
	 * detect that the camera has stopped.
	 */
	public int lastScrollX;
	public int lastScrollY;

	/**
	 * Shared cursor of the place list (mode 75) and the training menu (mode 81); setMode zeroes
	 * it.
	 */
	private int cursorIndex;
	/**
	 * Chooses which confirm box mode 69 draws and how handleConfirmKey answers it; only 12 and 13
	 * are handled.
	 */
	public int subMode = 0;

	/**
	 * Index of the current text segment; each segment uses two bytes of segTable.
	 */
	private int textSeg;
	/**
	 * Character position in the current text where the shown page or caption starts.
	 */
	private int textOffset;
	/**
	 * Characters drawDialogText showed on the current page; a confirm key moves textOffset and
	 * segDone by this much.
	 */
	private int advance;
	/**
	 * Characters of the current segment already paged past; reaching the segment length moves to
	 * the next segment.
	 */
	private int segDone;
	/**
	 * Segment count of the text last read by readText.
	 */
	private int segCount;
	private byte[] segTable;

	private String dialogText = "";

	// characters that stay on the line they follow
	public static String punctuation = ",.?!\uff0c\u3002\uff1f\uff01\uff09)\u3001";

	/**
	 * Command range of the running script; scriptEnd is exclusive and scriptCur is the command
	 * being run.
	 */
	private int scriptStart;
	private int scriptEnd;
	private int scriptCur;
	/**
	 * Set by op 13 when its test passes and consumed by op 14, so one if can pair with one else.
	 */
	private boolean conditionMet = false;
	/**
	 * Frame limit for the wait in mode 73, set by ops 9, 11 and 48.
	 */
	private int waitFrames = 0;
	/**
	 * Direction of the scripted walk in mode 71: 0 left, 1 up, 2 down, 3 right; stepCount counts
	 * the remaining updates and stepHero is the unit moved.
	 */
	private int stepKind;
	private int stepCount;
	private int stepHero;
	/**
	 * Only op 45 sets these; comboMode is cleared by the first successful combo press.
	 */
	private boolean showAttackHint = false;
	private boolean comboMode = false;
	/**
	 * Text of modes 74, 76 and 79; set to null when those modes return to mode 50 without a
	 * script.
	 */
	private String messageText;
	public String bannerText;

	/**
	 * Bit i set means hero i is in the party; 7 is all three and 3 the first two, the cases
	 * randomOwner tells apart.
	 */
	public byte partyMask;
	/**
	 * Owned count per item index 0..89: herbs at owner*16 + n, armor at 48 + owner*8 + n,
	 * accessories at 72 + owner*6 + n, as randomHerb, randomArmor and randomAccessory build them.
	 */
	public byte[] equipCounts;
	public byte[] herbsSeen;
	/**
	 * Indexed by toSlot of an enemy kind; a win raises the entry up to 99, and resetGame seeds
	 * index 0 with 3.
	 */
	public short[] goodsCounts; // 16

	public Unit[] heroes; // slots 0..2
	public Unit[] enemies; // slots 0..5

	/**
	 * Not created by the constructor, so it must be assigned before any paint or battle start.
	 */
	public SpriteSheet spriteSheet;
	/**
	 * Bit i set means enemy slot i is alive; startBattle fills it from the formation and a kill
	 * clears that bit.
	 */
	private int enemyMask;
	/**
	 * Unit whose turn is running: an index into heroes in hero turns and into enemies in enemy
	 * turns (modes 10, 17, 19).
	 */
	private int activeHero;
	/**
	 * Enemy slot during hero attacks and hero slot during enemy attacks.
	 */
	private int selectedSlot; // target slot
	private int useHeroIndex;
	/**
	 * Updates since the last setMode; most timed steps compare against it.
	 */
	private int stateTicks;
	private int flashFrame;
	private int flashStep;
	public int gold;
	public int herbsLeft;
	/**
	 * Hit points the last herb actually restored after capping at maxHp; mode 22 shows it rising.
	 */
	private int healedAmount = 0;
	public int hitTicks = 0;
	/**
	 * Combo gauge 0..2; a normal hit that leaves the target alive at level 2 opens the combo in
	 * mode 8.
	 */
	public int comboLevel = 0;
	/**
	 * Counts down once per update in mode 8 from 12; presses are judged against a window around
	 * its middle, and 0 ends the combo.
	 */
	public int comboCounter = 0;
	/**
	 * Number of the combo hit being played; setMode(11) raises it and setMode(20) clears it.
	 */
	public int hitIndex = 0;
	public int impactFrame = 0;
	public int impactIndex = 0;
	/**
	 * Four labels of five characters each, drawn one per row by drawTrainingMenu.
	 */
	public String trainingText = "\u5f00\u59cb\u7ec3\u4e60\u3000\u5173\u4e8e\u8fde\u51fb\u3000\u5173\u4e8e\u719f\u7ec3\u5ea6\u5173\u4e8e\u6062\u590d\u7387";

	/**
	 * Creates 3 hero and 6 enemy units kept for the screen's lifetime; startBattle and resetGame
	 * re-init them instead of allocating.
	 */
	public BattleScreen(GameScreen game) {
		this.game = game;
		mapState = new MapState(this.game);
		heroes = new Unit[3];
		for (int i = 0; i < 3; i++) heroes[i] = new Unit(this);
		enemies = new Unit[6];
		for (int i = 0; i < 6; i++) enemies[i] = new Unit(this);
		equipCounts = new byte[90];
		herbsSeen = new byte[90];
		goodsCounts = new short[16];
	}

	/**
	 * Resets the per-mode counters frameCount, stateTicks, cursorIndex, animStep and animPhase
	 * before the entry work, so a caller that wants a nonzero cursor (op 40) must set it
	 * afterwards.
	 */
	public void setMode(int newMode) {
		mode = newMode;
		frameCount = 0;
		stateTicks = 0;
		cursorIndex = 0;
		animStep = 0;
		animPhase = 0;
		switch (mode) {
			case 2:
			{
				// select the first living enemy
				int bits = enemyMask;
				int slot = 0;
				// Scans bits low to high, bit 0 being slot 0. Example: mask 0b010100 skips slots 0
				// and 1 and picks slot 2. With an empty mask selectedSlot keeps its old value.
				while (bits > 0) {
					if ((bits & 1) == 1) {
						selectedSlot = slot;
						break;
					}
					bits >>= 1;
					slot++;
				}
				break;
			}
			case 7:
				break;
			case 9: // apply damage
				// Damage is dealt once on entry; update then waits 6 ticks while the popup rises
				// before checking the target's hp.
				game.effectSound.play();
				enemies[selectedSlot].receiveAttack(heroes[activeHero].getStat(0), 0, -1);
				break;
			case 10:
				break;
			case 11:
				// Each entry is the next combo hit, so hitIndex counts hits since mode 20 zeroed
				// it.
				hitIndex++;
				break;
			case 17:
				break;
			case 19:
				// Here activeHero is the attacking enemy's slot and selectedSlot the hero being
				// hit.
				game.effectSound.play();
				heroes[selectedSlot].receiveAttack(enemies[activeHero].strength, 0, selectedSlot);
				break;
			case 20: // ATB
				hitTicks = 0;
				game.iconSheet.clear();
				spriteSheet.clear();
				// The hero who just acted goes back to standing (state 2) unless dead; activeHero
				// can be an enemy slot up to 5, hence the bound.
				if (activeHero < 3 && heroes[activeHero].hp > 0) {
					heroes[activeHero].state = 2;
				}
				hitIndex = 0;
				impactFrame = 0;
				// skipScriptStep lets a single entry into ATB skip the script advance, so a join
				// command's own switch here does not also run the next command. Otherwise, while
				// needsReturn is set, every return to ATB runs one script command.
				if (skipScriptStep) {
					skipScriptStep = false;
				} else if (needsReturn) {
					nextScriptStep();
				}
				break;
			case 21:
				break;
			case 54: // dialog
			case 76:
			case 79:
				// Modes 54, 76 and 79 all page through their text from the first segment.
				textSeg = 0;
				textOffset = 0;
				advance = 0;
				segDone = 0;
				break;
			case 81:
				// The first visit to the training menu moves counter 0 from 0 to 1; later visits
				// leave it.
				if (mapState.counters[0] == 0) {
					mapState.counters[0]++;
				}
				break;
		}
	}

	/**
	 * Several modes also advance here (battle intro, loading, messages, revival, captions,
	 * training menu), so they run at paint rate; keyCode is read only by the revival screen.
	 */
	public void paint(Graphics g, int keyCode) {
		switch (mode) {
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
				drawBattleField(g);
				break;
			case 23:
			{
				// battle intro: two closing black wedges, then opening again
				g.setColor(0x000000);
				// Each wedge spans animStep*20 degrees from 45 and 225, so at animStep 9 both
				// reach 180 and together close the view; the 192-pixel box from -32 has radius 96,
				// past the screen corners about 91 pixels from the centre.
				if (animPhase == 0) {
					g.fillArc(-32, -32, 192, 192, 45, animStep * 20);
					g.fillArc(-32, -32, 192, 192, 225, animStep * 20);
				} else {
					drawBattleField(g);
					g.fillArc(-32, -32, 192, 192, 45, animStep * 20);
					g.fillArc(-32, -32, 192, 192, 225, animStep * 20);
				}
				if (animPhase == 0) {
					animStep++;
					if (animStep >= 9) {
						animPhase = 1;
					}
					break;
				}
				// Phase 1 draws the battle field under the wedges and shrinks them by one step per
				// paint; at 0 the ATB loop starts.
				animStep--;
				if (animStep == 0) {
					setMode(20);
				}
				break;
			}
			case 50:
			case 71:
			case 73:
			case 80:
				// Map modes share the map render and the menu label in the bottom-left panel.
				game.scene.render(g);
				GameScreen.drawPanel(g, 0, 107, 42, 21);
				g.setColor(0xfff799);
				g.drawString("\u83dc\u5355", 21, 124, 33);
				break;
			case 54:
				game.scene.render(g);
				drawDialogText(g);
				break;
			case 69:
				game.scene.render(g);
				drawConfirmBox(g);
				break;
			case 72:
			{
				// While loadIndex is below imageCount, each paint calls loadLevel and draws the
				// loading screen with its progress bar.
				if (game.scene.loadIndex < game.scene.imageCount) {
					game.fillScreen(g, 0);
					game.scene.loadLevel();
					game.borderSheet.selectFrame(1);
					g.drawImage(game.borderSheet.image, 64, 60, 17);
					game.borderSheet.selectFrame(0);
					g.drawImage(game.borderSheet.image, 64, 40, 17);
					g.setColor(0x000000);
					// n is the loaded share of a 90-pixel bar and the black rectangle hides the
					// rest. Example: 5 of 10 images gives n 45, covering x 64..108.
					int n = 90 * game.scene.loadIndex / game.scene.imageCount;
					g.fillRect(19 + n, 70, 90 - n, 7);
					game.iconSheet.selectFrame(24);
					// Clamping n keeps the moving icon's x at 85 or less near the bar's end.
					if (n >= 76) {
						n = 76;
					}
					g.drawImage(game.iconSheet.image, 19 + n - 10, 70, 20);
					g.setColor(0xfff799);
					g.drawString("\u573a\u666f\u8bfb\u53d6\u4e2d", 64, 110, 17);
				}
				// When loading is done, the leader is put back unless a script is placing units,
				// sprite caches are cleared, triggerAt runs with -1, and the script continues or
				// mode 50 is entered.
				if (game.scene.loadIndex == game.scene.imageCount) {
					if (!scriptRunning) {
						mapState.placeEntity(heroes[Unit.LEADER].posX, heroes[Unit.LEADER].posY, Unit.LEADER);
					}
					spriteSheet.clear();
					game.iconSheet.clear();
					game.game.mapState.triggerAt(-1);
					nextScriptStep();
				}
				break;
			}
			case 74:
				// A message stays for length*2+6 frames, 2 per typed character plus 6 to read.
				// Example: 10 characters last 26 frames.
				if (frameCount < messageText.length() * 2 + 6) {
					game.scene.render(g);
					drawMessageBox(g);
					break;
				} else if (scriptRunning) {
					nextScriptStep();
					break;
				}
				setMode(50);
				messageText = null;
				break;
			case 75:
			{
				game.drawWindow(g, 0, 0, 128, 128);
				int y = 14;
				g.setColor(0xfff799);
				// Only places whose flag is 1 are listed, packed 17 pixels apart, so the cursor
				// row is found by matching i rather than by row.
				for (int i = 0; i < 8; ++i) {
					if (mapState.flags[i] != 1) {
						continue;
					}
					g.drawSubstring(mapState.placeNames, i * 4, 4, 64, y, 17);
					if (i == cursorIndex) {
						game.iconSheet.selectFrame(10);
						g.drawImage(game.iconSheet.image, 20, y + 6, 6);
					}
					y += 17;
				}
				break;
			}
			case 76:
			{
				if (frameCount < messageText.length() * 2 + 6) {
					int n = frameCount >> 1;
					if (n >= messageText.length()) {
						n = messageText.length();
					}
					game.fillScreen(g, 0);
					g.setColor(0xfff799);
					// Shift binds looser than subtraction, so 128 - width >> 1 is (128 - width) >>
					// 1, the left edge that centres the text.
					g.drawSubstring(messageText, 0, n, 128 - GameCanvas.font.stringWidth(messageText) >> 1, 60, 20);
					break;
				}
				frameCount = 0;
				if (scriptRunning) {
					nextScriptStep();
					break;
				}
				setMode(50);
				messageText = null;
				break;
			}
			case 77:
			{
				game.scene.render(g);
				// n is the revival price in herbs: the sum of the levels of dead party members.
				// Example: dead heroes at levels 3 and 5 cost 8.
				int n = 0;
				for (int i = 0; i < 3; ++i) {
					if ((partyMask & 1 << i) != 0 && heroes[i].hp <= 0) {
						n += heroes[i].level;
					}
				}
				game.drawWindow(g, 0, 48, 128, 80);
				g.setColor(0xfff799);
				if (n > 0) {
					g.drawString("\u8d21\u732e" + n + "\u4e2a\u836f\u8349", 64, 62, 17);
					g.drawString("\u960e\u738b\u5c31\u4f1a\u5f00\u6069", 64, 75, 17);
					game.drawLabel(g, "\u4ece\u4e86", 0xfff799);
					game.drawRightLabel(g, "\u95ea\u4e86", 0xfff799);
					// Revival needs all n herbs at once; with fewer the key does nothing and the
					// screen stays.
					if (keyCode == -6 && herbsLeft >= n) {
						herbsLeft -= n;
						for (int i = 0; i < 3; ++i) {
							if ((partyMask & 1 << i) == 0 || heroes[i].hp > 0) {
								continue;
							}
							heroes[i].hp = heroes[i].maxHp;
						}
						nextScriptStep();
						game.nextState = 16;
					}
				} else {
					g.drawString("\u5982\u679c\u6709\u4eba\u6b7b\u4e86\uff0c", 64, 62, 17);
					g.drawString("\u53ef\u5728\u8fd9\u91cc\u590d\u6d3b\u3002", 64, 75, 17);
					game.drawLabel(g, "", 0xfff799);
					game.drawRightLabel(g, "\u79bb\u5f00", 0xfff799);
				}
				// This key leaves in both branches without reviving anyone.
				if (keyCode == -7) {
					nextScriptStep();
					game.nextState = 16;
					break;
				}
				break;
			}
			case 79:
			{
				game.scene.render(g);
				// A segment's first table byte is its length, so segment i runs from textOffset
				// for segTable[2i] characters.
				String segment = messageText.substring(textOffset, textOffset + segTable[textSeg << 1]);
				if (frameCount < segment.length() * 2 + 6) {
					int n = frameCount >> 1;
					if (n >= segTable[textSeg << 1]) {
						n = segTable[textSeg << 1];
					}
					// Two black copies at (+1,+1) and (-1,-1) outline the caption before the light
					// copy is drawn on top.
					g.setColor(0x000000);
					g.drawSubstring(segment, 0, n, (128 - GameCanvas.font.stringWidth(segment) >> 1) + 1, 106, 20);
					g.drawSubstring(segment, 0, n, (128 - GameCanvas.font.stringWidth(segment) >> 1) - 1, 104, 20);
					g.setColor(0xfff799);
					g.drawSubstring(segment, 0, n, 128 - GameCanvas.font.stringWidth(segment) >> 1, 105, 20);
					break;
				}
				frameCount = 0;
				// After the display time the offset moves past the whole segment; segDone then
				// equals the segment length, so the next segment starts, and after the last one
				// the script continues or the map returns.
				textOffset += segTable[textSeg << 1];
				segDone += segTable[textSeg << 1];
				if (segDone >= segTable[textSeg << 1]) {
					segDone = 0;
					if (++textSeg >= segCount) {
						if (scriptRunning) {
							nextScriptStep();
							break;
						} else {
							setMode(50);
							messageText = null;
						}
					}
				}
				break;
			}
			case 81:
				game.scene.render(g);
				drawTrainingMenu(g);
				break;
		}
	}

	public void onKeyPressed(int key) {
		switch (mode) {
			case 2:
				// The first three key events after entering target select only count animStep and
				// are otherwise ignored.
				if (++animStep < 4) {
					break;
				}
				switch (key) {
					case -6:
					case KEY_FIRE:
						// Confirming on a dead slot does nothing; otherwise the hero's ATB bar
						// restarts and the attack begins through mode 7.
						if ((enemyMask & 1 << selectedSlot) == 0) {
							break;
						}
						heroes[activeHero].progress = 0;
						setMode(7);
						break;
					default:
						moveCursor(key);
						break;
				}
				break;
			case 8: // combo
				if (key == KEY_FIRE) {
					// comboWindow widens the hit window both ways. Example: n 0 accepts
					// comboCounter 4..8 and n 1 accepts 3..9.
					int n = heroes[activeHero].comboWindow();
					if (comboCounter < 9 + n && comboCounter > 3 - n) {
						if (comboMode) {
							comboMode = false;
						}
						// A good press refills the counter to 12, cycles comboLevel 0, 1, 2, 0 and
						// plays the next hit in mode 11.
						comboCounter = 12; // reset
						if (comboLevel < 2) {
							comboLevel++;
						} else {
							comboLevel = 0;
						}
						setMode(11);
						heroes[activeHero].state = 4;
					} else {
						// A miss re-enters mode 8, which resets stateTicks and animStep but not
						// comboCounter, so the countdown goes on.
						heroes[activeHero].state = 50; // missed
						setMode(8);
					}
				}
				hitTicks++;
				// While comboMode is set, a key inside the window pushes the counter up by one and
				// takes back this key's hitTicks count.
				if (comboMode) {
					int n = heroes[activeHero].comboWindow();
					if (comboCounter < 9 + n && comboCounter > 3 - n) {
						comboCounter++;
						hitTicks--;
					}
				}
				break;
			case 20:
				// Key codes 49..51 are the MIDP 1..3 keys and map to hero slots 0..2. Example: key
				// 50 heals slot 1.
				if (key != 49 && key != 50 && key != 51) {
					break;
				}
				useHerb(key - 49);
				break;
			case 50:
				handleMapKey(key);
				break;
			case 53:
				if (key == -7) {
					game.nextState = 20;
				}
				break;
			case 54:
				handleDialogKey(key);
				break;
			case 69:
				handleConfirmKey(key);
				break;
			case 75:
				handleListKey(key);
				break;
		}
	}

	/**
	 * Only -6 and the corner keypad codes 49, 51, 55 and 57 act; each code moves the leader one
	 * step in one direction.
	 */
	private void handleMapKey(int key) {
		switch (key) {
			case -6:
				game.nextState = 20;
				break;
			case 49:
				mapState.moveLeft(Unit.LEADER);
				break;
			case 51:
				mapState.moveUp(Unit.LEADER);
				break;
			case 55:
				mapState.moveDown(Unit.LEADER);
				break;
			case 57:
				mapState.moveRight(Unit.LEADER);
				break;
		}
	}

	private void handleConfirmKey(int key) {
		// Subtype 12 saves the map flags before leaving to state 1; 13 resets game.mode before
		// state 41; -7 cancels both.
		switch (subMode) {
			case 12:
				if (key == -6 || key == KEY_FIRE || key == -5) {
					game.game.mapState.saveFlags();
					game.nextState = 1;
				}
				if (key == -7) {
					game.nextState = 20;
				}
				break;
			case 13:
				if (key == -6 || key == KEY_FIRE || key == -5) {
					game.mode = 0;
					game.nextState = 41;
				}
				if (key == -7) {
					game.nextState = 20;
					setMode(50);
				}
				break;
		}
	}

	public void update() {
		// Any battle mode with no enemy bit left ends as a win before the tick counters move.
		if (enemyMask == 0 && mode < 50) {
			finishBattle(true);
			return;
		}
		frameCount++;
		stateTicks++;
		switch (mode) {
			case 2:
				break;
			case 7:
				// The wind-up lasts 4 ticks before the hit lands on entering mode 9.
				if (stateTicks > 3) {
					heroes[activeHero].state = 1; // attack
					setMode(9);
				}
				break;
			case 8:
				if (++frameCount % 1 == 0) {
					comboCounter--;
				}
				if (comboCounter == 0) {
					setMode(20);
					hitTicks = 0;
				}
				break;
			case 9:
				// A dead target loses its bit: setting then subtracting clears it whatever its
				// previous value.
				if (stateTicks >= 6) {
					if (enemies[selectedSlot].hp <= 0) {
						enemyMask |= 1 << selectedSlot;
						enemyMask -= 1 << selectedSlot;
						setMode(20);
					} else {
						enemies[selectedSlot].state = 1;
						// With the gauge full, a surviving target opens a combo: comboLevel goes
						// back to 0 and mode 8 starts with a counter of 12; otherwise the gauge
						// rises by one.
						if (comboLevel == 2) {
							heroes[activeHero].state = 50;
							setMode(8);
							comboLevel = 0;
							comboCounter = 12;
						} else {
							setMode(20);
							comboLevel++;
						}
					}
				}
				break;
			case 10:
				// enemy picks a living hero in the party
				selectedSlot = GameScreen.randomInt(0, 2);
				do {
					selectedSlot++;
					selectedSlot %= 3;
				} while (heroes[selectedSlot].hp <= 0 || (partyMask & 1 << selectedSlot) == 0);
				enemies[activeHero].progress = 0;
				setMode(17);
				break;
			case 11:
			{
				// With n effect frames, impactIndex steps every 2 ticks and is clamped to n-1, and
				// damage lands once at tick (n-1)*2. Example: n 3 gives index 1 at ticks 2 and 3,
				// 2 from tick 4, damage at tick 4, and the end check after tick 8.
				int n = mapState.getImpactCount(activeHero, hitIndex);
				if (stateTicks < 2) {
					impactIndex = 0;
				}
				if (stateTicks >= 2 && stateTicks < 2 + n * 2) {
					impactIndex = stateTicks / 2;
					if (stateTicks == (n - 1) * 2) {
						impactFrame++;
						enemies[selectedSlot].receiveAttack(heroes[activeHero].getStat(0), hitIndex, -1);
						game.effectSound.play();
						hitTicks = 0;
					}
					if (impactIndex >= n) {
						impactIndex = n - 1;
					}
				}
				if (stateTicks > 2 + n * 2) {
					if (enemies[selectedSlot].hp <= 0) {
						enemyMask |= 1 << selectedSlot;
						enemyMask -= 1 << selectedSlot;
						setMode(20);
						break;
					}
					enemies[selectedSlot].state = 1;
					// After the effect: a kill returns to ATB; otherwise the combo ends when
					// hitIndex reaches comboLength, else mode 8 waits for the next press.
					if (hitIndex == heroes[activeHero].comboLength()) {
						setMode(20);
					} else {
						heroes[activeHero].state = 50;
						setMode(8);
					}
				}
				hitTicks++;
				break;
			}
			case 12:
				// animStep is checked before it rises, so the fifth update moves on to the hit in
				// mode 11.
				if (animStep > 3) {
					setMode(11);
					heroes[activeHero].state = 4;
				}
				animStep++;
				break;
			case 17:
				// The enemy winds up for 4 ticks, then state 0 draws it beside the target hero
				// while mode 19 deals damage.
				if (stateTicks > 3) {
					enemies[activeHero].state = 0;
					setMode(19);
				}
				break;
			case 19:
				if (stateTicks >= 6) {
					if (heroes[selectedSlot].hp > 0) {
						heroes[selectedSlot].state = 2;
					}
					enemies[activeHero].state = 1;
					setMode(20);
				}
				break;
			case 20: // ATB
			{
				// Each living party hero gains 2 a tick and acts at 100 - maxProgress. Example:
				// maxProgress 20 gives a threshold of 80, reached in 40 ticks. Heroes are checked
				// first and return, so a ready hero acts before any enemy that tick.
				int living = 0;
				for (int i = 0; i < 3; ++i) {
					if (heroes[i].hp > 0 && (partyMask & 1 << i) != 0) {
						living++;
						heroes[i].progress += 2;
						if (heroes[i].progress >= 100 - heroes[i].maxProgress()) {
							activeHero = i;
							heroes[i].progress = 100 - heroes[i].maxProgress();
							game.cursorSound.play();
							setMode(2);
							return;
						}
					}
				}
				if (living == 0) {
					// With no living party hero the defeat exit state is set through setExitCode.
					game.heroSound.play();
					setExitCode(false);
				}
				// Enemies fill the same way up to 100 - intellect; the first ready slot takes the
				// turn and mode 10 picks its target.
				for (int j = 0; j < 6; ++j) {
					if ((enemyMask & 1 << j) == 0) {
						continue;
					}
					enemies[j].progress += 2;
					if (enemies[j].progress >= 100 - enemies[j].intellect) {
						activeHero = j;
						enemies[j].progress = 100 - enemies[j].intellect;
						setMode(10);
						break;
					}
				}
				break;
			}
			case 21:
				break;
			case 22: // use herb
				// The herb animation runs 8 updates before the hero stands again and ends after
				// 16, when ATB resumes.
				if (++animStep > 8) {
					heroes[useHeroIndex].state = 2;
				}
				if (animStep > 16) {
					setMode(20);
				}
				break;
			case 50:
				centerMap();
				break;
			case 71:
				// One map step is taken per update while stepCount lasts; centerMap follows the
				// leader, not stepHero.
				if (stepCount > 0) {
					stepCount--;
				} else {
					nextScriptStep();
				}
				switch (stepKind) {
					case 0:
						mapState.moveLeft(stepHero);
						break;
					case 1:
						mapState.moveUp(stepHero);
						break;
					case 2:
						mapState.moveDown(stepHero);
						break;
					case 3:
						mapState.moveRight(stepHero);
						break;
				}
				centerMap();
				break;
			case 73:
				// frameCount rises twice per update here, once above and once in this test.
				// Example: waitFrames 10 ends on the sixth update, when frameCount reaches 12.
				if (++frameCount > waitFrames) {
					waitFrames = 0;
					heroes[Unit.LEADER].frame = 1;
					nextScriptStep();
				}
				break;
			case 80: // camera move
				// The camera steps toward the target until a step no longer changes the scroll,
				// then the script continues.
				lastScrollX = game.scene.scrollX;
				lastScrollY = game.scene.scrollY;
				centerCameraOn(targetX, targetY);
				if (lastScrollX == game.scene.scrollX && lastScrollY == game.scene.scrollY) {
					nextScriptStep();
				}
				break;
		}
	}

	public void drawHero(Graphics g, int heroIndex) {
		// Units on another level are hidden, except hero 0; inactive units are never drawn.
		if (heroes[heroIndex].mapId != TileMapRenderer.levelIndex && heroIndex != 0) {
			return;
		}
		if (!heroes[heroIndex].active) {
			return;
		}
		int x = mapState.toScreenX(heroes[heroIndex].posX, heroes[heroIndex].posY);
		int y = MapState.toScreenY(heroes[heroIndex].posX, heroes[heroIndex].posY);
		int screenX = game.scene.toScreenX(x);
		int screenY = game.scene.toScreenY(y);
		int frame = heroes[heroIndex].frame;
		int direction = heroes[heroIndex].direction;
		// Frames 0 and 2 share cell 0 and frame 3 uses cell 2, so a walk cycle swings between
		// cells 0, 1 and 2. Example: hero 1 facing direction 2 with frame 1 uses cell 55+6+1+16 =
		// 78.
		switch (frame) {
			case 0:
			case 2:
				frame = 0;
				break;
			case 3:
				frame = 2;
				break;
		}
		spriteSheet.selectFrame(55 + direction * 3 + frame + heroIndex * 16);
		g.drawImage(spriteSheet.image, screenX, screenY, 0x14);
	}

	/**
	 * Keeps the leader's screen point in the box 48..79 on both axes by scrolling the excess.
	 * Example: screen x 90 scrolls right by 10.
	 */
	public void centerMap() {
		int x = mapState.toScreenX(heroes[Unit.LEADER].posX, heroes[Unit.LEADER].posY);
		int y = MapState.toScreenY(heroes[Unit.LEADER].posX, heroes[Unit.LEADER].posY);
		int screenX = game.scene.toScreenX(x);
		int screenY = game.scene.toScreenY(y);
		if (screenX < 48) {
			game.scene.scrollHorizontal(screenX - 48);
		} else if (screenX >= 80) {
			game.scene.scrollHorizontal(screenX - 80);
		}
		if (screenY < 48) {
			game.scene.scrollVertical(screenY - 48);
		} else if (screenY >= 80) {
			game.scene.scrollVertical(screenY - 80);
		}
		// On an axis where the scene has no offset of its own, the leader is centred instead,
		// clamped to the map: mapWidth*32 by mapHeight*16 pixels minus the 128-pixel view.
		// Example: mapWidth 10 limits offsetX to 192.
		if (!game.scene.hasOffsetX) {
			game.scene.offsetX = x - 64;
			if (game.scene.offsetX < 0) {
				game.scene.offsetX = 0;
			}
			if (game.scene.offsetX > game.scene.mapWidth * 32 - 128) {
				game.scene.offsetX = game.scene.mapWidth * 32 - 128;
			}
		}
		if (!game.scene.hasOffsetY) {
			game.scene.offsetY = y - 64;
			if (game.scene.offsetY < 0) {
				game.scene.offsetY = 0;
			}
			if (game.scene.offsetY > game.scene.mapHeight * 16 - 128) {
				game.scene.offsetY = game.scene.mapHeight * 16 - 128;
			}
		}
	}

	/**
	 * Same scheme as centerMap for a script tile, with a wider box of 40..87 so the camera moves
	 * less often.
	 */
	private void centerCameraOn(int tileX, int tileY) {
		int x = game.scene.isoX(tileX, tileY);
		int y = TileMapRenderer.isoY(tileX, tileY);
		int screenX = game.scene.toScreenX(x);
		int screenY = game.scene.toScreenY(y);
		if (screenX < 40) {
			game.scene.scrollHorizontal(screenX - 40);
		} else if (screenX >= 88) {
			game.scene.scrollHorizontal(screenX - 88);
		}
		if (screenY < 40) {
			game.scene.scrollVertical(screenY - 40);
		} else if (screenY >= 88) {
			game.scene.scrollVertical(screenY - 88);
		}
		if (!game.scene.hasOffsetX) {
			game.scene.offsetX = x - 64;
			if (game.scene.offsetX < 0) {
				game.scene.offsetX = 0;
			}
			if (game.scene.offsetX > game.scene.mapWidth * 32 - 128) {
				game.scene.offsetX = game.scene.mapWidth * 32 - 128;
			}
		}
		if (!game.scene.hasOffsetY) {
			game.scene.offsetY = y - 64;
			if (game.scene.offsetY < 0) {
				game.scene.offsetY = 0;
			}
			if (game.scene.offsetY > game.scene.mapHeight * 16 - 128) {
				game.scene.offsetY = game.scene.mapHeight * 16 - 128;
			}
		}
	}

	/**
	 * The ring is dotted once its diameter passes 40; in mode 22 the diameter is animStep*4, so
	 * from step 11.
	 */
	private static void drawRing(Graphics g, int cx, int cy, int diameter, int color) {
		if (diameter > 40) {
			g.setStrokeStyle(Graphics.DOTTED);
		} else {
			g.setStrokeStyle(Graphics.SOLID);
		}
		g.setColor(color);
		g.drawArc(cx - (diameter >> 1), cy - (diameter >> 1), diameter, diameter, 0, 360);
	}

	private void drawConfirmBox(Graphics g) {
		game.drawWindow(g, 0, 48, 128, 80);
		g.setColor(0xfff799);
		switch (subMode) {
			case 12:
				g.drawString("\u60f3\u4f11\u606f\u4e48\uff1f", 64, 62, 17);
				game.drawLabel(g, "\u4f11\u606f", 0xfff799);
				game.drawRightLabel(g, "\u8fd4\u56de", 0xfff799);
				break;
			case 13:
				g.drawString("\u8981\u8bb0\u5f55\u4e48\uff1f", 64, 62, 17);
				game.drawLabel(g, "\u786e\u5b9a", 0xfff799);
				game.drawRightLabel(g, "\u53d6\u6d88", 0xfff799);
				break;
		}
	}

	public void startDialog(int n) {
		mapState.hitValue = n;
		// setMode comes first because it clears the text position counters; readText then fills in
		// segCount and segTable.
		setMode(54);
		dialogText = readText(n);
	}

	/**
	 * Any exception is swallowed and null returned; the stream is closed only on success.
	 */
	public String readText(int index) {
		DataInputStream is = null;
		String result = null;
		try {
			is = new DataInputStream("".getClass().getResourceAsStream("/t"));
			// Resource layout: entry count, total segment count, 7-byte entries (firstSeg, segCount,
			// textStart, textLength), a table of 2 bytes per segment, then UTF-8 text. For example, entry 2
			// starts 14 bytes into the entry block.
			final int entryCount = is.readUnsignedByte();
			int totalSegs = is.readUnsignedShort();
			// Skips to entry index, reads its fields, then skips the remaining entries so the
			// stream sits at the segment table.
			is.skipBytes(index * 7);
			short firstSeg = is.readShort();
			segCount = is.readByte();
			int textStart = is.readUnsignedShort();
			int textLength = is.readUnsignedShort();
			is.skipBytes((entryCount - index - 1) * 7);
			// Each call replaces segCount and segTable, which paint and key handling read for
			// the current text. Each segment pair holds its length in characters, then its speaker
			// index.
			segTable = new byte[segCount * 2];
			// Reads this text's pairs starting at firstSeg and skips the rest of the table, so
			// textStart counts from the beginning of the text block.
			is.skipBytes(firstSeg * 2);
			is.readFully(segTable);
			is.skipBytes((totalSegs - firstSeg - segCount) * 2);
			// startDialog then replaces this empty value with the returned text.
			dialogText = "";
			is.skipBytes(textStart);
			byte[] buf = new byte[textLength];
			is.readFully(buf);
			result = new String(buf, 0, textLength, "UTF-8");
			is.close();
		} catch (Exception ignored) {}
		return result;
	}

	private void drawDialogText(Graphics g) {
		game.borderSheet.selectFrame(4);
		g.drawImage(game.borderSheet.image, 5, 47, 20);
		game.drawWindow(g, 0, 62, 128, 66);
		g.setColor(0x000000);
		// speaker name, 4 characters per entry
		g.drawSubstring(
			"\u963f\u661f  \u5218\u5907  \u66f9\u64cd  \u5173\u7fbd  \u5f20\u98de  \u4e66\u751f  \u5c71\u8d3c  \u5927\u6c49  \u5c0f\u5175  \u5973\u5b69  \u5973\u5b50  \u8001\u4eba  \u8001\u519c  \u836f\u90ce  \u8def\u4eba\u7532 \u8def\u4eba\u4e59 \u8c82\u7985  \u9053\u58eb  \u516c\u5b59\u74d2 \u9ad8\u624b  \u8001\u677f  \u89c2\u4f17  \u516c\u544a  \u9ec4\u5dfe\u8d3c\u9996\u9ec4\u5dfe\u8d3c \u8463\u5353  \u5b59\u575a  \u8881\u7ecd  \u63d0\u793a  \u4e3b\u6301\u4eba \u534e\u96c4  \u5415\u5e03  \u536b\u5175  \u4e66\u7ae5  \u5546\u4eba  \u7c89\u4e1d  \u8def\u724c  \u9053\u957f  \u9053\u7ae5  \uff1f\uff1f\uff1f ",
			segTable[(textSeg << 1) + 1] * 4,
			4,
			20,
			53,
			20);
		// A page shows at most two lines of 6 characters. Example: a 14-character segment at
		// segDone 0 shows 6, then 6 more, or 7 when the 13th character is punctuation, giving
		// advance 12 or 13 and a final page of 2 or 1.
		byte charLength = segTable[textSeg << 1];
		advance = 0;
		int firstLen = 6;
		if (charLength - segDone < 6) {
			firstLen = charLength - segDone;
		}
		advance += firstLen;
		// Each line is drawn once in a darker colour one pixel lower, then in the text colour, as
		// a drop shadow.
		g.setColor(0xa67c51);
		g.drawSubstring(dialogText, textOffset, firstLen, 16, 82, 20);
		g.setColor(0xfff799);
		g.drawSubstring(dialogText, textOffset, firstLen, 16, 81, 20);
		int nextStart = textOffset + firstLen;
		int curBoundary = segDone + firstLen;
		// A segment that fits on one line ends the page without the page-turn arrow.
		if (charLength == curBoundary) {
			return;
		}
		int secondLen = 6;
		if (charLength - curBoundary < 6) {
			secondLen = charLength - curBoundary;
		}
		// pull a following punctuation mark onto the second line
		if (curBoundary + secondLen < charLength && punctuation.indexOf(dialogText.substring(nextStart + secondLen, nextStart + secondLen + 1)) != -1) {
			secondLen++;
		}
		advance += secondLen;
		g.setColor(0xa67c51);
		g.drawSubstring(dialogText, nextStart, secondLen, 16, 95, 20);
		g.setColor(0xfff799);
		g.drawSubstring(dialogText, nextStart, secondLen, 16, 94, 20);
		game.iconSheet.selectFrame(8);
		int bob = 0;
		// The arrow bobs up 2 pixels for 3 of every 8 frames of game.game.frameCount.
		if ((game.game.frameCount & 7) < 3) {
			bob = 2;
		}
		g.drawImage(game.iconSheet.image, 114, 114 - bob, 40);
	}

	private void handleListKey(int key) {
		switch (key) {
			case -6:
			case -5:
			case KEY_FIRE:
				// Each of the 8 place entries starts a fixed script number.
				switch (cursorIndex) {
					case 0:
						runScript(64);
						break;
					case 1:
						runScript(57);
						break;
					case 2:
						runScript(22);
						break;
					case 3:
						runScript(71);
						break;
					case 4:
						runScript(110);
						break;
					case 5:
						runScript(99);
						break;
					case 6:
						runScript(100);
						break;
					case 7:
						runScript(111);
						break;
				}
				break;
			case -4:
			case -2:
			case 54:
			case 56:
				// The search stops only at an entry with a nonzero flag, so at least one place
				// must be enabled.
				cursorIndex = GameScreen.wrapIncrement(cursorIndex, 8, true);
				while (true) {
					if (mapState.flags[cursorIndex] != 0) {
						break;
					}
					cursorIndex = GameScreen.wrapIncrement(cursorIndex, 8, true);
				}
				break;
			case -3:
			case -1:
			case 50:
			case 52:
				cursorIndex = GameScreen.wrapDecrement(cursorIndex, 8, true);
				while (true) {
					if (mapState.flags[cursorIndex] != 0) {
						break;
					}
					cursorIndex = GameScreen.wrapDecrement(cursorIndex, 8, true);
				}
				break;
		}
	}

	/**
	 * Confirm moves past exactly the characters the last paint showed (advance), so a paint must
	 * come before the key; after the last segment control goes to mapState.handleIdle, and -7 goes
	 * there at once.
	 */
	private void handleDialogKey(int key) {
		switch (key) {
			case -7: // RSK
				mapState.handleIdle();
				break;
			case -5: // FIRE
			case KEY_FIRE:
				game.cursorSound.play();
				textOffset += advance;
				segDone += advance;
				if (segDone >= segTable[textSeg << 1]) {
					segDone = 0;
					if (++textSeg >= segCount) {
						mapState.handleIdle();
					}
				}
				break;
		}
	}

	/**
	 * Script n spans commands stepIndexes[n] up to the next script's start, or up to chunkCount
	 * for the last script. Op 12 also lands here, replacing the current range rather than
	 * returning to it.
	 */
	public void runScript(int n) {
		scriptRunning = true;
		conditionMet = false;
		scriptStart = mapState.stepIndexes[n];
		scriptCur = scriptStart;
		if (n == mapState.listSize - 1) {
			scriptEnd = mapState.chunkCount;
		} else {
			scriptEnd = mapState.stepIndexes[n + 1];
		}
		executeCommand(scriptCur);
	}

	public void nextScriptStep() {
		if (!scriptRunning) {
			// no script currently running
			setMode(50);
			return;
		}
		// Past the end the range is cleared, the map mode returns and scriptRunning drops.
		if (++scriptCur >= scriptEnd) {
			scriptEnd = 0;
			scriptStart = 0;
			scriptCur = 0;
			setMode(50);
			scriptRunning = false;
			return;
		}
		executeCommand(scriptCur);
	}

	/**
	 * Each command is 4 bytes: opcode, then three arguments. Commands that finish at once call
	 * nextScriptStep themselves, chaining through the script recursively within one call; walks,
	 * waits, camera moves and messages switch mode instead and continue when that mode ends.
	 */
	private void executeCommand(int index) {
		System.out.println("scri" + index);
		byte op = mapState.scriptCommands[index * 4];
		int arg1;
		// Script bytes are signed, so adding 256 gives the first argument a range of 0..255. For
		// example, a stored -56 reads as 200. arg2 and arg3 stay signed.
		if ((arg1 = mapState.scriptCommands[index * 4 + 1]) < 0) {
			arg1 += 256;
		}
		byte arg2 = mapState.scriptCommands[index * 4 + 2];
		byte arg3 = mapState.scriptCommands[index * 4 + 3];
		switch (op) {
			case 0: // walk a character
				stepHero = arg1;
				stepKind = arg2;
				// Positions are kept at twice tile resolution (op 39 shifts them back), so arg3
				// tiles take arg3*2 steps.
				stepCount = arg3 * 2;
				setMode(71);
				break;
			case 1: // talk
			{
				System.out.println("talk" + arg1);
				startDialog(arg1);
				System.out.println("talkover");
				break;
			}
			case 2: // battle
				// Battle level arg1+1 becomes enemy kind arg1+3 in startBattle; count 1 adds no
				// stat bonus, and formation 1 is used.
				startBattle(arg1 + 1, 1, 1);
				break;
			case 3: // set level
				// loadIndex is reset so mode 72 reloads the scene; levelIndex is set before the
				// next paint reads it.
				game.scene.loadIndex = 0;
				setMode(72);
				TileMapRenderer.levelIndex = arg1;
				break;
			case 4:
				break;
			case 5:
				nextScriptStep();
				break;
			case 6: // put object
				// Script tiles are doubled into the finer position grid, as in op 17.
				mapState.placeEntity(arg2 * 2, arg3 * 2, arg1);
				nextScriptStep();
				break;
			case 7:
				centerMap();
				nextScriptStep();
				break;
			case 8: // move camera
				targetX = arg1;
				targetY = arg2;
				setMode(80);
				break;
			case 9: // hold
				waitFrames = arg1;
				setMode(73);
				break;
			case 10: // set direction
				// arg2 selects the hero and arg1 the direction it faces.
				heroes[arg2].direction = arg1;
				heroes[arg2].frame = 1;
				game.game.mapState.encounterMax = 0;
				nextScriptStep();
				break;
			case 11:
				waitFrames = 10;
				setMode(73);
				break;
			case 12: // run another script
				runScript(arg1);
				break;
			case 13: // if
			{
				// A failed test skips the next command by advancing scriptCur once more before
				// nextScriptStep. Example: if, A, else, B runs A and skips B when true, and skips
				// A and runs B when false.
				if (checkCondition(mapState.counters[arg1], arg2, arg3)) {
					conditionMet = true;
				} else {
					scriptCur++;
				}
				nextScriptStep();
				break;
			}
			case 14: // else
				if (conditionMet) {
					conditionMet = false;
					scriptCur++;
				}
				nextScriptStep();
				break;
			case 15: // mark done
				mapState.markDone(arg1, arg2, arg3);
				nextScriptStep();
				break;
			case 16: // battle
				// count 4 adds 3 strength, 3 vitality and 15 hp to each enemy; arg3 picks the
				// formation.
				startBattle(arg1 + 1, 4, arg3);
				break;
			case 17: // put character
			{
				heroes[arg1].active = true;
				heroes[arg1].posX = arg2 * 2;
				heroes[arg1].posY = arg3 * 2;
				heroes[arg1].mapId = TileMapRenderer.levelIndex;
				nextScriptStep();
				break;
			}
			case 18: // clear character
				heroes[arg1].active = false;
				nextScriptStep();
				break;
			case 19: // text
				showMessage(readText(arg1));
				break;
			case 20: // clear done
				mapState.unmarkDone(arg1, arg2, arg3);
				nextScriptStep();
				break;
			case 21:
				break;
			case 22:
				nextScriptStep();
				game.game.mapState.saveFlags();
				game.paused = true;
				game.nextState = 117;
				break;
			case 23:
				break;
			case 24: // +
			{
				mapState.counters[arg1] += arg2;
				nextScriptStep();
				break;
			}
			case 25: // -
			{
				mapState.counters[arg1] -= arg2;
				nextScriptStep();
				break;
			}
			case 27: // bag
				// The count is set rather than added before the item's name is shown.
				equipCounts[arg1] = arg2;
				showMessage("\u83b7\u5f97:" + game.itemNames.getLine(arg1));
				break;
			case 28: // set partners
			{
				// Joining members are fully healed and standing; members outside the mask keep
				// their state.
				partyMask = (byte) arg1;
				for (int i = 0; i < 3; ++i) {
					if ((partyMask & 1 << i) == 0) {
						continue;
					}
					heroes[i].hp = heroes[i].maxHp;
					heroes[i].state = 2; // standing
				}
				nextScriptStep();
				break;
			}
			case 29:
				showMessage(readText(arg1));
				break;
			case 30:
				mapState.markLocked(arg1);
				nextScriptStep();
				break;
			case 32:
				game.nextState = 25;
				nextScriptStep();
				break;
			case 33:
				mapState.encounterMin = arg1;
				mapState.encounterMax = arg2;
				break;
			case 35:
				mapState.markVisited(arg1);
				nextScriptStep();
				break;
			case 36:
				mapState.triggerFired[arg1] = 1;
				mapState.triggerAt(arg1);
				nextScriptStep();
				break;
			case 37:
				TileMapRenderer.tileWalkable[arg1] = arg2;
				nextScriptStep();
				break;
			case 39:
			{
				// Shifting halves the leader's doubled position back to tiles. Example: posX 14 is
				// tile 7.
				int tileX = heroes[Unit.LEADER].posX >> 1;
				int tileY = heroes[Unit.LEADER].posY >> 1;
				mapState.markDone(TileMapRenderer.levelIndex, tileX, tileY);
				nextScriptStep();
				break;
			}
			case 40: // place list
				setMode(75);
				game.iconSheet.clear();
				spriteSheet.clear();
				// Set after setMode, which would otherwise zero the cursor.
				cursorIndex = 3;
				break;
			case 41:
				mapState.flags[arg1] = 1;
				nextScriptStep();
				break;
			case 42:
				mapState.flags[arg1] = 0;
				nextScriptStep();
				break;
			case 43:
				setMode(76);
				messageText = readText(arg1);
				waitFrames = arg2;
				break;
			case 44: // revive
				setMode(77);
				break;
			case 45: // battle with attack hints
				// Level, formation and the tutorial flags are set for a battle that also steps the
				// script between turns.
				startBattle(arg1 + 1, 1, arg2);
				game.game.needsReturn = true;
				showAttackHint = true;
				comboMode = true;
				break;
			case 46:
				game.game.needsReturn = false;
				setMode(20);
				break;
			case 47: // join
			{
				// Adds one party bit; an index of 3 or more only changes the mask.
				partyMask |= 1 << (byte) arg1;
				if (arg1 < 3) {
					heroes[arg1].state = 2; // standing
				}
				skipScriptStep = true;
				setMode(20);
				break;
			}
			case 48:
				waitFrames = 4;
				setMode(73);
				break;
			case 49:
				setMode(79);
				messageText = readText(arg1);
				break;
			case 50:
				setMode(81);
				break;
		}
	}

	/**
	 * op 0 tests greater, 1 equal and 2 less than target; any other op passes unconditionally.
	 */
	private static boolean checkCondition(int value, int op, int target) {
		switch (op) {
			case 0:
				if (value > target) {
					return true;
				}
				break;
			case 1:
				if (value == target) {
					return true;
				}
				break;
			case 2:
				if (value < target) {
					return true;
				}
				break;
			default:
				return true;
		}
		return false;
	}

	public void showMessage(String text) {
		messageText = text;
		setMode(74);
	}

	/**
	 * Each row is 21 pixels tall; two rows split the text at half its length.
	 */
	private void drawBanner(Graphics g, int rows) {
		GameScreen.drawPanel(g, 0, 0, 128, 21 * rows);
		g.setColor(0xfff799);
		if (rows == 1) {
			g.drawString(bannerText, 64, 3, 17);
			return;
		}
		int half = bannerText.length() >> 1;
		g.drawSubstring(bannerText, 0, half, 64, 3, 17);
		g.drawSubstring(bannerText, half, half, 64, 20, 17);
	}

	/**
	 * The cross is drawn first in black one pixel lower right, then in red, as a shadow.
	 */
	private static void drawCrosshair(int cx, int cy, Graphics g) {
		cx++;
		cy++;
		int len = 3;
		g.setColor(0x000000);
		g.drawLine(cx - len, cy, cx + len, cy);
		g.drawLine(cx, cy - len, cx, cy + len);
		cx--;
		cy--;
		g.setColor(0xff0000);
		g.drawLine(cx - len, cy, cx + len, cy);
		g.drawLine(cx, cy - len, cx, cy + len);
	}

	private void drawMessageBox(Graphics g) {
		// Text wraps at 8 characters. Example: 20 characters give 2 full lines and a tail of 4 in
		// a 104-by-65 box whose left edge is (128-104)>>1 = 12. Exactly 8 characters count as a
		// single-line message.
		int len = messageText.length();
		int lineLen = 8;
		int tail = len % lineLen;
		int fullLines = (len - tail) / lineLen;
		if (len == lineLen) {
			tail = len;
			fullLines = 0;
		}
		int boxWidth;
		int boxHeight;
		if (fullLines == 0) {
			// Single-line boxes are 148 wide, so their left edge is (128-148)>>1 = -10, past both
			// sides of the view.
			boxWidth = 148;
			boxHeight = 39;
		} else {
			boxWidth = 104;
			boxHeight = (fullLines + 3) * 13;
		}
		game.drawWindow(g, 128 - boxWidth >> 1, 128 - boxHeight >> 1, boxWidth, boxHeight);
		g.setColor(0xfff799);
		for (int i = 0; i < fullLines; ++i) {
			g.drawSubstring(messageText, i * lineLen, lineLen, 64, (128 - boxHeight >> 1) + (i + 1) * 13, 20);
		}
		if (tail != 0) {
			int n = tail;
			if (fullLines == 0) {
				// typewriter effect for single-line messages
				n = frameCount >> 1;
				if (n >= tail) {
					n = tail;
				}
			}
			g.drawSubstring(messageText, fullLines * lineLen, n, 128 - GameCanvas.font.stringWidth(messageText) >> 1, (128 - boxHeight >> 1) + (fullLines + 1) * 13, 20);
		}
	}

	public void addEquip(int herb) {
		equipCounts[herb]++;
	}

	/**
	 * Maps enemy kind to its loot and goods slot: kind k gives k-3, so kinds 3 and 4 give 0 and 1.
	 */
	private static int toSlot(int kind) {
		if (kind == 3) {
			return 0;
		}
		return kind - 3;
	}

	public int countLivingHeroes() {
		int count = 0;
		for (int i = 0; i < 3; ++i) {
			if ((partyMask & 1 << i) == 0 || heroes[i].hp <= 0) {
				continue;
			}
			++count;
		}
		return count;
	}

	/**
	 * Draws four one-pixel lines from light to dark, stacked downward for a horizontal divider and
	 * rightward otherwise.
	 */
	public static void drawDivider(Graphics g, int x0, int y0, int x1, int y1) {
		int r0 = 255;
		int g0 = 216;
		int b0 = 150;
		int r1 = 220;
		int g1 = 150;
		int b1 = 65;
		int r2 = 134;
		int g2 = 70;
		int b2 = 0;
		int r3 = 54;
		int g3 = 46;
		int b3 = 37;
		if (y0 == y1) {
			g.setColor((r0 << 16) + (g0 << 8) + b0);
			g.drawLine(x0, y0, x1, y1);
			g.setColor((r1 << 16) + (g1 << 8) + b1);
			g.drawLine(x0, y0 + 1, x1, y1 + 1);
			g.setColor((r2 << 16) + (g2 << 8) + b2);
			g.drawLine(x0, y0 + 2, x1, y1 + 2);
			g.setColor((r3 << 16) + (g3 << 8) + b3);
			g.drawLine(x0, y0 + 3, x1, y1 + 3);
		} else {
			g.setColor((r0 << 16) + (g0 << 8) + b0);
			g.drawLine(x0, y0, x1, y1);
			g.setColor((r1 << 16) + (g1 << 8) + b1);
			g.drawLine(x0 + 1, y0, x1 + 1, y1);
			g.setColor((r2 << 16) + (g2 << 8) + b2);
			g.drawLine(x0 + 2, y0, x1 + 2, y1);
			g.setColor((r3 << 16) + (g3 << 8) + b3);
			g.drawLine(x0 + 3, y0, x1 + 3, y1);
		}
	}

	/**
	 * The kind's slot chooses the loot table; for slots 1 through 9 a random roll picks herb,
	 * armor or accessory where a table has all three. Slot 0 drops index 15 only after 99 wins of
	 * that kind. The result is stored in enemies[0].dropId and returned, or -1 when the item is
	 * already owned or outside 0..89.
	 */
	private int pickEnemyHerb(int enemyKind) {
		int idx = -1;
		int slot = toSlot(enemyKind);
		switch (slot) {
			case 0:
				if (Unit.winCounts[enemyKind] >= 99) {
					idx = 15;
				}
				break;
			case 1:
			{
				if (Unit.winCounts[enemyKind] >= 50) {
					idx = randomHerb(15, 15);
					// randomHerb(15, 15) gives 15 + owner*16, and owner 0's result is swapped for
					// index 0.
					if (idx == 15) {
						idx = 0;
					}
					break;
				}
				int n = GameScreen.randomInt(0, 2);
				if (n == 0) {
					idx = randomHerb(1, 2);
					break;
				}
				if (n == 1) {
					idx = randomArmor(1, 1);
					break;
				}
				idx = randomAccessory(1, 1);
				break;
			}
			case 2:
			{
				int n = GameScreen.randomInt(0, 2);
				if (n == 0) {
					idx = randomHerb(3, 4);
					break;
				}
				if (n == 1) {
					idx = randomArmor(2, 2);
					break;
				}
				idx = randomAccessory(2, 2);
				break;
			}
			case 3:
				idx = randomHerb(7, 7);
				break;
			case 4:
			{
				int n = GameScreen.randomInt(0, 2);
				if (n == 0) {
					idx = randomHerb(5, 6);
					break;
				}
				if (n == 1) {
					idx = randomArmor(3, 3);
					break;
				}
				idx = randomAccessory(3, 3);
				break;
			}
			case 5:
				idx = randomHerb(8, 8);
				break;
			case 6:
				idx = randomHerb(8, 8);
				break;
			case 7:
				idx = randomHerb(11, 11);
				break;
			case 8:
			{
				int n = GameScreen.randomInt(0, 2);
				if (n == 0) {
					idx = randomHerb(9, 10);
					break;
				}
				if (n == 1) {
					idx = randomArmor(4, 4);
					break;
				}
				idx = randomAccessory(4, 4);
				break;
			}
			case 9:
			{
				int n = GameScreen.randomInt(0, 2);
				if (n == 0) {
					idx = randomHerb(12, 12);
					break;
				}
				if (n == 1) {
					idx = randomArmor(5, 5);
					break;
				}
				idx = randomAccessory(5, 5);
				break;
			}
			case 10:
				idx = randomHerb(13, 13);
				break;
			case 11:
				idx = randomHerb(14, 14);
				break;
			case 12:
				idx = randomArmor(6, 6);
				break;
			case 13:
				idx = randomArmor(7, 7);
				break;
		}
		if (isHerbOwned(idx) || idx < 0 || idx >= 90) {
			enemies[0].dropId = -1;
		} else {
			enemies[0].dropId = idx;
			System.out.println("di" + idx);
			return idx;
		}
		return -1;
	}

	/**
	 * False for indexes outside 0..89 and for a zero count; any nonzero count means owned.
	 */
	private boolean isHerbOwned(int n) {
		if (n < 0) {
			return false;
		}
		if (n >= 90) {
			return false;
		}
		System.out.println("gd_Equipnum[id]" + equipCounts[n]);
		if (equipCounts[n] == 0) {
			return false;
		}
		return true;
	}

	// picks which party member the item belongs to
	private int randomOwner() {
		// Any mask other than 7 or 3 gives the item to hero 0, even if hero 0 is absent.
		int owner;
		if (partyMask == 7) {
			owner = GameScreen.randomInt(0, 2);
		} else if (partyMask == 3) {
			owner = GameScreen.randomInt(0, 1);
		} else {
			owner = 0;
		}
		return owner;
	}

	/**
	 * Example: owner 1 rolling 2 gives herb 18, armor 58 and accessory 80 from the three builders.
	 */
	private int randomHerb(int min, int max) {
		int owner = randomOwner();
		return GameScreen.randomInt(min, max) + owner * 16;
	}

	private int randomArmor(int min, int max) {
		int owner = randomOwner();
		return GameScreen.randomInt(min, max) + owner * 8 + 48;
	}

	private int randomAccessory(int min, int max) {
		int owner = randomOwner();
		return GameScreen.randomInt(min, max) + owner * 6 + 72;
	}

	private void useHerb(int slot) {
		if ((partyMask & 1 << slot) == 0 || heroes[slot].hp <= 0) {
			return;
		}
		// Heals getStat(2) percent of maxHp, capped at maxHp. Example: maxHp 40, hp 30 and 50
		// percent give 30+20 = 50, capped to 40, healing 10.
		if (herbsLeft > 0) {
			useHeroIndex = slot;
			herbsLeft--;
			heroes[slot].progress = 0;
			setMode(22); // use herb
			heroes[slot].state = 3;
			int healPercent = heroes[slot].getStat(2);
			healedAmount = heroes[slot].hp;
			if ((healedAmount += heroes[slot].maxHp * healPercent / 100) > heroes[slot].maxHp) {
				healedAmount = heroes[slot].maxHp;
			}
			healedAmount = healedAmount - heroes[slot].hp;
			heroes[slot].hp += healedAmount;
		}
	}

	private void drawSkillEffect(Graphics g) {
		// 458757 >> activeHero*8 & 0xff takes byte activeHero of the constant as that hero's x
		// offset; pairs of enemy slots share one x and y.
		final int baseX = (selectedSlot >> 1) * -24 + 57 + (458757 >> activeHero * 8 & 0xff) + 15;
		final int baseY = (selectedSlot >> 1) * 6 + 45 - 10;
		int lift;
		// The lift follows hitTicks*(hitTicks+1)*2: 0, 4, 12, then holds at 24 from tick 3.
		if (hitTicks >= 3) {
			lift = 24;
		} else {
			lift = hitTicks * (hitTicks + 1) * 2;
		}
		// impactFrame selects an 11-pixel column of the strip and stops at column 8.
		if (impactFrame >= 8) {
			impactFrame = 8;
		}
		game.iconSheet.selectFrame(23);
		GameScreen.drawClippedImage(g, game.iconSheet.image, baseX + 14 - 24 + lift, baseY - 25 - lift / 3, impactFrame * 11, 0, 11, 15);
		game.iconSheet.selectFrame(22);
		g.drawImage(game.iconSheet.image, baseX + 27, baseY - 33, 20);
	}

	/**
	 * Stops sound, readies party units (dead ones lie down as state 0), builds the enemy formation
	 * and its summed reward, then plays the battle intro in mode 23.
	 */
	public void startBattle(int level, int count, int stage) {
		SoundPlayer.stopAll();
		spriteSheet.clear();
		game.iconSheet.clear();
		comboLevel = 0;
		for (int i = 0; i < 3; ++i) {
			if ((partyMask & 1 << i) == 0) {
				continue;
			}
			heroes[i].state = (heroes[i].hp > 0 ? (byte) 2 : (byte) 0);
			heroes[i].progress = 0;
		}
		int totalReward = 0;
		// 6 bits of enemy slots per formation
		enemyMask = (int) (68643297416L >> 6 * (stage - 1) & 0x3fL);
		enemies[0].dropId = -1;
		for (int i = 0; i < 6; ++i) {
			if ((enemyMask & 1 << i) == 0) {
				continue;
			}
			int heroLevel = heroes[0].level;
			// Kind = |level|+2, so battles made by scripts and the training menu use kinds 3 and
			// up. Example: stage 2 takes bits 6..11 of the formation constant.
			int kind = Math.abs(level) + 2;
			// Slot 0 also carries battle-wide data: kind picks the background and loot, dropId
			// holds the drop, and total holds the summed reward.
			enemies[0].typeId = (byte) kind;
			enemies[i].init(kind, heroLevel, false);
			// count shifts enemy strength, vitality and hp (5 per step) from count 1; the training
			// battle's count 0 lowers them.
			enemies[i].strength += count - 1;
			enemies[i].vitality += count - 1;
			enemies[i].hp += (count - 1) * 5;
			enemies[i].state = 1;
			enemies[i].progress = 0;
			totalReward += enemies[i].experience;
		}
		// An empty formation gives no reward, and the battle is not entered.
		if (totalReward == 0) {
			return;
		}
		enemies[0].experience = totalReward;
		frameCount = 0;
		game.battleSound.play();
		setMode(23); // battle intro
	}

	private void drawBattleField(Graphics g) {
		game.fillScreen(g, 0);
		// On odd flashStep the screen is filled with flashFrame instead of the background;
		// flashStep counts down each paint.
		if ((flashStep & 1) == 1) {
			game.fillScreen(g, flashFrame);
		} else {
			GameScreen.drawPanel(g, 0, 0, 128, 103);
			// Enemy kind picks one of three background frames, drawn once plainly at the top left
			// and then as three transformed copies.
			if (enemies[0].typeId == 3 || enemies[0].typeId == 6) {
				game.backgroundSheet.selectFrame(2);
			} else if (enemies[0].typeId == 9 || enemies[0].typeId == 10 || enemies[0].typeId == 15 || enemies[0].typeId == 16) {
				game.backgroundSheet.selectFrame(3);
			} else {
				game.backgroundSheet.selectFrame(1);
			}
			g.drawImage(game.backgroundSheet.image, 4, 4, 20);
			// mirror the corner image into the other three corners
			int width = game.backgroundSheet.image.getWidth();
			int height = game.backgroundSheet.image.getHeight();
			GameScreen.sprite.setImage(game.backgroundSheet.image, width, height);
			GameScreen.sprite.defineReferencePixel(0, 0);
			GameScreen.sprite.setTransform(3);
			GameScreen.sprite.setRefPixelPosition(123, 98);
			GameScreen.sprite.paint(g);
			GameScreen.sprite.setImage(game.backgroundSheet.image, width, height);
			GameScreen.sprite.defineReferencePixel(0, 0);
			GameScreen.sprite.setTransform(2);
			GameScreen.sprite.setRefPixelPosition(123, 4);
			GameScreen.sprite.paint(g);
			GameScreen.sprite.setImage(game.backgroundSheet.image, width, height);
			GameScreen.sprite.defineReferencePixel(0, 0);
			GameScreen.sprite.setTransform(1);
			GameScreen.sprite.setRefPixelPosition(4, 98);
			GameScreen.sprite.paint(g);
		}
		if (flashStep > 0) {
			flashStep--;
		}
		game.iconSheet.selectFrame(5 + comboLevel);
		g.drawImage(game.iconSheet.image, 125, 105, 40);
		if (comboLevel == 2) {
			game.iconSheet.selectFrame(30 + frameCount % 2);
			g.drawImage(game.iconSheet.image, 116, 102 + frameCount % 2, 40);
		}
		game.borderSheet.selectFrame(3);
		g.drawImage(game.borderSheet.image, 0, 103, 20);
		game.iconSheet.selectFrame(34);
		g.drawImage(game.iconSheet.image, 5, 99, 20);
		// Each party slot is 42 pixels wide in the bottom bar; absent slots show a fixed icon and
		// an all-black hp bar.
		for (int i = 0; i < 3; ++i) {
			if ((partyMask & 1 << i) == 0) {
				game.iconSheet.selectFrame(35);
				g.drawImage(game.iconSheet.image, 4 + 42 * i + 8, 115, 3);
				g.setColor(0x000000);
				g.fillRect(42 * i + 23, 115, 15, 3);
			} else {
				g.setClip(4 + 42 * i, 107, 17, 17);
				spriteSheet.selectFrame(i * 16 + 62);
				g.drawImage(spriteSheet.image, 12 + 42 * i, 107, 17);
				g.setClip(0, 0, 128, 128);
				// The hp bar is 15 pixels and black covers the lost part. Example: 20 of 40 hp
				// gives 7, leaving 8 black.
				int hpWidth = 15 * heroes[i].hp / heroes[i].maxHp;
				g.setColor(0x000000);
				g.fillRect(42 * i + 23 + hpWidth, 115, 15 - hpWidth, 3);
			}
		}
		g.setClip(0, 0, 128, 128);
		int bits = enemyMask;
		int slot = 0;
		while (bits > 0) {
			if ((bits & 1) == 1) {
				drawEnemy(g, slot);
			}
			bits >>= 1;
			slot++;
		}
		// The active hero is drawn first, so the other heroes paint over it.
		drawBattleHero(g, activeHero);
		for (int i = 0; i < 3; ++i) {
			if (i == activeHero) {
				continue;
			}
			drawBattleHero(g, i);
		}
		// ATB markers
		for (int i = 0; i < 3; ++i) {
			if ((partyMask & 1 << i) == 0) {
				continue;
			}
			// Markers slide 80 pixels as progress climbs to the threshold. Example: progress 40 of
			// 80 places the marker 40 pixels along.
			int pos = 80 * heroes[i].progress / (100 - heroes[i].maxProgress());
			game.iconSheet.selectFrame(14 + heroes[i].typeId);
			g.drawImage(game.iconSheet.image, 5 + pos - 8, 80, 20);
		}
		int markerBits = enemyMask;
		int markerSlot = 0;
		while (markerBits > 0) {
			if ((markerBits & 1) == 1) {
				int pos = 80 * enemies[markerSlot].progress / (100 - enemies[markerSlot].intellect);
				game.iconSheet.selectFrame(17);
				g.drawImage(game.iconSheet.image, 5 + pos - 8, 80, 20);
			}
			markerBits >>= 1;
			markerSlot++;
		}
		drawBattleOverlay(g);
	}

	/**
	 * Reads game.keyCode during paint: -7 leaves, confirm on row 0 starts the practice battle, and
	 * rows 1..3 open dialogs 133..135.
	 */
	private void drawTrainingMenu(Graphics g) {
		game.drawWindow(g, 0, 21, 128, 85);
		for (int i = 0; i < 4; ++i) {
			g.setColor(0xfff799);
			g.drawSubstring(trainingText, i * 5, 5, 64, 35 + i * 13 + 3, 17);
		}
		game.iconSheet.selectFrame(10);
		g.drawImage(game.iconSheet.image, 10, 40 + cursorIndex * 13 + 6, 6);
		switch (game.keyCode) {
			case -7:
				setMode(50);
				nextScriptStep();
				return;
			case -6:
			case -5:
			case KEY_FIRE:
				if (cursorIndex == 0) {
					startBattle(1, 0, 1);
					return;
				}
				startDialog(133 + cursorIndex - 1);
				return;
			case -4:
			case 56:
				cursorIndex = GameScreen.wrapIncrement(cursorIndex, 4, false);
				break;
			case -1:
			case 50:
				cursorIndex = GameScreen.wrapDecrement(cursorIndex, 4, false);
				return;
		}
	}

	/**
	 * Draws what each battle mode adds on top of the field: target marker, combo gauge, damage
	 * popups and herb effects.
	 */
	private void drawBattleOverlay(Graphics g) {
		switch (mode) {
			case 2: // target marker
			{
				final int baseX = (selectedSlot >> 1) * -24 + 57 + 10;
				final int baseY = (selectedSlot >> 1) * 6 + 45 - 25;
				if (showAttackHint) {
					int blink = 0;
					if ((stateTicks & 7) > 4) {
						blink = 1;
					}
					game.iconSheet.selectFrame(21);
					// The icon holds two frames side by side; blink picks the left or right half
					// and lowers it 2 pixels.
					GameScreen.drawClippedImage(g, game.iconSheet.image, baseX + 10, baseY - 10 + blink * 2, game.iconSheet.image.getWidth() * blink >> 1, 0, game.iconSheet.image.getWidth() >> 1, game.iconSheet.image.getHeight());
					bannerText = "\u63095\u952e\u653b\u51fb";
					drawBanner(g, 1);
				}
				int markerY = baseY + (stateTicks & 3);
				game.iconSheet.selectFrame(32);
				g.drawImage(game.iconSheet.image, baseX, markerY, 33);
				break;
			}
			case 8: // combo graphic
			{
				animStep++;
				int baseX = (selectedSlot >> 1) * -24 + 57 + (458757 >> activeHero * 8 & 0xff) + 36 + 5 + 10;
				int baseY = (selectedSlot >> 1) * 6 + 45 + 10;
				game.iconSheet.selectFrame(19);
				g.drawImage(game.iconSheet.image, baseX, baseY, 36);
				game.iconSheet.selectFrame(18);
				// The gauge bead sits 24 pixels up at comboCounter 0 and rises with the counter
				// toward the slot.
				g.drawImage(game.iconSheet.image, baseX, baseY + 5 + comboCounter - 29, 20);
				drawSkillEffect(g);
				if (hitIndex == 1 || comboMode) {
					bannerText = "\u8fde\u51fb\u73e0\u5230\u8fde\u51fb\u69fd\u4e2d\u95f4\u63095\u952e\u8fde\u51fb";
					drawBanner(g, 2);
				}
				if ((animStep & 3) == 1) {
					g.setColor(0x0539b0);
					g.drawRect(5, 99, 79, 4);
				}
				if ((animStep & 3) <= 1) {
					break;
				}
				g.setColor(0xffffff);
				g.drawRect(5, 99, 78, 4);
				break;
			}
			case 9:
			{
				int px = (selectedSlot >> 1) * -24 + 57 + 12;
				int py = (selectedSlot >> 1) * 6 + 45 - 20 - stateTicks;
				if (enemies[selectedSlot].popup == 0) {
					drawMissIndicator(g, px, py);
					break;
				}
				drawNumber(g, Math.abs(enemies[selectedSlot].popup), px, py, enemies[selectedSlot].popup > 0 ? 0xff00 : 0xff0000);
				break;
			}
			case 10:
				break;
			case 11: // attack
			{
				int cell;
				if ((cell = mapState.getEffectFrame(activeHero, hitIndex, impactIndex)) >= 0) {
					final int baseX = (selectedSlot >> 1) * -24 + 57 + (458757 >> activeHero * 8 & 0xff) + 36 + 10;
					final int baseY = (selectedSlot >> 1) * 6 + 45 + 10;
					int effectX = baseX + mapState.getEffectOffsetX(activeHero, hitIndex, impactIndex);
					int effectY = baseY + mapState.getEffectOffsetY(activeHero, hitIndex, impactIndex);
					spriteSheet.selectFrame(28 + cell);
					g.drawImage(spriteSheet.image, effectX, effectY, 20);
				}
				int px = (selectedSlot >> 1) * -24 + 57 + 12;
				int py = (selectedSlot >> 1) * 6 + 45 - 20 - stateTicks;
				if (enemies[selectedSlot].popup == 0) {
					drawMissIndicator(g, px, py);
				} else {
					drawNumber(g, Math.abs(enemies[selectedSlot].popup), px, py, enemies[selectedSlot].popup > 0 ? 0xff00 : 0xff0000);
				}
				drawSkillEffect(g);
				if (animPhase < 3) {
					final int baseX = (selectedSlot >> 1) * -24 + 57 + (458757 >> activeHero * 8 & 0xff) + 36 + 5 + 10;
					final int baseY = (selectedSlot >> 1) * 6 + 45 + 10;
					game.iconSheet.selectFrame(19);
					g.drawImage(game.iconSheet.image, baseX, baseY, 36);
					game.iconSheet.selectFrame(18);
					g.drawImage(game.iconSheet.image, baseX, baseY + 5 + comboCounter - 29, 20);
					int offset = 0;
					while (offset < 4) {
						// Four copies converge on the bead: dx goes 48, 40, 24 for animPhase 0, 1,
						// 2 and they vanish from phase 3.
						int dx = 48 - animPhase * (animPhase + 1) * 4;
						g.drawImage(game.iconSheet.image, baseX - dx, baseY + 5 + comboCounter - 29 - dx, 20);
						g.drawImage(game.iconSheet.image, baseX - dx, baseY + 5 + comboCounter - 29 + dx, 20);
						g.drawImage(game.iconSheet.image, baseX + dx, baseY + 5 + comboCounter - 29 - dx, 20);
						g.drawImage(game.iconSheet.image, baseX + dx, baseY + 5 + comboCounter - 29 + dx, 20);
						++offset;
					}
				}
				++animPhase;
				break;
			}
			case 12:
			{
				final int hx = (selectedSlot >> 1) * -24 + 57 + (458757 >> activeHero * 8 & 0xff) + 36 + 5 + 10;
				final int hy = (selectedSlot >> 1) * 6 + 45 + 10;
				game.iconSheet.selectFrame(19);
				g.drawImage(game.iconSheet.image, hx, hy, 36);
				game.iconSheet.selectFrame(18);
				g.drawImage(game.iconSheet.image, hx, hy + 5 + comboCounter - 29, 20);
				for (int k = 0; k < 4; ++k) {
					// The same converging copies with dx 24 - animStep*(animStep+1)*2: 24, 20, 12
					// for steps 0, 1, 2.
					int dx = 24 - animStep * (animStep + 1) * 2;
					g.drawImage(game.iconSheet.image, hx - dx, hy + 5 + comboCounter - 29 - dx, 20);
					g.drawImage(game.iconSheet.image, hx - dx, hy + 5 + comboCounter - 29 + dx, 20);
					g.drawImage(game.iconSheet.image, hx + dx, hy + 5 + comboCounter - 29 - dx, 20);
					g.drawImage(game.iconSheet.image, hx + dx, hy + 5 + comboCounter - 29 + dx, 20);
				}
				drawSkillEffect(g);
				if ((animStep & 3) == 1) {
					g.setColor(0x0539b0);
					g.drawRect(5, 99, 79, 4);
				}
				if ((animStep & 3) <= 1) {
					break;
				}
				g.setColor(0xffffff);
				g.drawRect(5, 99, 78, 4);
				break;
			}
			case 17:
				break;
			case 19: // enemy attacks hero
			{
				int px = selectedSlot * -29 + 107 - 12;
				int py = selectedSlot * 6 + 79 - 20 - stateTicks;
				if (heroes[selectedSlot].popup == 0) {
					drawMissIndicator(g, px, py);
					break;
				}
				drawNumber(g, Math.abs(heroes[selectedSlot].popup), px, py, heroes[selectedSlot].popup > 0 ? 0xff00 : 0xff0000);
				break;
			}
			case 20: // ATB
			{
				bannerText = "\u6309\u7f16\u53f7\u952e\u52a0\u8840";
				// The healing hint appears only when some party hero is below maxHp and more than
				// 2 ticks after entering ATB.
				for (int i = 0; i < 3; ++i) {
					if ((partyMask & 1 << i) == 0 || heroes[i].hp >= heroes[i].maxHp) {
						continue;
					}
					if (stateTicks > 2) {
						drawBanner(g, 1);
					}
					break;
				}
				break;
			}
			case 21:
				break;
			case 22:
			{
				bannerText = "\u8349\u836f\u6570\u91cf " + herbsLeft;
				drawBanner(g, 1);
				int hx = useHeroIndex * -29 + 107 - 8;
				int hy = useHeroIndex * 6 + 79 - 3;
				// The ring grows 4 pixels a step; crosshairs rise 4 pixels a step for 8 steps,
				// then the healed amount rises in their place.
				drawRing(g, hx + 8, hy, animStep << 2, 0xff00);
				if (animStep < 8) {
					int cy = hy - animStep * 4;
					drawCrosshair(hx, cy, g);
					drawCrosshair(hx + GameScreen.randomInt(0, 3), cy + GameScreen.randomInt(0, 3), g);
					break;
				}
				int ty = hy - (animStep - 8) * 4;
				g.setColor(0x000000);
				g.drawString("" + healedAmount, hx + 1, ty + 1, 20);
				g.setColor(0xff00);
				g.drawString("" + healedAmount, hx, ty, 20);
				break;
			}
		}
	}

	/**
	 * Shows a 17-by-6 cell of icon frame 28 from x 40, moved 8 pixels left.
	 */
	private void drawMissIndicator(Graphics g, int px, int py) {
		px -= 8;
		game.iconSheet.selectFrame(28);
		GameScreen.drawClippedImage(g, game.iconSheet.image, px, py, 40, 0, 17, 6);
	}

	/**
	 * Each digit is a 5-by-6 cell at 4 pixels per digit, over a filled rectangle in the popup
	 * colour. Example: 125 is 12 pixels wide and starts 6 pixels left of px.
	 */
	private void drawNumber(Graphics g, int value, int px, int py, int color) {
		String s = value + "";
		int len = s.length();
		int sizePx = len * 4;
		px -= (sizePx + 1) / 2;
		g.setColor(color);
		g.fillRect(px, py, sizePx + 1, 6);
		for (int i = 0; i < len; ++i) {
			game.iconSheet.selectFrame(28);
			GameScreen.drawClippedImage(g, game.iconSheet.image, px, py, (s.charAt(i) - 48) * 4, 0, 5, 6);
			px += 4;
		}
	}

	/**
	 * Centres the text by 4 pixels per character and walks it left to right; style picks the
	 * 6-pixel row of the strip.
	 */
	public void drawDigits(Graphics g, String text, int px, int py, int style) {
		int len = text.length();
		int sizePx = len * 4;
		px -= (sizePx + 1) / 2;
		game.borderSheet.selectFrame(2);
		for (int i = 0; i < len; ++i) {
			switch (text.charAt(i)) {
				case '/':
					GameScreen.drawClippedImage(g, game.borderSheet.image, px, py, 30, style * 6, 3, 6);
					px += 3;
					break;
				case '>':
					GameScreen.drawClippedImage(g, game.borderSheet.image, px, py, 33, style * 6, 5, 6);
					px += 5;
					break;
				case '%':
					GameScreen.drawClippedImage(g, game.borderSheet.image, px, py, 38, style * 6, 5, 6);
					px += 5;
					break;
				default:
					// Digits are 3 pixels wide with a 4-pixel step, and style selects the 6-pixel
					// row.
					GameScreen.drawClippedImage(g, game.borderSheet.image, px, py, (text.charAt(i) - 48) * 3, style * 6, 3, 6);
					px += 4;
					break;
			}
		}
	}

	private void drawEnemy(Graphics g, int slot) {
		// The low four bits of state choose the cell, so states 17, 33 and 49 reuse cell 1 with a
		// different motion.
		spriteSheet.selectFrame((enemies[slot].typeId - 3) * 2 + (enemies[slot].state & 0xf));
		int px = 0;
		int py = (slot >> 1) * 6 + 45;
		switch (enemies[slot].state) {
			case 0:
				// Attacking (state 0), the enemy is drawn beside the targeted hero instead of its
				// own slot.
				px = selectedSlot * -29 + 107 - 35;
				py = selectedSlot * 6 + 79;
				break;
			case 1:
				px = (slot >> 1) * -24 + 57;
				break;
			case 17:
			{
				// split in two halves sliding apart
				int cw = spriteSheet.image.getWidth();
				int ch = spriteSheet.image.getHeight();
				int top = py - ch;
				int left = (slot >> 1) * -24 + 57;
				GameScreen.drawClippedImage(g, spriteSheet.image, left - (stateTicks << 2), top, 0, 0, cw, ch >> 1);
				GameScreen.drawClippedImage(g, spriteSheet.image, left + (stateTicks << 2), top + (ch >> 1), 0, ch >> 1, cw, ch >> 1);
				return;
			}
			case 33:
				// State 33 shakes 3 pixels left on odd ticks and state 49 bobs vertically by one
				// pixel.
				px = (slot >> 1) * -24 + 57 - (stateTicks & 1) * 3;
				break;
			case 49:
				px = (slot >> 1) * -24 + 57;
				py += (stateTicks & 1) * 2 - 1;
				break;
		}
		g.drawImage(spriteSheet.image, px, py, 36);
	}

	private void drawBattleHero(Graphics g, int slot) {
		if ((partyMask & 1 << slot) == 0) {
			return;
		}
		// Combo hits (state 4) take their cell from the active hero's combo animation; other
		// states use the hero's block of 16 cells.
		if ((heroes[slot].state & 0xf) == 4) {
			spriteSheet.selectFrame(mapState.getHeroFrame(activeHero, hitIndex, impactIndex) + 39);
		} else {
			spriteSheet.selectFrame(heroes[slot].typeId * 16 + (heroes[slot].state & 0xf) + 67);
		}
		int px = 0;
		int py = slot * 6 + 79;
		if (slot == 1) {
			py -= 5;
		}
		// Home x is slot*-29+107 plus a per-slot byte of a packed constant; states 1, 4 and 50
		// move the hero next to the target enemy.
		switch (heroes[slot].state) {
			case 0:
				px = slot * -29 + 107 + 5;
				break;
			case 1:
				px = (selectedSlot >> 1) * -24 + 57 + (458757 >> slot * 8 & 0xff) + 36;
				py = (selectedSlot >> 1) * 6 + 45;
				break;
			case 2:
				px = slot * -29 + 107 + (328458 >> slot * 8 & 0xff);
				game.iconSheet.selectFrame(25 + slot);
				g.drawImage(game.iconSheet.image, px, py - (1974045 >> slot * 8 & 0xff), 20);
				break;
			case 3:
				px = slot * -29 + 107 + (328458 >> slot * 8 & 0xff);
				break;
			case 4:
			{
				int baseX = (selectedSlot >> 1) * -24 + 57 + (458757 >> slot * 8 & 0xff) + 36 + 10;
				int baseY = (selectedSlot >> 1) * 6 + 45 + 10;
				px = baseX + mapState.getHeroOffsetX(activeHero, hitIndex, impactIndex);
				py = baseY + mapState.getHeroOffsetY(activeHero, hitIndex, impactIndex);
				break;
			}
			case 17:
				px = slot * -29 + 107 + (458757 >> slot * 8 & 0xff);
				break;
			case 18:
				px = slot * -29 + 107 + (328458 >> slot * 8 & 0xff) - (stateTicks & 1) * 3;
				break;
			case 34:
				px = slot * -29 + 107 + (328458 >> slot * 8 & 0xff);
				break;
			case 50:
				px = (selectedSlot >> 1) * -24 + 57 + (458757 >> slot * 8 & 0xff) + 36 + 10;
				py = (selectedSlot >> 1) * 6 + 45 + 10;
				break;
		}
		g.drawImage(spriteSheet.image, px, py, 40);
	}

	/**
	 * Up and down keys move by 2, a neighbouring pair of slots; when that slot is dead, the cursor
	 * scans one slot at a time the same way and returns to the old slot at the edge.
	 */
	private void moveCursor(int key) {
		int v = selectedSlot;
		switch (key) {
			case -4:
			case -1:
			case 50:
			case 54:
				game.cursorSound.play();
				if (selectedSlot > 1) {
					selectedSlot -= 2;
					if ((enemyMask & 1 << selectedSlot) == 0) {
						for (selectedSlot = v - 1; (enemyMask & 1 << selectedSlot) == 0; --selectedSlot) {
							if (selectedSlot <= 0) {
								selectedSlot = v;
								break;
							}
						}
					}
				}
				break;
			case -3:
			case -2:
			case 52:
			case 56:
				game.cursorSound.play();
				if (selectedSlot < 4) {
					selectedSlot += 2;
					if ((enemyMask & 1 << selectedSlot) == 0) {
						for (selectedSlot = v + 1; (enemyMask & 1 << selectedSlot) == 0; ++selectedSlot) {
							if (selectedSlot >= 5) {
								selectedSlot = v;
								break;
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * A win splits reward evenly among living party heroes. Example: 100 over 3 gives 33 each.
	 * Per-hero gainExp results go into enemies[0].equipped, then the kind's win count, drop and
	 * goods count are updated.
	 */
	private void finishBattle(boolean won) {
		if (won) {
			game.battleTheme.play();
			int living = countLivingHeroes();
			enemies[0].dropId = -1;
			if (living > 0) {
				int share = enemies[0].experience / living;
				enemies[0].experience = share;
				for (int i = 0; i < 3; ++i) {
					enemies[0].equipped[i] = 0;
					if (heroes[i].hp > 0 && (partyMask & 1 << i) != 0) {
						enemies[0].equipped[i] = (short) heroes[i].gainExp(share);
						heroes[i].recordUse();
					}
				}
				Unit.winCounts[enemies[0].typeId]++;
				if (pickEnemyHerb(enemies[0].typeId) >= 0) {
					addEquip(enemies[0].dropId);
				}
				// intellect (the ATB threshold) of slot 0 is reused to carry the skill index raised here, or 0 when
				// none was. Index 0 is never raised, and counts stop at 99.
				enemies[0].intellect = toSlot(enemies[0].typeId);
				if (goodsCounts[enemies[0].intellect] < 99 && enemies[0].intellect != 0) {
					goodsCounts[enemies[0].intellect]++;
				} else {
					enemies[0].intellect = 0;
				}
			}
			game.scene.setViewPosition(game.scene.originTileX, game.scene.originTileY);
			game.nextState = 36; // battle outcome
			spriteSheet.clear();
			game.iconSheet.clear();
		} else {
			setMode(50);
			game.scene.setViewPosition(game.scene.originTileX, game.scene.originTileY);
			game.nextState = 16;
		}
	}

	private void setExitCode(boolean exitGame) {
		// A defeat leads to state 118 and exitGame to state 1.
		game.nextState = exitGame ? 1 : 118;
	}

	public void resetGame() {
		// New game: only hero 0 in the party and active, 100 gold, 3 herbs, 3 in goods slot 0, and
		// all heroes re-initialised at level 1.
		partyMask = 1;
		gold = 100; // set default gold
		herbsLeft = 3; // set default herbs
		for (int i = 0; i < 90; ++i) {
			equipCounts[i] = 0;
		}
		// Each hero starts with the first herb, armor and accessory of its group. The same indexes
		// are recorded in equipped below.
		equipCounts[0] = 1;
		equipCounts[48] = 1;
		equipCounts[16] = 1;
		equipCounts[32] = 1;
		equipCounts[64] = 1;
		equipCounts[56] = 1;
		equipCounts[72] = 1;
		equipCounts[78] = 1;
		equipCounts[84] = 1;
		for (int i = 0; i < 16; ++i) {
			goodsCounts[i] = 0;
		}
		goodsCounts[0] = 3;
		for (int i = 0; i < 3; ++i) {
			heroes[i].init(i, 1, true);
			heroes[i].baseHp = 4;
		}
		heroes[0].active = true;
		heroes[0].equipped[0] = 0;
		heroes[0].equipped[1] = 48;
		heroes[0].equipped[2] = 72;
		heroes[1].equipped[0] = 16;
		heroes[1].equipped[1] = 56;
		heroes[1].equipped[2] = 78;
		heroes[2].equipped[0] = 32;
		heroes[2].equipped[1] = 64;
		heroes[2].equipped[2] = 84;
	}
}
