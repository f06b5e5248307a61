/*
 * Holds one combatant's level, stats, equipment and battle state. Static tables are filled by
 * load(): classData has 14 bytes per class, itemData 10 bytes per item, and learnCounts 90
 * counters for each of 3 class rows. init() fills a unit from its class row. The stat getters add
 * item bytes from all three equipped slots, so every slot must hold a valid item id. findNext,
 * countMatches and findNth scan 90 slots of a counts array, filtered by item type and a bit mask.
 */
import java.io.DataInputStream;

public final class Unit 
{
	public byte typeId;
	public int level;
	public int experience;
	public int hp;
	public int maxHp;
	public int baseHp;
	public int mp;
	public byte state;
	public int strength;
	public int vitality;
	public int agility;
	public int intellect;
	public int attackPower;
	public int defensePower;
	public int progress;
	public int evasion;
	public int rank;
	public boolean active=false;
	public short[] equipped = new short[3]; // 装备物品ID
	public int posX, posY; // map position in half-tile steps
	public int frame; // walk frame 0..3, 1 = standing
	public int direction; // 0 left, 1 up, 2 down, 3 right
	public int mapId; // level the hero was placed on
	public int dropId; // item dropped by an enemy, -1 for none
	public static int LEADER = 0; // the hero the map follows
	public static int totalCount=0;
	public int popup;
	private byte aliveState;
	/**
	 * State codes picked by init's flag and assigned by receiveAttack.
	 */
	private byte deadState;
	
	public static int classCount;
    public static int itemCount;
    public static byte[] classData;
	public static int[] winCounts;
	public static byte[] itemData;
	public static byte[] learnCounts;

	public Unit(BattleScreen cb)
	{
	}
	
	public final void init(int idx, int lv, boolean flag)
	{
		typeId = (byte) idx;

		this.initStats(lv);
		if (flag) {
			aliveState = 0x12;
			deadState = 0;
			experience = 0;
		}
		else {
			aliveState = 0x21;
			deadState = 0x11;

			// Class bytes 5 and 10 give experience; a negative byte is scaled by 10 and made
			// positive, so -3 gives 30.
			int baseExp = classData[typeId*14+5];
			int levelExp = classData[typeId*14+10]*level;
			if (baseExp < 0) baseExp = Math.abs(10*baseExp);
			if (levelExp < 0) levelExp = Math.abs(10*levelExp);
			experience = baseExp + levelExp;
		}
	}
	
	private void initStats(int lv)
	{
		level=lv-1;
		// Uses level lv-1: with byte 4 = 20, byte 9 = 3 and lv = 5, maxHp = 100 + 12 = 112.
		// Strength is read unsigned, and the other stats are signed.
		maxHp=classData[typeId*14+4]*5+classData[typeId*14+9]*level;
		strength=classData[typeId*14+0]; if (strength < 0) strength += 256;
		vitality=classData[typeId*14+1];
		agility=classData[typeId*14+2];
		intellect=classData[typeId*14+3];
		hp=maxHp;
		level++;
	}
	
	public final int maxProgress()
	{
		int total=0;

		for (int i = 0; i < 3; i++) {
			short id = equipped[i];
			total+=itemData[id*10+5];
		}
		return total;
	}
	
	public final int gainExp(int exp)
	{
		experience+=exp;
		int num=0;
		// The threshold for level L uses integer division: L=1 needs 20 and L=2 needs 40. One call
		// can raise several levels, each adding byte 9 to maxHp, with full healing.
		while(level*(level+1)*level/6*10+20<=experience)
		{
			num++;
			level++;
		}
		if(num>0)
		{
			maxHp += classData[typeId*14+9]*num;
			hp=maxHp;
			return classData[typeId*14+9]*num;
		}
		return -1;
	}
	
	public final void recordUse() {
		for (int i = 0; i < 3; i++) {
			// Only ids 0–89 count, and each counter stops at 99.
			if (equipped[i] < 90 && equipped[i] >= 0)
				if (learnCounts[typeId*90 + equipped[i]] < 99) 
					learnCounts[typeId*90 + equipped[i]]++;
		}
	}
	
	public final void receiveAttack(int damage, int hitIndex, int defend)
	{
		// With vitality 10, damage 15 and hitIndex 0, hit is 17 and popup is -7; popup is capped
		// at 0 so an attack never heals.
		int hit = damage+2*(hitIndex+1);

		if(defend>=0)
		{
			this.popup=Math.min(this.getStat(1)-hit,0);
		}
		else
		{
			this.popup=Math.min(vitality-hit,0);
		}
		hp=hp+this.popup;
		if(hp<=0)
		{
			hp=0;
			state=deadState;
		}
		else
		{
			state=aliveState;
		}
	}

    //载入
    public static void load(DataInputStream dai) {
        try {
            classCount = dai.readByte(); // ClassNum
            itemCount = dai.readByte(); // NumItem
			System.out.println("NumItem"+itemCount);
            classData = new byte[classCount*14];
            itemData = new byte[itemCount*10];
			winCounts = new int[classCount];
			// Three rows of 90, indexed typeId*90 + item id.
			learnCounts = new byte[3*90];
            dai.readFully(classData); // ClassData
            dai.readFully(itemData);  // ItemData
        } catch (Exception e) {
        }
    }

	// 对应物品熟练度
	public static int getLearnCount(int id, int n) {
		return learnCounts[id + n*90];
	}

	// 计算对应物品数量
	public static int countMatches(byte[] counts, int type, int heroMask) {
		int n = 0;
		for (int next = -1;;) {
		// Counts every match by stepping findNext without wrapping until it returns -1.
		next = Unit.findNext(next, counts, type, heroMask, false);
		if (next >= 0)
			n++;
		else break;
		}
		
		return n;
	}

	// 获取对应物品ID
	public static int findNth(byte[] counts, int type, int heroMask, int n) {
		int next = -1;
        // Returns the zero-based nth match, or -1 when there are fewer matches; n = 1 gives the
        // second match.
        do {
			next = Unit.findNext(next, counts, type, heroMask, false);
        } while (--n >= 0 && next >= 0);
		return next;
	}

	// 获取装备属性
	public final int getStat(int property) {
		int total = 0;
        int bonus = 0;

        for (int idx = 0; idx < 3; idx++) {
            int eID = equipped[idx];
            // Item byte 2+property is added per slot. The proficiency bonus uses the counter of
            // the item in slot number property: a total of 20 with a count of 50 gives 30.
            total += itemData[eID * 10 + 2 + property];
        }

		// 熟练度
        total += total * this.getLearnCount(this.equipped[property], typeId) / 100;

        int base = 0;
        // Properties 0–2 add strength, vitality or agility; other values have base 0.
        switch (property) {
        case 0:
            base = strength;
            break;
        case 1:
            base = vitality;
            break;
        case 2:
            base = agility;
        }

        return base + total;
	}

	// 获取HP装备属性
	public final int comboLength() {
		int total = 0;

        for (int idx = 0; idx < 3; idx++) {
            int eID = equipped[idx];
            // Item byte 6 summed onto baseHp.
            total += itemData[eID * 10 + 6];
        }

        return baseHp + total;
	}

	// 获取MP装备属性
	public final int comboWindow() {
		int total = 0;

        for (int idx = 0; idx < 3; idx++) {
            int eID = equipped[idx];
            // Item byte 5 summed onto intellect.
            total += itemData[eID * 10 + 5];
        }

        return intellect + total;
	}

	// 返回下一个
	public static int findNext(int n, byte[] counts, int type, int heroMask, boolean repeat) {
		// The scan starts after n over slots 0–89. A hit needs a positive counts entry, and
		// either type < 0 or a matching type byte with all heroMask bits set. With repeat and n >= 0
		// it wraps once and returns n on arriving back there.
		int idx = n;

        do {
            if(++idx>=90){
				if (!repeat)
					return -1;
				if(n<0)
					return -1;
				else
					{
						idx = 0;
					} 
            }
			
            // After a wrap, reaching n returns n whether or not it matches, so getting back n
            // means no other match was found.
            if (n == idx) {
                // 已转完一圈
                return idx;
            } else {
                // 如果可以
                if (counts[idx] > 0)
                    if (type < 0 || (itemData[idx*10+0] == type && (itemData[idx*10+1] & heroMask) == heroMask))
                        return idx;
            }
        }while(true);

	}
}
