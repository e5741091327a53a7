/*
 * A weapon kind, one instance per id in Assets: category 1 is held in the main hand (Hero.slots[0])
 * and kept in Player.mainWeapons, category 3 in the second hand (slots[1]) and kept in Player.secondWeapons,
 * as {id, count}. Durability wears on the hero's own copy in the slot.
 */
package unnamed;

public final class Item {

	public short id;

	public String name;

	public int category;

	public int price;

	public int sellPrice;

	// How many the shop still keeps back; the shop lists only kinds at 0.
	public int count;

	// Set on the kinds the hero has equipped, which the shop then leaves out.
	public boolean equipped;

	public int durability;

	public int maxDurability;

	// Poses the hero takes holding it (Selection ids).
	public short[] poses;

	// Hero level needed to equip it.
	public int level;

	// Attack it adds while equipped.
	public int power;

	public Item(int id, String name, int category, int price, int level, int power, int maxDurability, int pose) {
		this.id = (short) id;
		this.name = name;
		this.category = category;
		this.price = price;
		this.sellPrice = price / 2;
		this.level = level;
		this.power = power;
		this.maxDurability = maxDurability;
		this.durability = maxDurability;
		this.poses = new short[] {(short) pose};
	}

	// A new weapon of this kind, unworn: the hero's own copy for a slot.
	Item copy() {
		return new Item(id, name, category, price, level, power, maxDurability, poses[0]);
	}
}
