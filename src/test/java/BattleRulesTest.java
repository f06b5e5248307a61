import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules battles rest on, driven through BattleScreen's own update and key handler. */
public class BattleRulesTest {
    private static GameCanvas c;
    private GameScreen s;
    private BattleScreen b;

    @BeforeClass
    public static void game() throws Exception {
        c = Boot.newGame();
    }

    @Before
    public void fresh() throws Exception {
        s = Boot.screen(c);
        b = s.game;
        b.resetGame();
        s.nextState = -1;
    }

    @Test
    public void formationsAndCountSetTheEnemies() throws Exception {
        int[] masks = {8, 34, 25, 29, 59, 63};
        for (int stage = 1; stage <= 6; stage++) {
            b.startBattle(2, 1, stage);
            assertEquals(masks[stage - 1], Boot.field(b, "enemyMask"));
            assertEquals(23, b.mode);
            assertEquals(11 * Integer.bitCount(masks[stage - 1]), b.enemies[0].experience);  // summed reward
        }
        b.startBattle(1, 0, 1);                        // training: count 0 weakens the enemy
        assertEquals(4, b.enemies[3].strength);
        assertEquals(20 - 5, b.enemies[3].hp);
        b.startBattle(1, 4, 1);                        // op 16: count 4 strengthens it
        assertEquals(8, b.enemies[3].strength);
        assertEquals(3, b.enemies[3].vitality);
        b.setMode(50);
        b.startBattle(2, 1, 7);                        // an empty formation starts nothing
        assertEquals(50, b.mode);
    }

    @Test
    public void atbHeroesWinTiesThenEnemiesPickALivingMember() throws Exception {
        b.startBattle(2, 1, 1);
        b.setMode(20);
        b.heroes[0].progress = 98 - b.heroes[0].maxProgress();
        b.enemies[3].progress = 98 - b.enemies[3].intellect;
        b.update();
        assertEquals(2, b.mode);                       // both ready: the hero acts
        assertEquals(0, Boot.field(b, "activeHero"));
        b.partyMask = 3;
        b.heroes[0].hp = 0;
        b.heroes[1].progress = 0;
        b.setMode(20);
        b.update();
        assertEquals(10, b.mode);                      // the enemy's turn
        for (int i = 0; i < 20; i++) {
            b.setMode(10);
            b.update();
            assertEquals(1, Boot.field(b, "selectedSlot"));   // never the fallen hero 0 or hero 2 outside the party
        }
        b.heroes[1].hp = 0;
        b.setMode(20);
        b.update();
        assertEquals(118, s.nextState);                // nobody left: defeat
    }

    @Test
    public void comboWindowBoundsAndCycle() throws Exception {
        b.startBattle(4, 1, 1);
        int n = b.heroes[0].comboWindow();
        b.setMode(8);
        b.comboCounter = 9 + n;                        // just above the window: a miss
        b.onKeyPressed(53);
        assertEquals(8, b.mode);
        assertEquals(50, b.heroes[0].state);
        b.comboCounter = 8 + n;                        // inside: a hit
        b.onKeyPressed(53);
        assertEquals(11, b.mode);
        assertEquals(1, b.comboLevel);
        b.comboLevel = 2;
        b.setMode(8);
        b.comboCounter = 4 - n;                        // the lower edge is inside, and level wraps to 0
        b.onKeyPressed(53);
        assertEquals(0, b.comboLevel);
        b.setMode(8);
        b.comboCounter = 3 - n;
        b.onKeyPressed(53);
        assertEquals(8, b.mode);
        b.comboCounter = 1;                            // the window runs out: back to ATB
        b.update();
        assertEquals(20, b.mode);
    }

    @Test
    public void herbsHealUpToMaxOnlyLivingMembersWhileTheyLast() throws Exception {
        b.startBattle(2, 1, 1);
        b.setMode(20);
        b.heroes[0].hp = b.heroes[0].maxHp - 3;
        b.onKeyPressed(49);
        assertEquals(22, b.mode);
        assertEquals(b.heroes[0].maxHp, b.heroes[0].hp);   // capped at maxHp
        assertEquals(2, b.herbsLeft);
        b.setMode(20);
        b.onKeyPressed(50);                            // hero 1 is not in the party
        b.heroes[0].hp = 0;
        b.onKeyPressed(49);                            // hero 0 has fallen
        assertEquals(20, b.mode);
        assertEquals(2, b.herbsLeft);
        b.heroes[0].hp = 1;
        b.herbsLeft = 0;
        b.onKeyPressed(49);
        assertEquals(20, b.mode);
        assertEquals(1, b.heroes[0].hp);
    }

    @Test
    public void victorySharesExperienceCountsWinsAndDropsAnItemOnce() throws Exception {
        b.partyMask = 3;
        b.startBattle(4, 1, 1);                        // kind 6: material 3 and item 7 for a party of heroes 0, 1
        b.enemies[0].experience = 41;
        Unit.winCounts[6] = 0;
        b.goodsCounts[3] = 98;
        Boot.set(b, "enemyMask", 0);
        b.update();
        assertEquals(36, s.nextState);
        assertEquals(20, b.enemies[0].experience);     // 41 over two living heroes
        assertEquals(1, Unit.winCounts[6]);
        assertEquals(99, b.goodsCounts[3]);
        assertEquals(3, b.enemies[0].intellect);       // the material shown on the reward page
        int drop = b.enemies[0].dropId;
        assertTrue(drop == 7 || drop == 23);
        assertEquals(1, b.equipCounts[drop]);
        b.equipCounts[7] = b.equipCounts[23] = 1;
        b.startBattle(4, 1, 1);
        Boot.set(b, "enemyMask", 0);
        b.update();
        assertEquals(99, b.goodsCounts[3]);            // counts stop at 99
        assertEquals(0, b.enemies[0].intellect);
        assertEquals(-1, b.enemies[0].dropId);         // an item already held is not dropped again
    }
}
