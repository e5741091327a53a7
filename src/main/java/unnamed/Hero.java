/*
 * The player's hero, and the units of the world that run an event of their own (layer 0 units
 * stand in the sorted sprite list, others are drawn by GameScreen.drawLayer). Stats are kept by
 * Assets.statKeys index (attack, defence, life, mana): maxCounts from level, weapons, mount and
 * extraStats, currentCounts the life and mana left (attack and defence equal their maximum).
 */
package unnamed;

public class Hero extends Unit {

	// 0: in the sorted sprite list; another value: the drawLayer layer.
	public int layer;

	// The unit's event, or null.
	public Window task;

	// True while mounted.
	public boolean mounted;

	public int level = 1;

	public int maxLevel = 99;

	// Experience gathered towards the next level.
	public int exp;

	// Learned abilities on foot and mounted, four slots each, and the ultimate.
	public Ability[] abilities = new Ability[4];

	public Ability[] mountedAbilities = new Ability[4];

	public Ability ultimate;

	// The two weapons in hand.
	public Item[] slots = new Item[2];

	// The mount.
	public Equipment armor;

	// Pose ids of the hero on foot.
	public short[] poses = {1};

	public int[] currentCounts = new int[4];

	public int[] maxCounts = new int[4];

	// Stats bought in the hero tab.
	public int[] extraStats = new int[4];

	// Base stats of level 1 and their rise per level, by statKeys index.
	private static final int[] BASE = {10, 5, 100, 50};

	private static final int[] PER_LEVEL = {2, 1, 20, 5};

	// Stats never grow past this.
	private static final int STAT_CAP = 9999;

	// End the unit's event and take the unit out of the world.
	public void finish() {
		task = null;
		GameScreen.units.removeElement(this);
		GameScreen.activeSprites.removeElement(this);
	}

	// Raise the level by count, up to maxLevel, and refill life and mana.
	public void levelUp(byte count) {
		level = Math.min(maxLevel, level + count);
		refresh(true);
	}

	// Gather experience; each 50 times the level of it raises the level by one.
	public void gainExp(int amount) {
		exp += amount;
		while ((level < maxLevel) && (exp >= level * 50)) {
			exp -= level * 50;
			levelUp((byte) 1);
		}
	}

	// Learn the ability of a slot of list 0 (on foot) or 1 (mounted), or raise its level.
	public void levelUpAbility(int slot, int list) {
		Ability[] abilityList = (list == 0) ? abilities : mountedAbilities;
		if (abilityList[slot] == null) {
			abilityList[slot] = new Ability(list * 4 + slot + 1);
		} else {
			abilityList[slot].level++;
		}
	}

	// Recompute the maxima from level, weapons, mount and bought stats; full refills life and mana.
	public void refresh(boolean full) {
		for (int i = 0; i < 4; i++) {
			maxCounts[i] = BASE[i] + PER_LEVEL[i] * (level - 1) + extraStats[i];
		}
		// Worn-out gear gives nothing until it is repaired.
		for (int i = 0; i < slots.length; i++) {
			if ((slots[i] != null) && (slots[i].durability > 0)) {
				maxCounts[Player.ATTACK] += slots[i].power;
			}
		}
		if ((armor != null) && (armor.durability > 0)) {
			maxCounts[Player.DEFENCE] += armor.power;
		}
		for (int i = 0; i < 4; i++) {
			maxCounts[i] = Math.min(STAT_CAP, maxCounts[i]);
			if ((i < 2) || full || (currentCounts[i] > maxCounts[i])) {
				currentCounts[i] = maxCounts[i];
			}
		}
	}
}
