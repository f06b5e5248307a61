/*
 * Works the in-game menu from the map. -6 opens it in state 20, each -2 press moves down one
 * entry, and 5 chooses. The tests cover status and equipment (state 32), the herb exchange (state
 * 25), the item list (state 33) and save slots (state 41). The save test writes two slots, then
 * starts the program again through Boot.title and loads slot 1. It compares the loaded hero,
 * party, herbs and static win counts with what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 12 to 16: the in-game menu, status and equipment, items, herb exchange, save and continue. */
public class MenuJobsTest {
    /** Menu entry n (0 继续游戏 .. 5 归隐山林) chosen with 5 from the map. */
    static void menu(GameCanvas c, int n) throws Exception {
        // The helper assumes the menu opens with its cursor on entry 0, so n presses of -2 reach
        // entry n.
        Boot.press(c, -6, 2);
        for (int i = 0; i < n; i++) Boot.press(c, -2, 1);
        Boot.press(c, 53, 2);
    }

    @Test
    public void menuBackResumeAndRetire() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        Boot.press(c, -6, 2);
        assertEquals(20, s.state);
        // -7 closes the menu back to the map in state 16. Choosing entry 0 resumes in the same
        // way.
        Boot.press(c, -7, 2);
        assertEquals(16, s.state);
        menu(c, 0);
        assertEquals(16, s.state);
        Boot.walk(c, 57, 2);                           // item 1 held
        // Sixty frames let the pickup notice end before the menu is opened.
        Boot.frames(c, 60);
        menu(c, 5);                                    // 归隐山林 -> 想休息么
        // Mode 69 asks for confirmation. 5 accepts it and goes to the title.
        assertEquals(69, s.game.mode);
        Boot.press(c, 53, 2);
        assertEquals(1, s.state);
        assertEquals(1, s.game.herbsSeen[1]);
    }

    @Test
    public void statusSwitchesHeroAndEquips() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        Boot.walk(c, 57, 2);                           // item 1: hero 0's second herb
        Boot.frames(c, 60);
        // Hero 1 is added to the party, so the status screen can switch to it.
        s.game.partyMask = 3;
        menu(c, 3);
        assertEquals(32, s.state);
        Boot.press(c, -4, 1);
        assertEquals(1, Boot.field(s, "slot"));       // hero 1
        Boot.press(c, -4, 1);
        // -4 cycles the shown hero over party members only, so hero 2 is skipped and the slot
        // wraps to 0.
        assertEquals(0, Boot.field(s, "slot"));       // hero 2 is not in the party
        // Moving down to the herb row and pressing -4 then 5 equips hero 0's next herb, item 1.
        Boot.press(c, -2, 1);                          // the herb row
        Boot.press(c, -4, 1);
        Boot.press(c, 53, 1);
        assertEquals(1, s.game.heroes[0].equipped[0]);
        s.game.equipCounts[72] = 0;                     // hero 0 owns nothing in the third row
        Boot.press(c, -2, 1);
        Boot.press(c, -2, 1);
        Boot.press(c, 53, 1);
        assertEquals(72, s.game.heroes[0].equipped[2]);
        Boot.press(c, -7, 2);
        assertEquals(16, s.state);
    }

    @Test
    public void exchangeTradesItemsForHerbs() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        Boot.visit(c, 2, 57, 2);                       // (5,2) exchange
        assertEquals(25, s.state);
        int herbs = s.game.herbsLeft;
        // Each 5 press trades one of goods 0 for itemData[8] herbs, taking the count from 3 to 2.
        Boot.press(c, 53, 1);
        assertEquals(2, s.game.goodsCounts[0]);
        assertEquals(herbs + Unit.itemData[8], s.game.herbsLeft);
        // Three more presses take the count from 2 to 0. The last press finds none left, and the
        // count stays at 0.
        Boot.press(c, 53, 1);
        Boot.press(c, 53, 1);
        Boot.press(c, 53, 1);
        assertEquals(0, s.game.goodsCounts[0]);
        Boot.press(c, -7, 2);
        assertEquals(16, s.state);
    }

    @Test
    public void itemListPagesByTwoAndShowsNoItems() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        // Two more goods kinds are added to the one the new game already holds, making three
        // entries in the list.
        s.game.goodsCounts[2] = 1;
        s.game.goodsCounts[5] = 4;
        menu(c, 4);
        assertEquals(33, s.state);
        // The list is a string of char pairs, id then count. Three kinds give length 6, and the
        // third pair is id 5 with count 4.
        assertEquals(3, s.items.length() / 2);
        assertEquals(5, s.items.charAt(4));
        assertEquals(4, s.items.charAt(5));            // id then count
        assertEquals(2, Boot.field(s, "listPageCount"));
        // Two items fit on a page. The first -2 moves within page 0, and the second moves to page
        // 1.
        Boot.press(c, -2, 1);
        assertEquals(0, Boot.field(s, "listPage"));
        Boot.press(c, -2, 1);
        assertEquals(1, Boot.field(s, "listPage"));
        Boot.press(c, -2, 1);
        assertEquals(2, Boot.field(s, "cursor"));      // stops at the last item
        Boot.press(c, -7, 2);
        // All 16 goods kinds are cleared, so the list that opens next is empty.
        for (int i = 0; i < 16; i++) s.game.goodsCounts[i] = 0;
        menu(c, 4);
        assertEquals(0, s.items.length());             // 无道具
    }

    @Test
    public void saveThenContinueAfterARestart() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        BattleScreen b = s.game;
        Boot.walk(c, 57, 2);                           // item 1, at (9,2)
        Boot.frames(c, 60);
        // Experience, herbs and party are changed before saving, so the loaded game can show they
        // were stored.
        b.heroes[0].gainExp(300);
        b.herbsLeft = 7;
        b.partyMask = 3;
        // Three presses of 7 move the hero from posY 2 to 5 before the save.
        Boot.walk(c, 55, 3);
        menu(c, 1);                                    // 记录游戏 -> 要记录么
        Boot.press(c, 53, 2);
        // State 41 is the slot choice. 5 on the first slot writes slot 0 and returns to the map.
        assertEquals(41, s.state);
        Boot.press(c, 53, 2);                          // slot 0
        assertEquals(16, s.state);
        Unit saved = b.heroes[0];
        // Win count 3 is 5 only while slot 1 is written. It is then set back to 0, so a loaded 5
        // can only come from slot 1.
        Unit.winCounts[3] = 5;
        Boot.frames(c, 30);
        menu(c, 1);
        Boot.press(c, 53, 2);
        Boot.press(c, -2, 1);
        Boot.press(c, 53, 2);                          // slot 1
        assertEquals(16, s.state);
        Unit.winCounts[3] = 0;

        GameCanvas again = Boot.title();               // a new start of the program
        GameScreen s2 = Boot.screen(again);
        assertEquals(1, Boot.field(s2, "cursor"));     // 继续游戏, as slot 0 holds a save
        Boot.press(again, 53, 2);
        assertEquals(41, s2.state);
        // -2 moves to slot 1, the second save, before 5 loads it.
        Boot.press(again, -2, 1);
        Boot.press(again, 53, 2);                      // slot 1
        assertTrue(Boot.until(again, 50, 200));
        BattleScreen b2 = s2.game;
        Unit h = b2.heroes[0];
        assertEquals(0, TileMapRenderer.levelIndex);
        // The hero is back where it was saved, at posX 9, posY 5.
        assertEquals(9, h.posX);
        assertEquals(5, h.posY);
        assertEquals(3, b2.partyMask);
        assertEquals(7, b2.herbsLeft);
        assertEquals(1, b2.equipCounts[1]);
        assertEquals(saved.level, h.level);
        assertEquals(saved.experience, h.experience);
        assertEquals(saved.maxHp, h.maxHp);
        assertEquals(4, h.baseHp);
        assertEquals(48, h.equipped[1]);
        assertEquals(5, Unit.winCounts[3]);
    }
}
