/*
 * An ability the hero has learned: its level indexes GameData.thresholds (the cost of the next
 * level), cooldown counts frames down to 0. The ultimate also has a maximum cool-down and a list
 * of costs, each with its type (1 is spirit).
 */
package unnamed;

public final class Ability {

	public short id;

	public byte level;

	public int cooldown;

	public int maxCooldown;

	public byte[] costTypes;

	public int[] costs;

	public Ability(int id) {
		this.id = (short) id;
		level = 1;
	}
}
