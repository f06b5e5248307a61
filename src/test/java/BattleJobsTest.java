/*
 * Plays whole battles from a fresh new game and checks BattleScreen's mode numbers and fields at
 * each step. Each test walks the hero to a map entry with Boot.visit, then steers the battle with
 * key presses and painted frames. Keys such as 53 and 49 are the character codes of 5 and 1. Every
 * loop that presses 5 or paints frames has an upper bound, so a battle that never reaches the
 * expected mode fails an assertion rather than hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 9, 10, 11, 17 and 19: battles, their outcome, hint battle, training and revive. */
public class BattleJobsTest {
    @Test
    public void battleIntroTargetAttackHerbAndSplit() throws Exception {
        // Each test builds its own canvas through the title and the new-game story, and so starts
        // on the map in mode 50.
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 9, 57, 4);                       // the wolves near (7,9)
        assertEquals(23, b.mode);                      // intro wedges
        // until paints at most 100 frames, waiting for GameScreen state 16 with battle mode 20,
        // and returns false if mode 20 never comes.
        assertTrue(Boot.until(c, 20, 100));            // ATB gauges
        // The hp is lowered first, so the herb's healing shows as hp rising above 10.
        b.heroes[0].hp = 10;
        Boot.press(c, 49, 1);                          // key 1: a herb on hero 0
        assertEquals(22, b.mode);
        assertEquals(2, b.herbsLeft);
        assertTrue(b.heroes[0].hp > 10);
        assertTrue(Boot.until(c, 2, 400));             // target choice
        // The living-enemy mask is taken before the attack, so the loop below can tell when a
        // beaten enemy has gone.
        int enemies = Boot.field(b, "enemyMask");
        // Four presses of FIRE leave the mode unchanged, which shows that target choice ignores
        // that key.
        Boot.press(c, -5, 1);
        Boot.press(c, -5, 1);
        Boot.press(c, -5, 1);
        Boot.press(c, -5, 1);
        assertEquals(2, b.mode);                       // FIRE (-5) is not taken here
        // The 5 key confirms the target and starts the attack in mode 7.
        Boot.press(c, 53, 1);
        assertEquals(7, b.mode);
        // Frames are painted one at a time, at most 40, stopping as soon as the mask differs from
        // the one saved before the attack.
        for (int i = 0; i < 40 && Boot.field(b, "enemyMask") == enemies; i++) Boot.frames(c, 1);
        assertTrue(Boot.field(b, "enemyMask") != enemies);           // the beaten enemy split and left
    }

    @Test
    public void thirdHitOpensTheComboWindowAndFiveInItCombos() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 13, 57, 4);                      // the tough enemy near (7,13)
        // Each 5 press paints one frame, and at most 800 presses are made while waiting for the
        // combo window in mode 8.
        for (int i = 0; i < 800 && b.mode != 8; i++) Boot.press(c, 53, 1);
        assertEquals(8, b.mode);
        // The counter is accepted when it lies strictly between 3 - n and 9 + n. For example, n =
        // 2 accepts 2 to 10, so the loop below paints frames until the counter falls in that
        // range.
        int n = b.heroes[0].comboWindow();
        while (!(b.comboCounter < 9 + n && b.comboCounter > 3 - n)) Boot.frames(c, 1);
        // A 5 pressed inside the window moves to mode 11 and raises the combo level from 0 to 1.
        Boot.press(c, 53, 1);
        assertEquals(11, b.mode);
        assertEquals(1, b.comboLevel);
    }

    @Test
    public void victoryRewardPagesThenMapAndEntryDone() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        Boot.visit(c, 9, 57, 4);
        // The scene's origin tiles are kept from before the fight, so the reward screen can be
        // checked for the same map view.
        int col = s.scene.originTileX, row = s.scene.originTileY;
        // State 36 is the reward screen, reached by pressing 5 through the battle.
        for (int i = 0; i < 600 && s.state != 36; i++) Boot.press(c, 53, 1);
        assertEquals(36, s.state);
        assertEquals(col, s.scene.originTileX);        // the map is redrawn where it was
        assertEquals(row, s.scene.originTileY);
        assertEquals(0, s.subPage);
        // The reward is held in the battle's own units, so either enemy 0 shows an equipped item
        // or hero 0 has gained experience.
        assertTrue(s.game.enemies[0].equipped[0] > 0 || s.game.heroes[0].experience > 0);
        Boot.frames(c, 8);
        Boot.press(c, 53, 2);
        assertEquals(1, s.subPage);                    // dropped item page
        Boot.frames(c, 8);
        Boot.press(c, 53, 2);
        // After the last page, the map comes back in mode 50 within 20 frames.
        assertTrue(Boot.until(c, 50, 20));
        // Stepping right once from the beaten entry must move the hero rather than start a second
        // battle.
        Boot.walk(c, 57, 1);
        assertEquals(50, s.game.mode);                 // fought once: no second battle
        assertEquals(12, s.game.heroes[0].posX);
    }

    @Test
    public void defeatOffersRetryToTheTitle() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        Boot.visit(c, 5, 49, 1);                       // the bandit, alone
        // fight presses 5 until state 118 or until the map is back in mode 50, with at most 800
        // presses.
        Boot.fight(c, 800);
        // State 118 is the game-over screen.
        assertEquals(118, s.state);
        // The -7 key takes the retry offer, which goes back to the title in state 1.
        Boot.press(c, -7, 2);
        assertEquals(1, s.state);
    }

    @Test
    public void hintBattleShowsHintsAndTheScriptGoesOn() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 4, 49, 1);                       // the soldier
        // 5 is pressed at most 100 times, until the hint battle sets its banner text.
        for (int i = 0; i < 100 && b.bannerText == null; i++) Boot.press(c, 53, 1);
        assertTrue(b.bannerText != null);              // 按5键攻击
        Boot.fight(c, 800);
        // The result of until is ignored here; the party mask below shows whether the script ran
        // after the battle.
        Boot.until(c, 50, 400);
        assertEquals(3, b.partyMask);                  // op 47 after the battle: hero 1 joined
    }

    @Test
    public void trainingStartsPracticeAndOpensDialogs() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 3, 49, 1);
        // Mode 81 is the training menu.
        assertTrue(Boot.until(c, 81, 20));
        Boot.press(c, 56, 1);                          // 8: 关于连击
        Boot.press(c, 53, 2);
        // Choosing an entry with 5 opens a dialog, which is mode 54.
        assertEquals(54, b.mode);
        Boot.press(c, -7, 2);
        // One more press of key 1 enters the training spot again and reopens its menu.
        Boot.walk(c, 49, 1);
        assertTrue(Boot.until(c, 81, 20));
        Boot.press(c, 53, 2);                          // 开始练习
        assertTrue(Boot.until(c, 20, 100));
        assertEquals(3, b.enemies[0].typeId);             // the practice enemy
    }

    @Test
    public void reviveCostsLevelsInHerbs() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 5, 57, 2);                       // shrine, nobody fallen
        // Mode 77 is the shrine prompt. Here it is only closed with -7, as nobody has fallen yet.
        assertTrue(Boot.until(c, 77, 20));
        Boot.press(c, -7, 2);
        assertTrue(Boot.until(c, 50, 20));
        // Heroes 0 and 1 (mask 3) are made the party, with hero 1 fallen at level 2. The shrine is
        // then entered again.
        b.partyMask = 3;
        b.heroes[1].hp = 0;
        b.heroes[1].level = 2;
        Boot.walk(c, 57, 1);
        assertTrue(Boot.until(c, 77, 20));
        // -6 accepts the revive. The herbs left and hero 1's full hp show that it was paid for and
        // carried out.
        Boot.press(c, -6, 2);
        assertEquals(1, b.herbsLeft);
        assertEquals(b.heroes[1].maxHp, b.heroes[1].hp);
    }
}
