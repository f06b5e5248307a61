/*
 * Drives the map side of the game through a real canvas: the help screen, the new-game story,
 * walking and blocked tiles, map entries, scripts, random encounters, the place list, and the
 * ending. Hero posY is twice the map row (row 1 is posY 2, row 8 is posY 16), which is why
 * Boot.visit steps 2 * y - posY times. Each arrow or digit press moves the hero one unit unless a
 * wall or an entry stops it. Mode and state numbers are read straight off BattleScreen and
 * GameScreen after each press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3, 5, 6, 7, 8, 18 and 20: help, new game, the map, its entries, scripts, places, ending. */
public class MapJobsTest {
    @Test
    public void helpHasTabsPagesAndBack() throws Exception {
        GameCanvas c = Boot.title();
        GameScreen s = Boot.screen(c);
        Boot.choose(c, 3);
        assertEquals(4, s.state);
        // The first help tab has two pages.
        assertEquals(2, s.textPageCount);
        // -2 turns to the next page. A second press leaves the page index at 1, the last page.
        Boot.press(c, -2, 1);
        assertEquals(1, s.pageIndex);
        Boot.press(c, -2, 1);
        assertEquals(1, s.pageIndex);                 // stays on the last page
        // -4 moves to the next tab, cursor 1, and starts it again at page 0.
        Boot.press(c, -4, 1);
        assertEquals(1, Boot.field(s, "cursor"));     // 操作
        assertEquals(0, s.pageIndex);
        // -7 leaves help and returns to the title in state 1.
        Boot.press(c, -7, 2);
        assertEquals(1, s.state);
    }

    @Test
    public void newGameRunsStoryScriptAndLoadingToTheMap() throws Exception {
        // The game starts from the title rather than from newGame, so the story can be watched
        // without being skipped.
        GameCanvas c = Boot.title();
        GameScreen s = Boot.screen(c);
        Boot.choose(c, 0);
        // State 116 is the story shown after choosing a new game.
        assertEquals(116, s.state);
        boolean loading = false;
        // At most 400 frames are painted. loading records whether mode 72, the loading screen, was
        // seen on any frame before the map appears.
        for (int i = 0; i < 400 && s.game.mode != 50; i++) {
            Boot.frames(c, 1);                        // the story ends by itself
            loading |= s.game.mode == 72;
        }
        assertTrue(loading);
        assertEquals(50, s.game.mode);
        assertEquals(0, TileMapRenderer.levelIndex);
        // The hero starts on level 0 at column 4, row 1 (posX 8, posY 2), with only hero 0 in the
        // party.
        assertEquals(8, s.game.heroes[0].posX);
        assertEquals(2, s.game.heroes[0].posY);
        assertEquals(1, s.game.partyMask);
    }

    @Test
    public void walkingStepsAndStopsAtBlockedTiles() throws Exception {
        GameCanvas c = Boot.newGame();
        Unit h = Boot.screen(c).game.heroes[0];
        TileMapRenderer scene = Boot.screen(c).scene;
        Boot.walk(c, 51, 1);                           // 3: up
        assertEquals(1, h.posY);
        // Fifteen presses from posY 1 reach posY 16, which is row 8.
        Boot.walk(c, 55, 15);                          // 7: down to row 8
        assertEquals(16, h.posY);
        // The leader's map position is turned into a screen y, first by MapState and then by the
        // scene's camera. It must fall in the band 48 to 79 of the 128-pixel screen.
        int y = scene.toScreenY(MapState.toScreenY(h.posX, h.posY));
        assertTrue(y >= 48 && y < 80);                 // the camera follows the leader
        Boot.walk(c, 49, 4);                           // 1: x 4 -> 3, then the wall at x 2
        // From posX 8, only two units are walked before the wall. posX 6 is column 3, and the last
        // presses do not move the hero.
        assertEquals(6, h.posX);
        Boot.walk(c, 57, 1);                           // 9
        assertEquals(7, h.posX);
    }

    @Test
    public void entriesDialogPickupOnceAndStone() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.walk(c, 49, 1);                           // (3,1) dialog
        // Mode 54 is the dialog. The 5 key advances it and -7 closes it back to the map.
        assertEquals(54, b.mode);
        Boot.press(c, 53, 2);
        Boot.press(c, -7, 2);
        assertEquals(50, b.mode);
        Boot.walk(c, 57, 2);                           // (5,1) pickup
        // Mode 74 shows the picked-up item, and item 1 is now held once.
        assertEquals(74, b.mode);
        assertEquals(1, b.equipCounts[1]);
        // Sixty frames let the pickup notice end before the hero walks again.
        Boot.frames(c, 60);
        Boot.walk(c, 57, 1);
        assertEquals(1, b.equipCounts[1]);              // once
        // The hero passes over the emptied spot and reaches posX 10.
        assertEquals(10, b.heroes[0].posX);
        // Two presses of 1 take posX from 10 back to 8, the path column that visit starts from.
        Boot.walk(c, 49, 2);
        Boot.visit(c, 6, 57, 2);                       // (5,6) stone blocks once
        // The stone holds the hero at posX 9 once. The next press goes through.
        assertEquals(9, b.heroes[0].posX);
        Boot.walk(c, 57, 1);
        assertEquals(10, b.heroes[0].posX);
    }

    @Test
    public void scriptsBranchOnCountersAndChangeTheMap() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        // Tile (2,11) is blocked until the lever's script opens it.
        assertFalse(Boot.screen(c).scene.isWalkable(2, 11));
        Boot.visit(c, 6, 49, 1);                       // (3,6) lever
        // Two frames let the script set its message text.
        Boot.frames(c, 2);
        assertEquals("\u95e8\u5f00\u4e86", Boot.get(b, "messageText"));     // 门开了
        Boot.until(c, 50, 200);
        assertTrue(Boot.screen(c).scene.isWalkable(2, 11));
        // Counter 2 counts the pulls, and the script's branch reads it.
        assertEquals(1, b.mapState.counters[2]);
        // Pulling a second time takes the script's other branch, with a different message.
        Boot.walk(c, 49, 1);                           // second pull: the else branch
        Boot.frames(c, 2);
        assertEquals("\u95e8\u65e9\u5df2\u5f00\u4e86", Boot.get(b, "messageText"));
        Boot.until(c, 50, 200);
        assertEquals(2, b.mapState.counters[2]);
    }

    @Test
    public void visitorScriptShowsWalksHidesAndFillsTheParty() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 4, 57, 2);                       // (5,4) visitor
        // The visitor, hero 2, is made active by the script.
        assertTrue(b.heroes[2].active);                // shown (op 17), then walks (op 0)
        assertTrue(Boot.until(c, 54, 300));
        assertEquals(11, b.heroes[2].posX);            // shown on x 8, 2 tiles left and the step of the advancing tick
        Boot.press(c, -7, 2);
        // Closing the dialog lets the script finish. The visitor is hidden and the party mask
        // becomes 7, heroes 0, 1 and 2.
        assertTrue(Boot.until(c, 50, 300));
        assertTrue(!b.heroes[2].active);               // hidden (op 18)
        assertEquals(7, b.partyMask);                  // op 28
    }

    @Test
    public void randomEncountersWhereTheScriptSetARange() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 3, 57, 2);
        // Mode 75 is the place list. Choosing with 5 runs the script that sets the encounter
        // range.
        Boot.until(c, 75, 50);
        Boot.press(c, 53, 2);                          // north: op 33 1,2
        Boot.until(c, 50, 400);
        assertEquals(2, b.mapState.encounterMax);
        // The hero walks down and up in runs of eight presses, so it stays on open ground. This
        // goes on for at most 200 presses, until a random battle starts in mode 23.
        for (int i = 0; i < 200 && b.mode == 50; i++) Boot.walk(c, i / 8 % 2 == 0 ? 55 : 51, 1);
        assertEquals(23, b.mode);
    }

    @Test
    public void placeListRunsTheChosenPlace() throws Exception {
        GameCanvas c = Boot.newGame();
        BattleScreen b = Boot.screen(c).game;
        Boot.visit(c, 3, 57, 2);                       // (5,3) place list
        assertTrue(Boot.until(c, 75, 50));
        // Places 0 and 3 are unlocked and place 1 is not, so moving the cursor skips place 1.
        assertEquals(1, b.mapState.flags[0]);
        assertEquals(1, b.mapState.flags[3]);
        assertEquals(0, b.mapState.flags[1]);
        Boot.press(c, -2, 1);                          // 3 -> 0, the next unlocked place
        assertEquals(0, Boot.field(b, "cursorIndex"));
        // -1 moves the cursor before 5 chooses. The chosen place loads level 1.
        Boot.press(c, -1, 1);
        Boot.press(c, 53, 2);
        assertTrue(Boot.until(c, 50, 400));
        assertEquals(1, TileMapRenderer.levelIndex);   // north
        // One frame paints the new level before its edges are checked for ink.
        Boot.frames(c, 1);
        // Half a tile before column 0 (left) and before row 0 (top right) stays black.
        assertEquals(0, Boot.ink(0, 24, 8, 8, 0) + Boot.ink(116, 0, 8, 6, 0));
    }

    @Test
    public void endingScrollsToTitleAndNextGameHasEverythingSeen() throws Exception {
        GameCanvas c = Boot.newGame();
        GameScreen s = Boot.screen(c);
        // Item 1 is picked up, so it counts as seen for the next game.
        Boot.walk(c, 57, 2);                           // (5,1) item 1 seen
        Boot.frames(c, 60);
        Boot.walk(c, 49, 1);
        Boot.visit(c, 7, 49, 1);                       // (3,7) ending
        // 5 is pressed through the ending's dialog, at most 600 times, until state 117, the ending
        // scroll.
        for (int i = 0; i < 600 && s.state != 117; i++) Boot.press(c, 53, 1);
        assertEquals(117, s.state);
        // The ending scrolls by itself. Frames are painted until it leaves state 117 for the title
        // in state 1.
        for (int i = 0; i < 600 && s.state == 117; i++) Boot.frames(c, 1);
        assertEquals(1, s.state);
        // Twelve frames are painted before choosing, matching how Boot.title lets the title
        // settle.
        Boot.frames(c, 12);
        Boot.choose(c, 0);
        Boot.frames(c, 10);
        Boot.press(c, -6, 1);
        Boot.until(c, 50, 300);
        // In the next game item 1 is held again, because it was seen before. Item 2, never taken,
        // stays at 0.
        assertEquals(1, s.game.equipCounts[1]);
        assertEquals(0, s.game.equipCounts[2]);
    }
}
