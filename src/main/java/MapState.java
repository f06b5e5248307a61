/*
 * Holds one map's placed entries, script data, triggers, slots and attack animation tables, all
 * read from binary streams, together with the party's walking state. It also moves heroes across
 * the map. Each move method tries a half-tile step and calls findHitAt to look for a live entry
 * under the leader. On a hit it dispatches through applyHit and undoes the step; otherwise it
 * undoes the step when the scene reports the tile as not walkable. handleIdle and tryRandomEvent
 * continue from the hit fields and the tick counter those moves leave behind. saveEntity and
 * loadEntity copy party, hero and map progress to and from a SaveStore slot, reading the same keys
 * in the same order. slotState, triggerFired and done are allocated only by the read methods, so
 * those must run first.
 */
import java.io.DataInputStream;

public final class MapState {

    //游戏地图数据
    public byte[] levels;
    /**
     * Together with levels, the arrays xs, ys, kinds and values run in parallel, indexed by entry
     * number. xs and ys are tile coordinates, compared against a hero position shifted right by
     * one, and kinds selects what applyHit does.
     */
    public byte[] xs;
    public byte[] ys;
    public byte[] kinds;
    public byte[] values;
    /**
     * Eight progress flags. reset replaces the array, and saveEntity and loadEntity copy it
     * through the save store by index.
     */
    public byte[] flags;
    /**
     * encounterMin and encounterMax bound the enemy index that tryRandomEvent draws; they are
     * saved per slot as single bytes.
     */
    public int encounterMin;
    public String placeNames = " \u72fc\u7a9d  \u6843\u6e90  \u8d3c\u7a9d  \u5317\u5e73 \u4e09\u6e05\u89c2 \u9ec4\u5dfe\u8d3c\u5de2\u864e\u7262\u5173 \u901a\u5929\u5854 ";
    /**
     * done[i] becomes 1 once entry i has been handled, which makes findHitAt skip it. markDone and
     * unmarkDone set it by level and tile, and reset clears it.
     */
    public byte[] done;
    public int encounterMax;
    //地图数据
    public short[] stepIndexes;
    /**
     * scriptCommands holds four bytes per chunk, chunkCount chunks in all, and stepIndexes holds
     * listSize shorts; both are filled by readScripts.
     */
    public byte[] scriptCommands;
    public int chunkCount;
    public int listSize;
    //移动相关
    public int tick = 0;
    /**
     * entryCount bounds every loop over the entry arrays, including the done loops in saveEntity
     * and loadEntity.
     */
    public int entryCount;
    /**
     * hitIndex, hitKind and hitValue record the entry findHitAt last matched. They persist after
     * the move, so handleIdle acts on the most recent hit even when later steps found none.
     */
    public int hitIndex;
    public int hitKind;
    public int hitValue;

    //用户状态
    public short[] counters;
    /**
     * Backing store for saves. Writes go under a numeric key and an index, and flush is called
     * once a batch of writes is done.
     */
    public SaveStore stateWriter;
    /**
     * One element per trigger: triggerLinks holds an image index plus one, and triggerFired
     * becomes 1 once triggerAt has fired that trigger.
     */
    public byte[] triggerLevels;
    public byte[] triggerXs;
    public byte[] triggerYs;
    public byte[] triggerLinks;
    public byte[] triggerFired;
    public int triggerCount;
    public GameScreen game;

    /**
     * Attack animation tables, filled by readRanges and read by the get methods below.
     */
    public int rangeCount;
    public int cellCount;
    /**
     * rangeStarts[hero] is that hero's first slot in indexValues and impactCounts; hits 1 to 4 use
     * that slot and the three after it.
     */
    public byte[] rangeStarts;
    public int indexCount;
    public byte[] heroFrames;
    public short[] heroOffsetX;
    public short[] heroOffsetY;
    public byte[] effectFrames;
    public short[] effectOffsetX;
    public short[] effectOffsetY;
    /**
     * For each slot, indexValues holds the first cell in the six per-cell arrays.
     */
    public short[] indexValues;
    public byte[] impactCounts;

    /**
     * Slots read by readSlots: four data bytes each, plus slotState, which is 0, 1 after
     * markVisited or 2 after markLocked.
     */
    public int slotCount;
    public byte[] slotA;
    public byte[] slotB;
    public byte[] slotC;
    public byte[] slotD;
    public byte[] slotState;

    /**
     * Only counters and flags are allocated here; the entry, trigger, slot and range arrays stay
     * null until their read methods run.
     */
    public MapState(GameScreen game) {
        this.game = game;
        this.stateWriter = new SaveStore();
        this.counters = new short[20];
        flags = new byte[8];
    }

    /**
     * Returns to a fresh game: only hero 0 stays active and every hero's frame is 1. Counters,
     * learn counts, trigger and slot state, win counts, flags and done marks all drop to zero.
     */
    public final void reset() {
        game.game.resetGame();
        this.encounterMax = 0;
        this.encounterMin = 0;
        game.game.scriptRunning = false;
        game.game.needsReturn = false;
        for (int i = 0; i < 3; i++) {
            game.game.heroes[i].frame = 1;
            game.game.heroes[i].active = false;
        }
        this.game.game.heroes[0].active = true;
        for (int i = 0; i < 20; i++) {
            counters[i] = 0;
        }
        // Unit.learnCounts is cleared over a fixed 270 entries.
        for (int i = 0; i < 270; i++) {
            Unit.learnCounts[i] = 0;
        }
        for (int i = 0; i < triggerCount; i++) {
            triggerFired[i] = 0;
        }
        for (int i = 0; i < slotCount; i++) {
            slotState[i] = 0;
        }
        for (int i = 0; i < Unit.classCount; i++) {
            Unit.winCounts[i] = 0;
        }
        flags = new byte[8];
        for (int i = 0; i < 8; i++) {
            flags[i] = 0;
        }
        // The loops over triggerCount, slotCount and entryCount do nothing if the matching read
        // method has not run, since those counts start at 0.
        for (int i = 0; i < entryCount; i++) {
            done[i] = 0;
        }
        game.game.scriptRunning = false;
        game.game.needsReturn = false;
        // When the game is paused, every item marked in herbsSeen gets an equipment count of 1 and
        // the paused flag is cleared; herbsSeen itself is kept.
        if (game.paused) {
            int count = SaveStore.sizeOf(274336099);
            for (int i = 0; i < count; i++) {
                if (game.game.herbsSeen[i] == 1) {
                    game.game.equipCounts[i] = 1;
                }
            }
            game.paused = false;
            return;
        }
    }

    /**
     * Loads the placed entries for a map. The old entry arrays are replaced and done starts at 0
     * for each entry, so loadEntity must run after this call or its restored marks are lost.
     */
    public final void readEntries(DataInputStream dis) {
        xs = null;
        ys = null;
        kinds = null;
        values = null;
        done = null;
        try {
            // The count is unsigned, from 0 to 255. Each entry is five bytes: level, x, y, kind,
            // value.
            this.entryCount = dis.readUnsignedByte();
            levels = new byte[this.entryCount];
            xs = new byte[this.entryCount];
            ys = new byte[this.entryCount];
            kinds = new byte[this.entryCount];
            values = new byte[this.entryCount];
            done = new byte[this.entryCount];
            for (int i = 0; i < this.entryCount; i++) {
                this.levels[i] = dis.readByte();
                this.xs[i] = dis.readByte();
                this.ys[i] = dis.readByte();
                this.kinds[i] = dis.readByte();
                this.values[i] = dis.readByte();
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Reads two signed shorts, chunkCount then listSize, then listSize step indexes, then
     * chunkCount * 4 command bytes. For example, chunkCount 3 and listSize 2 read 2 shorts and
     * then 12 bytes.
     */
    public final void readScripts(DataInputStream dis) {
        try {
            chunkCount = dis.readShort();
            listSize = dis.readShort();
            stepIndexes = new short[listSize];
            scriptCommands = new byte[this.chunkCount * 4];
            for (int i = 0; i < this.listSize; i++) {
                stepIndexes[i] = dis.readShort();
            }
            for (int i = 0; i < this.chunkCount * 4; i++) {
                scriptCommands[i] = dis.readByte();
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Finds the first live entry on the current level that the leader touches, searching in array
     * order. The check always uses the leader's position, whichever hero is moving.
     */
    private boolean findHitAt() {
        // Positions count half-tiles, so a right shift by one gives the tile: posX 7 is tile 3.
        int tileX = this.game.game.heroes[Unit.LEADER].posX >> 1;
        int tileY = this.game.game.heroes[Unit.LEADER].posY >> 1;
        for (int i = 0; i < entryCount; i++) {
            if (done[i] == 0 && levels[i] == TileMapRenderer.levelIndex) {
                // Kind 1 entries match anywhere in the three-by-three square around their tile;
                // every other kind needs the exact tile. For an entry at (5, 5), a leader on tile
                // (6, 4) matches only if the kind is 1.
                if (this.kinds[i] != 1) {
                    if (xs[i] == tileX && ys[i] == tileY) {
                        hitIndex = i;
                        hitKind = kinds[i];
                        hitValue = values[i];
                        return true;
                    }
                } else {
                    if (Math.abs(xs[i] - tileX) <= 1 && Math.abs(ys[i] - tileY) <= 1) {
                        hitIndex = i;
                        hitKind = kinds[i];
                        hitValue = values[i];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Carries out the matched entry by kind: 0 opens a dialog, 1 starts a battle, 2 grants
     * equipment, 4 runs a script and 5 only marks the entry done. Kind 3, or any other kind, does
     * nothing.
     */
    private void applyHit() {
        // values holds signed bytes, so 256 is added to negatives: a stored -56 becomes 200,
        // giving the full range 0 to 255.
        if (hitValue < 0) {
            hitValue += 256;
        }
        switch (hitKind) {
            case 0:
                game.game.startDialog(hitValue);
                return;
            case 1:
                int formation;
                // Formation 3 is never used when partyMask is exactly 1; it is lowered to 2.
                if ((formation = GameScreen.randomInt(1, 3)) == 3 && game.game.partyMask == 1) {
                    formation = 2;
                }
                // The battle index is one more than the stored value. A kind 1 entry is not marked
                // done here; handleIdle marks it once control comes back.
                game.game.startBattle(hitValue + 1, 1, formation);
                return;
            case 2:
                game.game.addEquip(hitValue);
                game.game.showMessage("\u5f97\u5230" + game.itemNames.getLine(hitValue));

                // Marking the entry done makes this a one-time pickup, since findHitAt skips done
                // entries.
                done[hitIndex] = 1;
                return;
            case 3:
                return;
            case 4:
                game.game.runScript(hitValue);
                return;
            case 5:
                done[hitIndex] = 1;
                break;
            default:
        }
    }

    /**
     * Runs when the game goes idle after an action. A pending return takes priority over a running
     * script, and a running script over the follow-up for the last hit.
     */
    public final void handleIdle() {
        if (game.game.needsReturn) {
            game.game.setMode(20);
            return;
        }
        if (game.game.scriptRunning) {
            game.game.nextScriptStep();
            return;
        }
        // After a dialog (kind 0) the game moves to mode 50. After a battle (kind 1) the entry is
        // marked done so it cannot start again.
        switch (hitKind) {
            case 0:
                game.game.setMode(50);
                return;
            case 1:
                done[hitIndex] = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Cycles the walk frame through 0 to 3: frame 3 becomes 4 and then wraps to 0.
     */
    private void advanceFrame(int i) {
        game.game.heroes[i].frame++;
        game.game.heroes[i].frame = game.game.heroes[i].frame % 4;
    }

    /**
     * Moves a hero half a tile left and faces it left (direction 0). tick goes up even when the
     * hero is already at the edge and cannot move.
     */
    public final void moveLeft(int heroIndex) {
        tick += 1;
        this.game.game.heroes[heroIndex].direction = 0;
        advanceFrame(heroIndex);
        // The step is taken first and undone if it lands on an entry or on a tile the scene
        // reports as not walkable. The entry check comes first, so an entry on a blocked tile
        // still fires.
        if (game.game.heroes[heroIndex].posX > 0) {
            game.game.heroes[heroIndex].posX -= 1;
            if (findHitAt()) {
                applyHit();
                // After a hit the hero steps back, so it stays beside the entry instead of on it.
                game.game.heroes[heroIndex].posX += 1;
                return;
            }
            if (!game.scene.isWalkable(game.game.heroes[heroIndex].posX >> 1, game.game.heroes[heroIndex].posY >> 1)) {
                game.game.heroes[heroIndex].posX += 1;
            }
        }
    }

    /**
     * Same pattern as moveLeft, with direction 3. The last valid posX is mapWidth * 2 - 1, the
     * second half of the last tile column.
     */
    public final void moveRight(int hero) {
        tick += 1;
        this.game.game.heroes[hero].direction = 3;
        advanceFrame(hero);
        if (game.game.heroes[hero].posX < game.scene.mapWidth * 2 - 1) {
            game.game.heroes[hero].posX += 1;
            if (findHitAt()) {
                applyHit();
                game.game.heroes[hero].posX -= 1;
                return;
            }
            if (!game.scene.isWalkable(game.game.heroes[hero].posX >> 1, game.game.heroes[hero].posY >> 1)) {
                game.game.heroes[hero].posX -= 1;
            }
        }
    }

    /**
     * Same pattern, with direction 2 and posY limited to mapHeight * 2 - 1.
     */
    public final void moveDown(int heroIndex) {
        tick += 1;
        this.game.game.heroes[heroIndex].direction = 2;
        advanceFrame(heroIndex);
        if (game.game.heroes[heroIndex].posY < game.scene.mapHeight * 2 - 1) {
            game.game.heroes[heroIndex].posY += 1;
            if (findHitAt()) {
                applyHit();
                game.game.heroes[heroIndex].posY -= 1;
                return;
            }
            if (!game.scene.isWalkable(game.game.heroes[heroIndex].posX >> 1, game.game.heroes[heroIndex].posY >> 1)) {
                game.game.heroes[heroIndex].posY -= 1;
            }
        }
    }

    /**
     * Same pattern, with direction 1, stopping at posY 0.
     */
    public final void moveUp(int heroIndex) {
        tick += 1;
        this.game.game.heroes[heroIndex].direction = 1;
        advanceFrame(heroIndex);
        if (game.game.heroes[heroIndex].posY > 0) {
            game.game.heroes[heroIndex].posY -= 1;
            if (findHitAt()) {
                applyHit();
                game.game.heroes[heroIndex].posY += 1;
                return;
            }
            if (!game.scene.isWalkable(game.game.heroes[heroIndex].posX >> 1, game.game.heroes[heroIndex].posY >> 1)) {
                game.game.heroes[heroIndex].posY += 1;
            }
        }
    }

    /**
     * Starts a random battle and returns true. Returns false if encounters are off or if this tick
     * is not one of the one-in-sixteen ticks that can start one.
     */
    public final boolean tryRandomEvent() {
        // An encounterMax of 0 turns random encounters off for the current map.
        if (this.encounterMax == 0) {
            return false;
        }
        // an encounter is only rolled on every 16th step
        if ((tick & 15) != 7) {
            return false;
        }
        int formation;
        // As in applyHit, formation 3 is replaced by 2 when partyMask is exactly 1.
        if ((formation = GameScreen.randomInt(1, 3)) == 3 && this.game.game.partyMask == 1) {
            formation = 2;
        }
        // The enemy is picked from encounterMin..encounterMax, and one is added to the index, just as for
        // a placed battle.
        int enemyIndex = GameScreen.randomInt(this.encounterMin, this.encounterMax);
        game.game.startBattle(enemyIndex + 1, 1, formation);
        return true;
    }

    /**
     * Maps a half-tile position to an isometric screen x, moving 8 pixels per step in either axis.
     * The offset puts position (0, mapHeight * 2 - 1) at x 0; with mapHeight 10, position (0, 0)
     * lands at 152.
     */
    public final int toScreenX(int tileX, int tileY) {
        return (tileX - tileY) * 16 / 2 + (game.scene.mapHeight * 2 - 1) * 16 / 2 - 8 + 8;
    }

    /**
     * Screen y rises 4 pixels per step in either axis, minus 24: position (3, 5) gives 32 - 24 =
     * 8.
     */
    public static int toScreenY(int tileX, int tileY) {
        return (tileX + tileY) * 8 / 2 - 30 + 4 + 2;
    }

    /**
     * Puts a hero at a half-tile position and scrolls the view toward it. Screen x is divided by
     * 16 and screen y by 8, then the fixed margins are subtracted. With mapHeight 10 and position
     * (4, 4), screen (152, 8) gives view position (4, -9); centerMap runs afterwards.
     */
    public final void placeEntity(int x, int y, int heroIndex) {
        game.game.heroes[heroIndex].posX = x;
        game.game.heroes[heroIndex].posY = y;
        int screenX = toScreenX(game.game.heroes[heroIndex].posX, game.game.heroes[heroIndex].posY);
        int screenY = toScreenY(game.game.heroes[heroIndex].posX, game.game.heroes[heroIndex].posY);
        game.scene.setViewPosition((screenX >> 4) - 5, (screenY >> 3) - 10);
        game.game.centerMap();
    }

    /**
     * Writes one save slot. Each array key's size is divided by 3 to get one slot's share, and
     * element i of slot s goes to index i + s * count; with size 30, slot 2 element 4 lands at 24.
     * loadEntity reads the same keys the same way, so a field added here needs a matching read
     * there.
     */
    public final void saveEntity(int saveIndex) {
        this.stateWriter.write(1, 268632064, saveIndex);
        this.stateWriter.write(game.game.partyMask, 268632067, saveIndex);
        this.stateWriter.write(game.game.gold, 537067526, saveIndex);
        this.stateWriter.write(game.game.herbsLeft, 537067532, saveIndex);
        int count = SaveStore.sizeOf(286130194) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.equipCounts[i], 286130194, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(271581472) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.goodsCounts[i], 271581472, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(540213584) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(Unit.winCounts[i], 540213584, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025718) / 3;
        for (int i = 0; i < count; i++) {
            // Hero keys store one value per hero, indexing heroes by i, so each such key's count
            // must stay within the length of heroes.
            this.stateWriter.write(game.game.heroes[i].level, 269025718, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025727) / 3;
        for (int i = 0; i < count; i++) {
            // The active flag is stored as 1 or 0; loadEntity treats only 1 as active.
            if (game.game.heroes[i].active) {
                this.stateWriter.write(1, 269025727, i + saveIndex * count);
            } else {
                this.stateWriter.write(0, 269025727, i + saveIndex * count);
            }
        }
        count = SaveStore.sizeOf(537461192) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].equipped[0], 537461192, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461210) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].equipped[1], 537461210, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461228) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].equipped[2], 537461228, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461246) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].hp, 537461246, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461264) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].maxHp, 537461264, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461282) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].baseHp, 537461282, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461300) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].mp, 537461300, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461318) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].strength, 537461318, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461336) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].vitality, 537461336, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461354) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].agility, 537461354, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025916) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].posX, 269025916, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025925) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].posY, 269025925, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(537461390) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].experience, 537461390, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025952) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].typeId, 269025952, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(269025961) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(game.game.heroes[i].direction, 269025961, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(321520306) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(Unit.learnCounts[i], 321520306, i + saveIndex * count);
        }
        // Encounter bounds, the level index and the view origin are each stored as one byte at the
        // slot index.
        this.stateWriter.write((byte) this.encounterMax, 268633564, saveIndex);
        this.stateWriter.write((byte) this.encounterMin, 268633567, saveIndex);
        count = SaveStore.sizeOf(269223394) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(slotState[i], 269223394, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(270009838) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(flags[i], 270009838, i + saveIndex * count);
        }
        count = SaveStore.sizeOf(315033094) / 3;
        // This loop runs over entryCount but strides by the key's count, so entryCount must stay
        // within one slot's share for slots not to overlap.
        for (int i = 0; i < this.entryCount; i++) {
            this.stateWriter.write(done[i], 315033094, i + saveIndex * count);
        }
        this.stateWriter.write((byte) TileMapRenderer.levelIndex, 268634317, saveIndex);
        count = SaveStore.sizeOf(540805328) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(this.counters[i], 540805328, i + saveIndex * count);
        }
        this.stateWriter.write((byte) game.scene.originTileX, 268634440, saveIndex);
        this.stateWriter.write((byte) game.scene.originTileY, 268634443, saveIndex);
        count = SaveStore.sizeOf(269814094) / 3;
        for (int i = 0; i < count; i++) {
            this.stateWriter.write(this.triggerFired[i], 269814094, i + saveIndex * count);
        }
        // The seen list is saved as well. It is shared by all slots, and saveFlags flushes on its
        // own before the final flush here.
        this.game.game.mapState.saveFlags();
        this.stateWriter.flush();
    }

    /**
     * Marks every item the player currently owns as seen, then writes the whole seen list at index
     * i with no slot offset. Nothing here sets a mark back to 0, so marks build up across saves.
     */
    public final void saveFlags() {
        int count = SaveStore.sizeOf(274336099);
        for (int i = 0; i < count; i++) {
            if (this.game.game.equipCounts[i] != 0) {
                this.game.game.herbsSeen[i] = 1;
            }
            this.stateWriter.write(this.game.game.herbsSeen[i], 274336099, i);
        }
        this.stateWriter.flush();
    }

    /**
     * Copies the shared seen list back from the store, using the same unsplit key that saveFlags
     * writes.
     */
    public final void loadFlags() {
        int count = SaveStore.sizeOf(274336099);
        for (int i = 0; i < count; i++) {
            this.game.game.herbsSeen[i] = (byte) this.stateWriter.read(274336099, i);
        }
    }

    /**
     * Restores a slot written by saveEntity. Every hero is first re-initialised with frame 1, so
     * any field the save does not hold starts from init's values.
     */
    public final void loadEntity(int loadIndex) {
        for (int i = 0; i < 3; i++) {
            game.game.heroes[i].init(i, 1, true);
            game.game.heroes[i].frame = 1;
        }
        game.game.partyMask = (byte) this.stateWriter.read(268632067, loadIndex);
        game.game.gold = this.stateWriter.read(537067526, loadIndex);
        game.game.herbsLeft = this.stateWriter.read(537067532, loadIndex);
        int count = SaveStore.sizeOf(286130194) / 3;
        for (int i = 0; i < count; i++) {
            game.game.equipCounts[i] = (byte) this.stateWriter.read(286130194, i + loadIndex * count);
        }
        int skillCount = SaveStore.sizeOf(271581472) / 3;
        for (int i = 0; i < skillCount; i++) {
            game.game.goodsCounts[i] = (short) this.stateWriter.read(271581472, i + skillCount * loadIndex);
        }
        count = SaveStore.sizeOf(540213584) / 3;
        for (int i = 0; i < count; i++) {
            Unit.winCounts[i] = this.stateWriter.read(540213584, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025718) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].level = this.stateWriter.read(269025718, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025727) / 3;
        for (int i = 0; i < count; i++) {
            if (this.stateWriter.read(269025727, i + loadIndex * count) == 1) {
                game.game.heroes[i].active = true;
            } else {
                game.game.heroes[i].active = false;
            }
        }
        count = SaveStore.sizeOf(537461192) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].equipped[0] = (short) this.stateWriter.read(537461192, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461210) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].equipped[1] = (short) this.stateWriter.read(537461210, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461228) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].equipped[2] = (short) this.stateWriter.read(537461228, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461246) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].hp = this.stateWriter.read(537461246, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461264) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].maxHp = this.stateWriter.read(537461264, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461282) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].baseHp = this.stateWriter.read(537461282, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461300) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].mp = this.stateWriter.read(537461300, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461318) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].strength = this.stateWriter.read(537461318, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461336) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].vitality = this.stateWriter.read(537461336, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461354) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].agility = this.stateWriter.read(537461354, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025916) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].posX = this.stateWriter.read(269025916, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025925) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].posY = this.stateWriter.read(269025925, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(537461390) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].experience = this.stateWriter.read(537461390, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025952) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].typeId = (byte) this.stateWriter.read(269025952, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(269025961) / 3;
        for (int i = 0; i < count; i++) {
            game.game.heroes[i].direction = this.stateWriter.read(269025961, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(321520306) / 3;
        for (int i = 0; i < count; i++) {
            Unit.learnCounts[i] = (byte) this.stateWriter.read(321520306, i + loadIndex * count);
        }
        // Values stored as bytes come back sign-extended, so only values in -128 to 127 return
        // unchanged.
        this.encounterMax = (byte) this.stateWriter.read(268633564, loadIndex);
        this.encounterMin = (byte) this.stateWriter.read(268633567, loadIndex);
        count = SaveStore.sizeOf(269223394) / 3;
        for (int i = 0; i < count; i++) {
            slotState[i] = (byte) this.stateWriter.read(269223394, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(270009838) / 3;
        for (int i = 0; i < count; i++) {
            flags[i] = (byte) this.stateWriter.read(270009838, i + loadIndex * count);
        }
        count = SaveStore.sizeOf(315033094) / 3;
        // As in saveEntity, this loop runs over entryCount, so readEntries for the saved map must
        // already have run.
        for (int i = 0; i < this.entryCount; i++) {
            done[i] = (byte) this.stateWriter.read(315033094, i + loadIndex * count);
        }
        TileMapRenderer.levelIndex = (byte) this.stateWriter.read(268634317, loadIndex);
        count = SaveStore.sizeOf(540805328) / 3;
        for (int i = 0; i < count; i++) {
            // Counters pass through a byte cast, so a stored 200 comes back as -56.
            this.counters[i] = (short) (byte) this.stateWriter.read(540805328, i + loadIndex * count);
        }
        game.scene.originTileX = (byte) this.stateWriter.read(268634440, loadIndex);
        game.scene.originTileY = (byte) this.stateWriter.read(268634443, loadIndex);
        count = SaveStore.sizeOf(269814094) / 3;
        for (int i = 0; i < count; i++) {
            this.triggerFired[i] = (byte) this.stateWriter.read(269814094, i + loadIndex * count);
        }
        // With every field restored, script state is cleared and the game switches to mode 72.
        game.scene.loadIndex = 0;
        game.game.scriptRunning = false;
        game.game.needsReturn = false;
        game.game.setMode(72);
    }

    /**
     * Marks every entry at the given level and tile as done, not only the first match; x and y are
     * tile units compared against the stored bytes.
     */
    public final void markDone(int level, int x, int y) {
        for (int i = 0; i < entryCount; i++) {
            if (this.xs[i] == x && this.ys[i] == y && this.levels[i] == level) {
                done[i] = 1;
            }
        }
    }

    /**
     * Reverses markDone for every matching entry, so findHitAt can match those entries again.
     */
    public final void unmarkDone(int level, int x, int y) {
        for (int i = 0; i < entryCount; i++) {
            if (this.xs[i] == x && this.ys[i] == y && this.levels[i] == level) {
                done[i] = 0;
            }
        }
    }

    /**
     * The count is a signed short read first, and all five trigger arrays are sized from it.
     */
    public final void readTriggers(DataInputStream dis) {
        try {
            // Each trigger is four bytes: level, x, y, link. Every trigger starts unfired.
            this.triggerCount = dis.readShort();
            this.triggerLevels = new byte[this.triggerCount];
            this.triggerXs = new byte[this.triggerCount];
            this.triggerYs = new byte[this.triggerCount];
            this.triggerLinks = new byte[this.triggerCount];
            this.triggerFired = new byte[this.triggerCount];
            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerLevels[i] = dis.readByte();
                this.triggerXs[i] = dis.readByte();
                this.triggerYs[i] = dis.readByte();
                this.triggerLinks[i] = dis.readByte();
                this.triggerFired[i] = 0;
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * The stream order is: range count, cell count, range starts, index count, index values,
     * impactCounts, then six fields per cell.
     */
    public final void readRanges(DataInputStream dis) {
        try {
            // rangeCount comes from a signed byte, so there are at most 127 ranges. readFully
            // either fills rangeStarts exactly or throws.
            this.rangeCount = dis.readByte();
            this.cellCount = dis.readShort();
            this.rangeStarts = new byte[this.rangeCount];
            dis.readFully(this.rangeStarts);
            this.indexCount = dis.readByte();
            this.indexValues = new short[this.indexCount];
            this.impactCounts = new byte[this.indexCount];
            for (int i = 0; i < this.indexCount; i++) {
                this.indexValues[i] = dis.readShort();
            }
            dis.readFully(this.impactCounts);
            this.heroFrames = new byte[this.cellCount];
            this.heroOffsetX = new short[this.cellCount];
            this.heroOffsetY = new short[this.cellCount];
            this.effectFrames = new byte[this.cellCount];
            this.effectOffsetX = new short[this.cellCount];
            this.effectOffsetY = new short[this.cellCount];
            // Each cell takes ten bytes in the stream: a frame byte and two offset shorts for the
            // hero, then the same for the effect.
            for (int i = 0; i < this.cellCount; i++) {
                this.heroFrames[i] = dis.readByte();
                this.heroOffsetX[i] = dis.readShort();
                this.heroOffsetY[i] = dis.readShort();
                this.effectFrames[i] = dis.readByte();
                this.effectOffsetX[i] = dis.readShort();
                this.effectOffsetY[i] = dis.readShort();
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Reads the impactCounts value for a hero's hit. For example, rangeStarts[2] = 8 and hit 3
     * give offset 2, so impactCounts[10] is read.
     */
    public final int getImpactCount(int hero, int hit) {
        // hit is taken as 1-based. Hits 1..4 give offsets 0..3, and 5 wraps to 0. A hit of 0
        // gives -1, because Java's % keeps the sign.
        hit--;
        hit %= 4;
        return impactCounts[rangeStarts[hero] + hit];
    }

    /**
     * For example, rangeStarts[hero] = 4 and hit 2 give slot 5; if indexValues[5] is 30 and impact
     * is 2, heroFrames[32] is returned.
     */
    public final int getHeroFrame(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        // This is a two-step lookup: rangeStarts gives the slot in indexValues, which gives the
        // first cell. impact is added to that cell index.
        return heroFrames[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Same lookup as getHeroFrame, reading the hero's x offset for that cell.
     */
    public final int getHeroOffsetX(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        return heroOffsetX[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Same lookup, reading the hero's y offset.
     */
    public final int getHeroOffsetY(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        return heroOffsetY[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Same lookup, reading the effect's frame.
     */
    public final int getEffectFrame(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        return effectFrames[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Same lookup, reading the effect's x offset.
     */
    public final int getEffectOffsetX(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        return effectOffsetX[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Same lookup, reading the effect's y offset.
     */
    public final int getEffectOffsetY(int hero, int hit, int impact) {
        hit--;
        hit %= 4;
        return effectOffsetY[indexValues[rangeStarts[hero] + hit] + impact];
    }

    /**
     * Reads a signed byte count, then four bytes per slot. slotState is a new zero-filled array,
     * so every slot starts in state 0.
     */
    public final void readSlots(DataInputStream dis) {
        try {
            this.slotCount = dis.readByte();
            this.slotA = new byte[this.slotCount];
            this.slotB = new byte[this.slotCount];
            this.slotC = new byte[this.slotCount];
            this.slotD = new byte[this.slotCount];
            this.slotState = new byte[this.slotCount];
            for (int i = 0; i < this.slotCount; i++) {
                this.slotA[i] = dis.readByte();
                this.slotB[i] = dis.readByte();
                this.slotC[i] = dis.readByte();
                this.slotD[i] = dis.readByte();
            }
            return;
        } catch (Exception _ex) {
            return;
        }
    }

    /**
     * Sets state 1. The state is saved per slot and cleared to 0 by reset.
     */
    public final void markVisited(int index) {
        slotState[index] = 1;
    }

    /**
     * Sets state 2, replacing any earlier state.
     */
    public final void markLocked(int index) {
        slotState[index] = 2;
    }

    /**
     * Fires trigger index when it is not negative, then reapplies every fired trigger on the
     * current level, not only the new one. A negative index only reapplies.
     */
    public final void triggerAt(int index) {
        if (index >= 0) {
            triggerFired[index] = 1;
        }
        for (int i = 0; i < this.triggerCount; i++) {
            if (this.triggerFired[i] == 1 && this.triggerLevels[i] == TileMapRenderer.levelIndex) {
                for (int j = 0; j < game.scene.objectCount; j++) {
                    if (this.triggerXs[i] == game.scene.objectTileX[j] && this.triggerYs[i] == game.scene.objectTileY[j]) {
                        // Links are stored one higher than the image index. Link 0 sets -1 and
                        // loads no image; link 3 sets image 2 and reloads it.
                        int k = this.triggerLinks[i] - 1;
                        game.scene.objectImageIndex[j] = (byte) k;
                        if (k >= 0) {
                            // The slot is dropped before the image is fetched again from
                            // mapSheet.
                            game.scene.images[k] = null;
                            game.scene.images[k] = game.mapSheet.createImage(k);
                        }
                    }
                }
            }
        }
    }
}// end MapState
