import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The data files read through GameScreen.init and loadResources, as GameCanvas calls them. */
public class DataTest {
    @Test
    public void everyTableReadsBackInStep() throws Exception {
        GameScreen s = Boot.screen(Boot.canvas());
        MapState m = s.game.mapState;
        assertEquals(17, Unit.classCount);
        assertEquals(90, Unit.itemCount);
        assertEquals(112, m.listSize);
        assertEquals(m.chunkCount * 4, m.scriptCommands.length);
        assertEquals(7, m.triggerFired.length);
        assertEquals(3, ((TextBlock) Boot.get(s, "endingText")).lineCount);
        assertEquals(106, s.itemNames.lineCount);
        assertTrue(s.textBlocks[0].lineCount > 4);
        assertEquals(8, s.scene.imageCount);           // the frame table, read after the five text blocks
        assertEquals(19, m.entryCount);                // the entries, the last table
        assertEquals(1, m.levels[m.entryCount - 1]);    // level 1's boss at (3,1), script 14
        assertEquals(3, m.xs[m.entryCount - 1]);
        assertEquals(14, m.values[m.entryCount - 1]);
        assertTrue(s.iconSheet.createImage(35) != null);
        assertTrue(s.game.readText(135) != null);
    }
}
