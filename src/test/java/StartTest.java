/*
 * Drives the canvas with key presses and frame steps, then checks GameScreen.state, menu cursor
 * fields, SoundPlayer.volume and pixel counts in screen regions. Each test starts from Boot.canvas
 * or Boot.title, and the menu loops stop after five presses, so a cursor that never reaches its
 * target cannot spin forever.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 4 and 21: start-up, the title menu, exit, pause and resume. */
public class StartTest {
    @Test
    public void startReachesTheTitleThroughPromptWipeAndPressKey() throws Exception {
        GameCanvas c = Boot.canvas();
        GameScreen s = Boot.screen(c);
        assertEquals(7, s.state);
        assertTrue(Boot.ink(0, 76, 128, 13, 0) > 1000);   // highlight bar on 是
        Boot.press(c, -2, 1);
        assertEquals(0, SoundPlayer.volume);                      // 否
        assertTrue(Boot.ink(0, 99, 128, 13, 0) > 1000);
        Boot.press(c, 50, 1);
        assertEquals(255, SoundPlayer.volume);
        // Confirming starts a wipe, and the test waits twelve frames for it to reach state 8.
        Boot.press(c, 53, 2);
        assertEquals(0, s.state);                                 // the wipe
        Boot.frames(c, 12);
        assertEquals(8, s.state);                                 // 按任意键开始
        Boot.press(c, 49, 2);
        assertEquals(1, s.state);
    }

    @Test
    public void titleMenuCyclesAndTogglesSound() throws Exception {
        GameCanvas c = Boot.title();
        GameScreen s = Boot.screen(c);
        int start = Boot.field(Boot.screen(c), "cursor");
        // Five presses bring the cursor back to where it started.
        for (int i = 0; i < 5; i++) Boot.press(c, -4, 1);
        assertEquals(start, Boot.field(Boot.screen(c), "cursor"));                           // five entries wrap around
        for (int i = 0; i < 5 && Boot.field(Boot.screen(c), "cursor") != 2; i++) Boot.press(c, -3, 1);            // 音效
        // Fixing the volume first makes the two toggles below predictable.
        SoundPlayer.volume = 255;
        Boot.press(c, 53, 1);
        assertEquals(0, SoundPlayer.volume);
        Boot.press(c, 53, 1);
        assertEquals(255, SoundPlayer.volume);
        assertEquals(1, s.state);
    }

    /**
     * The timeout makes the test fail if run never returns.
     */
    @Test(timeout = 20000)
    public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
        GameCanvas c = Boot.title();
        for (int i = 0; i < 5 && Boot.field(Boot.screen(c), "cursor") != 4; i++) Boot.press(c, -3, 1);            // 退出游戏
        Boot.press(c, 53, 1);
        Gamelet.instance = Boot.midlet();
        c.run();                                                  // returns only once stop() was called
    }

    @Test
    public void pauseShowsItsScreenAndSoftKeyResumes() throws Exception {
        GameCanvas c = Boot.title();
        Boot.midlet().pauseApp();
        Boot.frames(c, 1);
        assertTrue(Boot.ink(0, 40, 128, 30, 0) > 50);   // 游戏暂停中
        assertTrue(Boot.ink(0, 110, 40, 18, 0) > 20);   // 继续, bottom left
        // The -7 soft key must leave the game paused; only -6 resumes it.
        Boot.press(c, -7, 1);
        assertTrue(GameCanvas.paused);
        Boot.press(c, -6, 1);
        assertFalse(GameCanvas.paused);
        Boot.frames(c, 1);
        // One frame after resuming, the screen is back in state 1.
        assertEquals(1, Boot.screen(c).state);
    }
}
