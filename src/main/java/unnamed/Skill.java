/*
 * A kind of loot or potion kept in Player.inventory as {id, count}. Ids 1 and 2 are the red and
 * blue potions. Type 1 and 3 are sold in the potion shop, type 4 are quest goods that cannot be
 * sold.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Skill {

	public short id;

	public String name;

	public int type;

	public int sellPrice;

	public int buyPrice;

	// Frames left before another one can be used.
	public int cooldown;

	// Picture for pickup notices, or null.
	public Image icon;

	public Skill(int id, String name, int type, int buyPrice) {
		this.id = (short) id;
		this.name = name;
		this.type = type;
		this.buyPrice = buyPrice;
		this.sellPrice = buyPrice / 2;
	}
}
