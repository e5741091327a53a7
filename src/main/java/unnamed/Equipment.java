/*
 * A mount kind, one instance per id in Assets. The hero rides the one in Hero.armor; its
 * durability wears when the mounted hero is hurt.
 */
package unnamed;

public final class Equipment {

	public short id;

	public String label;

	public int price;

	// What the shop pays back for one.
	public int sellPrice;

	// Set on the kind the hero rides, which the shop then leaves out.
	public boolean equipped;

	public int durability;

	public int maxDurability;

	// Poses of the mounted hero (Selection ids).
	public short[] poses;

	// Hero level needed to ride it.
	public int level;

	// Defence it adds while ridden.
	public int power;

	public Equipment(int id, String label, int price, int level, int power, int maxDurability, int pose) {
		this.id = (short) id;
		this.label = label;
		this.price = price;
		this.sellPrice = price / 2;
		this.level = level;
		this.power = power;
		this.maxDurability = maxDurability;
		this.durability = maxDurability;
		this.poses = new short[] {(short) pose};
	}
}
