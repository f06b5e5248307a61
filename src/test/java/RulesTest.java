/*
 * Checks the game rules in Unit and the storage in SaveStore against small hand-built tables
 * rather than real game data. The @Before method replaces Unit's static class, item and
 * learn-count arrays before each test, so tests share no changes made by earlier ones. Tests then
 * drive experience, damage, equipment, proficiency and owned-item searches through Unit. SaveStore
 * is checked for entry size, truncation, range and persistence across instances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the battles, the status screen and the save rest on. */
public class RulesTest {
    @Before
    public void tables() {
        // Three class records of 14 bytes each; the offsets 14 and 28 below address the second and
        // third class.
        Unit.classData = new byte[3 * 14];
        Unit.classData[0] = 20; Unit.classData[1] = 5; Unit.classData[2] = 30;
        Unit.classData[4] = 20; Unit.classData[9] = 3;
        Unit.classData[14 + 1] = 4; Unit.classData[14 + 4] = 2;
        Unit.classData[28 + 5] = -3; Unit.classData[28 + 10] = 2;
        Unit.itemData = new byte[90 * 10];
        Unit.learnCounts = new byte[270];
        for (int i = 0; i < 90; i++) {
            // The byte at offset 0 splits the 90 items into three groups: item 50 gets 1 and item
            // 72 gets 2.
            Unit.itemData[i * 10] = (byte) (i < 48 ? 0 : i < 72 ? 1 : 2);
            // The byte at offset 1 cycles through 1, 2 and 4, for example item 4 gets 1 << (4 % 3)
            // = 2.
            Unit.itemData[i * 10 + 1] = (byte) (1 << (i % 3));
        }
    }

    @Test
    public void levelsAndExperience() {
        Unit u = new Unit(null);
        u.init(0, 1, true);
        assertEquals(100, u.maxHp);
        // Nineteen points stay below the first threshold of 20, which the call reports as -1.
        assertEquals(-1, u.gainExp(19));
        // level 1 -> 2 at 20, level 2 -> 3 at 40, level 3 -> 4 at 80: two levels in one call
        assertEquals(6, u.gainExp(41));
        assertEquals(3, u.level);
        assertEquals(106, u.hp);
        Unit e = new Unit(null);
        e.init(2, 4, false);
        assertEquals(30 + 8, e.experience);
    }

    @Test
    public void damageUsesDefenceAndStopsAtZero() {
        Unit u = new Unit(null);
        u.init(1, 1, false);
        u.receiveAttack(5, 0, -1);        // 5 + 2 against vitality 4
        // The hit lands for 5 + 2 - 4 = 3.
        assertEquals(-3, u.popup);
        assertEquals(7, u.hp);
        assertEquals(0x21, u.state);
        u.receiveAttack(1, 0, -1);        // 3 against 4: a miss, never a heal
        assertEquals(0, u.popup);
        // Damage far above the remaining hp must clamp hp to 0 rather than go negative.
        u.receiveAttack(50, 0, -1);
        assertEquals(0, u.hp);
        assertEquals(0x11, u.state);
    }

    @Test
    public void equipmentBonusAndProficiency() {
        Unit u = new Unit(null);
        u.init(0, 1, true);
        // One item from each group: 0, 48 and 72.
        u.equipped[0] = 0; u.equipped[1] = 48; u.equipped[2] = 72;
        Unit.itemData[0 * 10 + 2] = 10;
        Unit.itemData[48 * 10 + 2] = 10;
        // The result is 40, which is 20 above class 0's base byte of 20; only items 0 and 48 were
        // given byte 2 = 10.
        assertEquals(40, u.getStat(0));
        for (int i = 0; i < 120; i++) u.recordUse();
        // The 120 uses stop counting at 99.
        assertEquals(99, Unit.getLearnCount(0, 0));
        // 20 * 99 / 100 is 1980 / 100, which integer division cuts to 19, so 59 in all.
        assertEquals(20 + 20 + 20 * 99 / 100, u.getStat(0));
    }

    @Test
    public void ownedItemSearch() {
        byte[] owned = new byte[90];
        owned[3] = 1; owned[6] = 2; owned[50] = 1; owned[9] = 0;
        // Items 3 and 6 count: both are in group 0 with mask 1. Item 9 has the same mask but a
        // count of 0, and item 50 is in group 1.
        assertEquals(2, Unit.countMatches(owned, 0, 1));
        // The index is zero-based, so 1 picks the second match, item 6.
        assertEquals(6, Unit.findNth(owned, 0, 1, 1));
        assertEquals(-1, Unit.findNth(owned, 0, 1, 2));
        assertEquals(-1, Unit.findNth(owned, 0, 1, 3));
        assertEquals(50, Unit.findNext(6, owned, -1, 0, false));
        assertEquals(3, Unit.findNext(50, owned, -1, 0, true));
        assertEquals(-1, Unit.findNext(50, owned, -1, 0, false));
    }

    @Test
    public void saveStorePacksLittleEndianFields() throws Exception {
        // The midlet is set up before any SaveStore is created.
        Boot.midlet();
        SaveStore s = new SaveStore();
        int ref = 537461390;              // 2 bytes an entry, 9 entries
        assertEquals(9, SaveStore.sizeOf(ref));
        int neighbour = s.read(ref, 3);   // a save test may have filled slot 1
        s.write(0x1234, ref, 4);
        s.write(0x1FFFF, ref, 5);         // cut to its 2 bytes
        assertEquals(0x1234, s.read(ref, 4));
        assertEquals(0xFFFF, s.read(ref, 5));
        // Writes to entries 4 and 5 must not spill into entry 3.
        assertEquals(neighbour, s.read(ref, 3));
        // An index far past the nine entries reads as 0.
        assertEquals(0, s.read(ref, 10000));
        s.write(1, 268632064, 0);
        assertEquals(1, s.recordExists(268632064));
        s.flush();
        // A new SaveStore reads the value only if flush wrote it out.
        assertTrue(new SaveStore().read(ref, 4) == 0x1234);
    }
}
