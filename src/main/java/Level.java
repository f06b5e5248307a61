/*
 * Holds the field-map state of one game session and drives it. It parses record, band, item, tile
 * and entry tables from data streams, moves party members over a grid of half-tile steps, fires
 * map records that a mover steps onto, and saves or restores everything through a SaveStore.
 * Movement calls findMatchingRecord and then applyMatchedRecord, which leave matchIndex,
 * actionType and actionArg behind for handleStall to read later. Save and load walk the same keys
 * in the same order, and each array key holds three equal slot spans. The read methods must run
 * before reset, saveState or loadState, since those index the arrays the read methods allocate.
 */
import java.io.DataInputStream;

public final class Level{

    public GameScreen game;

    /**
     * Allocates the store and the fixed-size tables; the record, item, tile and entry arrays stay
     * null until the matching read method runs.
     */
    public Level(GameScreen gameScreen){
        this.game = gameScreen;
        this.stateStream = new SaveStore();
        this.slotState = new short[20];
        this.flags = new byte[8];
    }
    
    /**
     * Returns the session to a fresh start: members go back to frame 1 and out of the party, and
     * every counter, flag and per-record, per-item and per-entry state is cleared. The loops over
     * itemCount, entryCount and recordCount need readItems, readEntries and readRecords to have
     * run first; with a count of zero they do nothing.
     */
    public final void reset(){
        this.game.player.resetState();
        this.dieCount = 0;
        this.dieFaces = 0;
        this.game.player.dialogActive=false;
        this.game.player.stagePending=false;
        for(int i=0; i<3; i++){
            this.game.player.members[i].frame = 1;
            this.game.player.members[i].inParty=false;
        }
        // The first member is put back in, so at least one member is in the party after a reset.
        this.game.player.members[0].inParty=true;
        for(int i=0; i<20; i++){
            this.slotState[i]=0;
        }
        // 270 is the fixed length cleared here, while loadState restores this table over a span
        // computed from the store.
        for(int i=0; i<270; i=i+1){
            Unit.learnCounts[i]=0;
        }
        for(int i=0; i<this.itemCount; i++){
            this.itemStates[i]=0;
        }
        for(int i=0; i<this.entryCount; i++){
            this.entryState[i]=0;
        }
        for(int i=0; i<Unit.classCount; i=i+1){
            Unit.winCounts[i]=0;
        }
        this.flags=null;
        this.flags = new byte[8];
        for(int i=0; i<8; i++){
            this.flags[i]=0;
        }
        for(int i=0; i<this.recordCount; i++){
            this.usedFlags[i]=0;
        }
        this.game.player.dialogActive=false;
        this.game.player.stagePending=false;
        // When active is set, every entry marked 1 in unlocked is copied into collected across the
        // whole store count, and active is then cleared so the copy runs once per activation.
        // Example: unlocked {1,0,1} sets collected[0] and collected[2] to 1 and leaves
        // collected[1] unchanged.
        if(this.game.active){
            int cnt = this.stateStream.extractCount(274336099);
            for(int i = 0; i < cnt; i = i + 1){
                if(this.game.player.unlocked[i]==1){
                    this.game.player.collected[i]=1;
                }
            }
            this.game.active=false;
        }
        return;
    }
    
    /**
     * Reads an unsigned byte count (0 to 255), then five signed bytes per record in the order
     * kind, x, y, action, argument. usedFlags gets the same length but is not read from the
     * stream, so every record starts unused. If the stream ends early, the catch returns and later
     * records stay at zero.
     */
    public final void readRecords(DataInputStream ins){
        this.xs=null;
        this.ys=null;
        this.actions=null;
        this.actionArgs=null;
        this.usedFlags=null;
        try{
            int i = 0;
            this.recordCount = ins.readUnsignedByte();
            this.kinds = new byte[this.recordCount];
            this.xs = new byte[this.recordCount];
            this.ys = new byte[this.recordCount];
            this.actions = new byte[this.recordCount];
            this.actionArgs = new byte[this.recordCount];
            this.usedFlags = new byte[this.recordCount];
            for(i=0; i<this.recordCount; i++){
                this.kinds[i]=ins.readByte();
                this.xs[i]=ins.readByte();
                this.ys[i]=ins.readByte();
                this.actions[i]=ins.readByte();
                this.actionArgs[i]=ins.readByte();
            }
            return;
        }catch(Exception ignored){
            return;
        }
    }

    
    /**
     * Reads two signed shorts for the band and word counts, then wordCount shorts, then four raw
     * bytes per band; with bandCount 5 that is 20 bytes after the words. A read failure is
     * swallowed and leaves the remaining entries at zero.
     */
    public final void readBands(DataInputStream ins){
        try{
            int i = 0;
            this.bandCount = ins.readShort();
            this.wordCount = ins.readShort();
            this.words = new short[this.wordCount];
            this.rawBytes = new byte[this.bandCount * 4];
            for(i=0; i<this.wordCount; i++){
                this.words[i]=ins.readShort();
            }
            for(i=0; i<this.bandCount * 4; i++){
                this.rawBytes[i]=ins.readByte();
            }
            return;
        }catch(Exception ignored){
            return;
        }
    }

    
    /**
     * Finds the first unused record on the current level that the moving member triggers. It
     * compares record coordinates with the member's tile, which is the half-step position shifted
     * right by one (x 7 gives tile 3). On a hit it copies the index, action and argument into
     * fields for applyMatchedRecord and handleStall. Records are checked in table order, so when
     * two overlap the lower index wins.
     */
    private boolean findMatchingRecord(){
        int cx = this.game.player.members[Unit.currentMember].x >> 1;
        int cy = this.game.player.members[Unit.currentMember].y >> 1;
        int i=0;
        for(i=0; i<this.recordCount; i++){
            if(this.usedFlags[i]==0){
                if(this.kinds[i]==TileMap.currentLevel){
                    // action 1 triggers next to its tile, all others only on the tile itself
                    if(this.actions[i]==1){
                        // Distance is checked on each axis separately, so the record's tile and
                        // the eight tiles around it all count; a record at (4,4) fires from (3,5)
                        // but not from (2,4).
                        if(Math.abs(this.xs[i]-cx)<=1 && Math.abs(this.ys[i]-cy)<=1){
                            this.matchIndex=i;
                            this.actionType=this.actions[i];
                            this.actionArg=this.actionArgs[i];
                            return true;
                        }
                    }else if(this.xs[i]==cx && this.ys[i]==cy){
                        this.matchIndex=i;
                        this.actionType=this.actions[i];
                        this.actionArg=this.actionArgs[i];
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Runs the effect of the record found by findMatchingRecord. It must follow a true result from
     * that call, since it reads matchIndex, actionType and actionArg as that call left them.
     */
    private void applyMatchedRecord(){
        int randVal;
        // the argument is stored as a signed byte
        if(this.actionArg<0){
            // Example: a stored byte of -56 becomes 200, so arguments cover 0 to 255.
            this.actionArg = this.actionArg + 256;
        }
        switch(this.actionType){
            case 0: {
                this.game.player.showDialog(this.actionArg);
                break;
            }
            case 1: {
                // A result of 3 is lowered to 2 when the party has one member, so a lone member
                // never gets the value 3.
                randVal = this.game.randomRange(1, 3);
                if(randVal==3 && this.game.player.partySize==1){
                    randVal = 2;
                }
                // The argument is shifted up by one before it is passed, so argument 0 selects 1.
                this.game.player.startBattle(this.actionArg + 1, 1, randVal);
                break;
            }
            // The shown message is a fixed prefix followed by the item's name from itemNames. The
            // record is marked used at once, so the same tile cannot give the item twice.
            case 2: {
                this.game.player.addItem(this.actionArg);
                this.game.player.showMessage(new StringBuffer().append("\u5f97\u5230").append(this.game.itemNames.nameOf(this.actionArg)).toString());
                this.usedFlags[this.matchIndex]=1;
                break;
            }
            // Action 3 has no effect here, but its record still undoes the step in the move
            // methods.
            case 3: {
                break;
            }
            case 4: {
                this.game.player.runEvent(this.actionArg);
                break;
            }
            // Action 5 only disables its record, so from the next step on the tile no longer stops
            // movement.
            case 5: {
                this.usedFlags[this.matchIndex]=1;
                break;
            }
        }
        return;
    }
    
    /**
     * Handles the follow-up after a record or dialog. A pending stage switch comes first, then an
     * open dialog, and only after those does the last actionType from findMatchingRecord decide.
     * For type 1, which started a battle, it marks the record at matchIndex used so the battle
     * does not fire again from that spot. For type 0, which showed a dialog, it switches to stage
     * 50.
     */
    public final void handleStall(){
        if(this.game.player.stagePending){
            this.game.player.switchStage(20);
            return;
        }
        if(this.game.player.dialogActive){
            this.game.player.advanceDialog();
            return;
        }
        switch(this.actionType){
            case 0: {
                this.game.player.switchStage(50);
                break;
            }
            case 1: {
                this.usedFlags[this.matchIndex]=1;
                break;
            }
        }
        return;
    }
    
    /**
     * Counts the step and turns and animates the member even when the map edge stops the move. The
     * member first steps one half-tile left. If a record fires at the new tile, the step is
     * undone, so record tiles act as walls. Otherwise, a tile that isWalkable rejects also undoes
     * the step.
     */
    public final void moveLeft(int sp){
        this.moveCounter++;
        this.game.player.members[sp].direction = 0;
        this.advanceFrame(sp);
        // x 0 is the left edge, so no move is tried there.
        if(this.game.player.members[sp].x>0){
            this.game.player.members[sp].x--;
            if(this.findMatchingRecord()){
                this.applyMatchedRecord();
                this.game.player.members[sp].x++;
                return;
            }
            if(!this.game.hud.isWalkable(this.game.player.members[sp].x >> 1, this.game.player.members[sp].y >> 1)){
                this.game.player.members[sp].x++;
            }
        }
        return;
    }
    
    /**
     * Follows the same order as moveLeft, facing 3 and moving right. The last legal x is
     * mapWidth*2-1 because positions count two steps per tile, so a map 10 tiles wide allows x up
     * to 19.
     */
    public final void moveRight(int sp){
        this.moveCounter++;
        this.game.player.members[sp].direction = 3;
        this.advanceFrame(sp);
        if(this.game.player.members[sp].x<this.game.hud.mapWidth*2-1){
            this.game.player.members[sp].x++;
            if(this.findMatchingRecord()){
                this.applyMatchedRecord();
                this.game.player.members[sp].x--;
                return;
            }
            if(!this.game.hud.isWalkable(this.game.player.members[sp].x >> 1, this.game.player.members[sp].y >> 1)){
                this.game.player.members[sp].x--;
            }
        }
        return;
    }
    
    /**
     * Follows the same order as moveLeft, facing 2 and moving down; y stops at mapHeight*2-1, the
     * last half-step row.
     */
    public final void moveDown(int sp){
        this.moveCounter++;
        this.game.player.members[sp].direction = 2;
        this.advanceFrame(sp);
        if(this.game.player.members[sp].y<this.game.hud.mapHeight*2-1){
            this.game.player.members[sp].y++;
            if(this.findMatchingRecord()){
                this.applyMatchedRecord();
                this.game.player.members[sp].y--;
                return;
            }
            if(!this.game.hud.isWalkable(this.game.player.members[sp].x >> 1, this.game.player.members[sp].y >> 1)){
                this.game.player.members[sp].y--;
            }
        }
        return;
    }
    
    /**
     * Follows the same order as moveLeft, facing 1 and moving up, with y 0 as the top edge.
     */
    public final void moveUp(int sp){
        this.moveCounter++;
        this.game.player.members[sp].direction = 1;
        this.advanceFrame(sp);
        if(this.game.player.members[sp].y>0){
            this.game.player.members[sp].y--;
            if(this.findMatchingRecord()){
                this.applyMatchedRecord();
                this.game.player.members[sp].y++;
                return;
            }
            if(!this.game.hud.isWalkable(this.game.player.members[sp].x >> 1, this.game.player.members[sp].y >> 1)){
                this.game.player.members[sp].y++;
            }
        }
        return;
    }
    
    /**
     * Starts a random battle on some steps and returns whether one began; a dieCount of 0 turns
     * these battles off. The step counter is checked once every 16 steps, at counter values 7, 23,
     * 39 and so on, and blocked steps count too. The battle index is drawn with randomRange from
     * dieFaces to dieCount and passed shifted up by one, as for action 1 records.
     */
    public final boolean tryRandomEvent(){
        int randVal;
        if(dieCount == 0){
            return false;
        }
        // checked once every 16 steps
        int phase = this.moveCounter & 0xF;
        if(phase != 7) return false;

        randVal = this.game.randomRange(1, 3);
        if(randVal==3 && this.game.player.partySize==1){
            randVal = 2;
        }
        
        int idx = this.game.randomRange(dieFaces, dieCount);
        this.game.player.startBattle(idx + 1, 1, randVal);
        return true;
    }
    
    /**
     * Cycles the walk frame through 0, 1, 2, 3 and back to 0; a member reset to frame 1 shows
     * frame 2 after the first step.
     */
    private void advanceFrame(int sp){
        this.game.player.members[sp].frame=this.game.player.members[sp].frame+1;
        this.game.player.members[sp].frame=this.game.player.members[sp].frame%4;
        return;
    }
    
    /**
     * Converts a grid position to a screen x on a diamond layout. The expression reduces to
     * (worldX - worldY) * 8 + (mapHeight * 2 - 1) * 8, and the second term makes x 0 with the
     * largest y land at 0. Example with mapHeight 10, worldX 5 and worldY 3: 2*8 + 19*8 = 168.
     */
    public final int isoScreenX(int worldX, int worldY){
        return (worldX - worldY) * (8 << 1) / 2
            + (this.game.hud.mapHeight * 2 - 1) * (8 << 1) / 2
            - 8
            + 8;
    }
    
    /**
     * Screen y reduces to (worldX + worldY) * 4 - 24, so worldX 5 and worldY 3 give 8; this needs
     * no map size, unlike isoScreenX.
     */
    public static int isoScreenY(int worldX, int worldY){
        return (worldX + worldY) * 8 / 2
            - 30
            + 4
            + 2;
    }
    
    /**
     * Places the member in slot at (x, y) and scrolls the view relative to the member's screen
     * point, dividing px by 16 and py by 8 before subtracting the offsets. With px 168 and py 8
     * the scroll becomes (5, -9), and negative values are passed on as they are; refreshView then
     * runs.
     */
    public final void setPosition(int x, int y, int slot){
        int px;
        int py;
        this.game.player.members[slot].x=x;
        this.game.player.members[slot].y=y;
        px=this.isoScreenX(this.game.player.members[slot].x, this.game.player.members[slot].y);
        py=this.isoScreenY(this.game.player.members[slot].x, this.game.player.members[slot].y);
        this.game.hud.setScrollPosition((px >> 4) - 5, (py >> 3) - 10);
        this.game.player.refreshView();
        return;
    }
    
    /**
     * Writes the whole session into the store for one slot, then commits options and calls save
     * once. Scalar values go to index slot under their key. For each table key, the store's count
     * divided by three is the span of one slot, and element i of slot s lands at i + s * span;
     * with a count of 60, element 4 of slot 2 lands at 44. Keys and order match loadState, so a
     * new field must be added to both.
     */
    public final void saveState(int slot){
        int i=0;
        // Writes 1 for this slot under its own key; loadState never reads this key back.
        this.stateStream.writeValue(1, 268632064, slot);
        System.out.println("1");
        this.stateStream.writeValue(this.game.player.partySize, 268632067, slot);
        this.stateStream.writeValue(this.game.player.gold, 537067526, slot);
        this.stateStream.writeValue(this.game.player.playTime, 537067532, slot);
        {
            int spanCount = this.stateStream.extractCount(286130194) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.collected[i], 286130194, i + slot * spanCount);
            }
        }
        System.out.println("2");
        {
            int spanCount = this.stateStream.extractCount(271581472) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.inventory[i], 271581472, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(540213584) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(Unit.winCounts[i], 540213584, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025718) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].level, 269025718, i + slot * spanCount);
            }
        }
        System.out.println("3");
        {
            int spanCount = this.stateStream.extractCount(269025727) / 3;
            for(i=0; i<spanCount; i++){
                if(this.game.player.members[i].inParty){
                    this.stateStream.writeValue(1, 269025727, i + slot * spanCount);
                }else{
                    this.stateStream.writeValue(0, 269025727, i + slot * spanCount);
                }
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461192) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].equipment[0], 537461192, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461210) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].equipment[1], 537461210, i + slot * spanCount);
            }
        }
        System.out.println("4");
        {
            int spanCount = this.stateStream.extractCount(537461228) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].equipment[2], 537461228, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461246) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].hp, 537461246, i + slot * spanCount);
            }
        }
        System.out.println("5");
        {
            int spanCount = this.stateStream.extractCount(537461264) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].maxHp, 537461264, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461282) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].mp, 537461282, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461300) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].maxMp, 537461300, i + slot * spanCount);
            }
        }
        System.out.println("6");
        {
            int spanCount = this.stateStream.extractCount(537461318) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].attack, 537461318, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461336) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].defense, 537461336, i + slot * spanCount);
            }
        }
        System.out.println("7");
        {
            int spanCount = this.stateStream.extractCount(537461354) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].agility, 537461354, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025916) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].x, 269025916, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025925) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].y, 269025925, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461390) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].exp, 537461390, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025952) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].job, 269025952, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025961) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.game.player.members[i].direction, 269025961, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(321520306) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(Unit.learnCounts[i], 321520306, i + slot * spanCount);
            }
        }
        // The byte cast keeps only the low eight bits, so these values survive a save and load
        // only from -128 to 127; the same holds for the level and scroll values below.
        this.stateStream.writeValue((byte)this.dieCount, 268633564, slot);
        this.stateStream.writeValue((byte)this.dieFaces, 268633567, slot);
        {
            int spanCount = this.stateStream.extractCount(269223394) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.entryState[i], 269223394, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(270009838) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.flags[i], 270009838, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(315033094) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.usedFlags[i], 315033094, i + slot * spanCount);
            }
        }
        this.stateStream.writeValue((byte)TileMap.currentLevel, 268634317, slot);
        {
            int spanCount = this.stateStream.extractCount(540805328) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.slotState[i], 540805328, i + slot * spanCount);
            }
        }
        this.stateStream.writeValue((byte)this.game.hud.scrollTileX, 268634440, slot);
        this.stateStream.writeValue((byte)this.game.hud.scrollTileY, 268634443, slot);
        {
            int spanCount = this.stateStream.extractCount(269814094) / 3;
            for(i=0; i<spanCount; i++){
                this.stateStream.writeValue(this.itemStates[i], 269814094, i + slot * spanCount);
            }
        }
        this.game.player.options.commit();
        // save runs only after every value and the options have been written.
        this.stateStream.save();
        return;
    }
    
    /**
     * Merges the current run into the lasting unlock table. Any nonzero collected entry sets
     * unlocked to 1, and no entry is ever cleared here, so unlocks only accumulate. This method
     * uses plain indices 0 to count-1 with no slot offset, so all slots share one table, and it
     * saves at once.
     */
    public final void saveUnlocks(){
        int cnt = this.stateStream.extractCount(274336099);
        int i=0;
        for(i=0; i<cnt; i++){
            if(this.game.player.collected[i]!=0){
                this.game.player.unlocked[i]=1;
            }
            this.stateStream.writeValue(this.game.player.unlocked[i], 274336099, i);
        }
        this.stateStream.save();
        return;
    }
    
    /**
     * Reads the unlock table back at the same plain indices saveUnlocks used, narrowing each value
     * to a byte.
     */
    public final void loadUnlocks(){
        int cnt = this.stateStream.extractCount(274336099);
        int i=0;
        for(i=0; i<cnt; i++){
            this.game.player.unlocked[i]=(byte)this.stateStream.readValue(274336099, i);
        }
        return;
    }
    
    /**
     * Restores a slot written by saveState, reading keys in the same order at the same i + slot *
     * span indices. Members are reinitialised first, so fields the store does not hold start from
     * init defaults. itemStates, entryState and usedFlags must already be allocated by their read
     * methods and hold at least span entries. It ends by clearing the dialog and pending-stage
     * flags and switching to stage 72.
     */
    public final void loadState(int slot){
        int i=0;
        for(i=0; i<3; i++){
            this.game.player.members[i].init(i, 1, true);
        }
        this.game.player.partySize=(byte)this.stateStream.readValue(268632067, slot);
        this.game.player.gold=this.stateStream.readValue(537067526, slot);
        this.game.player.playTime=this.stateStream.readValue(537067532, slot);
        {
            int spanCount = this.stateStream.extractCount(286130194) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.collected[i]=(byte)this.stateStream.readValue(286130194, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(271581472) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.inventory[i]=(short)this.stateStream.readValue(271581472, i + spanCount * slot);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(540213584) / 3;
            for(i=0; i<spanCount; i++){
                Unit.winCounts[i]=(int)this.stateStream.readValue(540213584, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025718) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].level=(int)this.stateStream.readValue(269025718, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025727) / 3;
            for(i=0; i<spanCount; i++){
                // Only a stored 1 puts a member in the party; any other value leaves it out.
                if(this.stateStream.readValue(269025727, i + slot * spanCount)==1){
                    this.game.player.members[i].inParty=true;
                }else{
                    this.game.player.members[i].inParty=false;
                }
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461192) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].equipment[0]=(short)this.stateStream.readValue(537461192, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461210) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].equipment[1]=(short)this.stateStream.readValue(537461210, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461228) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].equipment[2]=(short)this.stateStream.readValue(537461228, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461246) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].hp=(int)this.stateStream.readValue(537461246, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461264) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].maxHp=(int)this.stateStream.readValue(537461264, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461282) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].mp=(int)this.stateStream.readValue(537461282, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461300) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].maxMp=(int)this.stateStream.readValue(537461300, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461318) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].attack=(int)this.stateStream.readValue(537461318, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461336) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].defense=(int)this.stateStream.readValue(537461336, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461354) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].agility=(int)this.stateStream.readValue(537461354, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025916) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].x=(int)this.stateStream.readValue(269025916, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025925) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].y=(int)this.stateStream.readValue(269025925, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(537461390) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].exp=(int)this.stateStream.readValue(537461390, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025952) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].job=(int)this.stateStream.readValue(269025952, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(269025961) / 3;
            for(i=0; i<spanCount; i++){
                this.game.player.members[i].direction=(int)this.stateStream.readValue(269025961, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(321520306) / 3;
            for(i=0; i<spanCount; i++){
                Unit.learnCounts[i]=(byte)this.stateStream.readValue(321520306, i + slot * spanCount);
            }
        }
        this.dieCount=(byte)this.stateStream.readValue(268633564, slot);
        this.dieFaces=(byte)this.stateStream.readValue(268633567, slot);
        {
            int spanCount = this.stateStream.extractCount(269223394) / 3;
            for(i=0; i<spanCount; i++){
                this.entryState[i]=(byte)this.stateStream.readValue(269223394, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(270009838) / 3;
            for(i=0; i<spanCount; i++){
                this.flags[i]=(byte)this.stateStream.readValue(270009838, i + slot * spanCount);
            }
        }
        {
            int spanCount = this.stateStream.extractCount(315033094) / 3;
            for(i=0; i<spanCount; i++){
                this.usedFlags[i]=(byte)this.stateStream.readValue(315033094, i + slot * spanCount);
            }
        }
        TileMap.currentLevel=(byte)this.stateStream.readValue(268634317, slot);
        {
            int spanCount = this.stateStream.extractCount(540805328) / 3;
            for(i=0; i<spanCount; i++){
                this.slotState[i]=(short)(byte)this.stateStream.readValue(540805328, i + slot * spanCount);
            }
        }
        this.game.hud.scrollTileX=(byte)this.stateStream.readValue(268634440, slot);
        this.game.hud.scrollTileY=(byte)this.stateStream.readValue(268634443, slot);
        // Uses the same span rule as the other tables, with the span kept in a local before the
        // loop.
        int itemStateCount = this.stateStream.extractCount(269814094) / 3;
        for(i = 0; i < itemStateCount; i = i + 1){
            this.itemStates[i]=(byte)this.stateStream.readValue(269814094, i + slot * itemStateCount);
        }
        this.game.hud.loadCaptionIndex = 0;
        this.game.player.dialogActive=false;
        this.game.player.stagePending=false;
        this.game.player.switchStage(72);
        return;
    }
    
    /**
     * Marks every record at this map and tile as used, not just the first, so stacked records all
     * stop firing.
     */
    public final void markUsed(int mapIndex,int ptx,int pty){
        int i=0;
        for(i=0; i<this.recordCount; i++){
            if(this.xs[i]==ptx && this.ys[i]==pty && this.kinds[i]==mapIndex){
                this.usedFlags[i]=1;
            }
        }
        return;
    }
    
    /**
     * Clears the flag on every record at this map and tile, so findMatchingRecord can match them
     * again.
     */
    public final void markUnused(int mapIndex,int ptx, int pty){
        int i=0;
        for(i=0; i<this.recordCount; i++){
            if(this.xs[i]==ptx && this.ys[i]==pty && this.kinds[i]==mapIndex){
                this.usedFlags[i]=0;
            }
        }
        return;
    }
    
    /**
     * Reads a signed short count, then four bytes per item in the order kind, x, y, value; every
     * item state starts at 0. A failed read leaves later items at zero.
     */
    public final void readItems(DataInputStream stream){
        try{
            this.itemCount = stream.readShort();
            this.itemKinds = new byte[this.itemCount];
            this.itemXs = new byte[this.itemCount];
            this.itemYs = new byte[this.itemCount];
            this.itemValues = new byte[this.itemCount];
            this.itemStates = new byte[this.itemCount];
            for(int i = 0; i < this.itemCount; i++){
                this.itemKinds[i] = stream.readByte();
                this.itemXs[i] = stream.readByte();
                this.itemYs[i] = stream.readByte();
                this.itemValues[i] = stream.readByte();
                this.itemStates[i]=0;
            }
        }catch(Exception ignored){
        }
        return;
    }
    
    /**
     * Parses the tile table in stream order. The order is a byte tile count, a short cell total,
     * one index byte per tile, a byte sub-entry count, one short offset per sub-entry, one
     * attribute byte per sub-entry, and finally ten bytes per cell (byte, short, short, byte,
     * short, short).
     */
    public final void readTiles(DataInputStream stream){
        try{
            int i;
            this.tileCount = stream.readByte();
            this.imageDataLength = stream.readShort();
            this.tileIndex = new byte[this.tileCount];
            stream.readFully(this.tileIndex);
            this.subCount = stream.readByte();
            this.subOffsets = new short[this.subCount];
            this.tileAttrs = new byte[this.subCount];
            for(i=0; i<this.subCount; i++){
                this.subOffsets[i]=stream.readShort();
            }
            stream.readFully(this.tileAttrs);
            int total = this.imageDataLength;
            this.cellTypes = new byte[total];
            this.cellDataA = new short[total];
            this.cellDataB = new short[total];
            this.cellFlags = new byte[total];
            this.cellRefA = new short[total];
            this.cellRefB = new short[total];
            for(i=0; i<this.imageDataLength; i++){
                this.cellTypes[i]=stream.readByte();
                this.cellDataA[i]=stream.readShort();
                this.cellDataB[i]=stream.readShort();
                this.cellFlags[i]=stream.readByte();
                this.cellRefA[i]=stream.readShort();
                this.cellRefB[i]=stream.readShort();
            }
        }catch(Exception ignored){
        }
        return;
    }
    
    /**
     * Picks a sub-entry from the tile's first index plus facing minus one, so facing 1 to 4
     * selects offsets 0 to 3 and facing 5 wraps to 0. Because Java's remainder keeps the sign,
     * facing 0 gives -1.
     */
    public final int getTileAttr(int tile, int facing){
        return this.tileAttrs[this.tileIndex[tile]+(facing-1)%4];
    }
    
    /**
     * Finds the sub-entry as getTileAttr does, then adds cell to that sub-entry's start offset.
     * Example: tileIndex[tile] 8 and facing 3 select sub-entry 10; if subOffsets[10] is 40, cell 2
     * reads cellTypes[42]. The other cell getters follow the same path on their own arrays.
     */
    public final int getCellType(int tile, int facing, int cell){
        return this.cellTypes[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    public final int getCellDataA(int tile, int facing, int cell){
        return this.cellDataA[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    public final int getCellDataB(int tile, int facing, int cell){
        return this.cellDataB[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    public final int getCellFlags(int tile, int facing, int cell){
        return this.cellFlags[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    public final int getCellRefA(int tile, int facing, int cell){
        return this.cellRefA[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    public final int getCellRefB(int tile, int facing, int cell){
        return this.cellRefB[this.subOffsets[this.tileIndex[tile]+(facing-1)%4]+cell];
    }
    
    /**
     * Reads a signed byte count, then four bytes per entry in the order x, y, kind, data;
     * entryState is not in the stream and starts at 0.
     */
    public final void readEntries(DataInputStream stream){
        try{
            this.entryCount = stream.readByte();
            int i;
            this.entryX = new byte[this.entryCount];
            this.entryY = new byte[this.entryCount];
            this.entryKind = new byte[this.entryCount];
            this.entryData = new byte[this.entryCount];
            this.entryState = new byte[this.entryCount];
            for(i = 0; i < this.entryCount; i++){
                this.entryX[i] = stream.readByte();
                this.entryY[i] = stream.readByte();
                this.entryKind[i] = stream.readByte();
                this.entryData[i] = stream.readByte();
            }
        }catch(Exception ignored){
        }
        return;
    }
    
    /**
     * Sets state 1, while markEntryDone sets 2 and reset returns both to 0; idx must be below
     * entryCount.
     */
    public final void markEntryFound(int idx){
        this.entryState[idx]=1;
    }
    
    public final void markEntryDone(int idx){
        this.entryState[idx]=2;
    }
    
    /**
     * Marks one item active, then reapplies every active item on the current level to the hud
     * entries at the same coordinates. A negative itemId skips the marking and only reapplies.
     * Each match sets the entry's type to the item value minus one. A value of 3 gives type 2 and
     * reloads typeImages[2], while a value of 0 gives -1, which sets the type but loads no image.
     */
    public final void activateItem(int itemId){
        int i = 0;
        int j = 0;
        int type;
        if(itemId >= 0){
            this.itemStates[itemId]=1;
        }
        for(i=0; i<this.itemCount; i++){
            if(this.itemStates[i]==1 && this.itemKinds[i]==TileMap.currentLevel){
                for(j=0; j<this.game.hud.entryCount; j++){
                    if(this.itemXs[i]==this.game.hud.entryX[j] && this.itemYs[i]==this.game.hud.entryY[j]){
                        type=this.itemValues[i]-1;
                        this.game.hud.entryType[j]=(byte)type;
                        if(type>=0){
                            this.game.hud.typeImages[type]=null;
                            this.game.hud.typeImages[type]=this.game.resources.loadImage(type);
                        }
                    }
                }
            }
        }
        return;
    }
    /**
     * Backing store for save slots and unlocks, read and written by key and index.
     */
    public SaveStore stateStream;
    /**
     * Twenty values, cleared by reset and saved per slot.
     */
    public short[] slotState;
    /**
     * Per-record tables filled by readRecords, each recordCount long; kinds holds the level a
     * record belongs to and is compared with TileMap.currentLevel.
     */
    public byte[] kinds;
    public byte[] actions;
    public byte[] xs;
    public byte[] ys;
    public byte[] actionArgs;
    public int recordCount;
    
    public String text=" \u72fc\u7a9d  \u6843\u6e90  \u8d3c\u7a9d  \u5317\u5e73 \u4e09\u6e05\u89c2 \u9ec4\u5dfe\u8d3c\u5de2\u864e\u7262\u5173 \u901a\u5929\u5854 ";
    /**
     * Band and word tables filled by readBands, with rawBytes holding four bytes per band.
     */
    public int bandCount;
    public int wordCount;
    public short[] words;
    public byte[] rawBytes;
    /**
     * Left by findMatchingRecord for applyMatchedRecord and handleStall, and kept until the next
     * match.
     */
    public int matchIndex;
    public int actionType;
    public int actionArg;
    /**
     * Bounds handed to randomRange in tryRandomEvent; a dieCount of 0 turns random battles off.
     */
    public int dieCount;
    public int dieFaces;
    /**
     * One flag per record; a value of 1 stops findMatchingRecord from matching that record.
     */
    public byte[] usedFlags;
    /**
     * Counts every move call, including blocked ones; tryRandomEvent reads its low four bits.
     */
    public int moveCounter=0;
    /**
     * Item tables from readItems; itemStates becomes 1 once activateItem marks an item.
     */
    public byte[] itemKinds;
    public int itemCount;
    public byte[] itemXs;
    public byte[] itemYs;
    public byte[] itemValues;
    public byte[] itemStates;
    /**
     * Tile tables from readTiles; imageDataLength is the number of cell records.
     */
    public int imageDataLength;
    public byte[] tileIndex;
    public int tileCount;
    public byte[] tileAttrs;
    public int subCount;
    public short[] subOffsets;
    public byte[] cellTypes;
    public short[] cellDataA;
    public short[] cellDataB;
    public short[] cellRefA;
    public short[] cellRefB;
    public byte[] cellFlags;
    /**
     * Entry tables from readEntries; markEntryFound and markEntryDone set entryState to 1 or 2.
     */
    public int entryCount;
    public byte[] entryX;
    public byte[] entryY;
    public byte[] entryKind;
    public byte[] entryData;
    public byte[] entryState;
    /**
     * Eight bytes, zeroed by reset and saved per slot.
     */
    public byte[] flags;
}
