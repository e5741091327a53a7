/*
 * A kind of unit in the world: the record that Enemy.config and Building.config point at, with the
 * name shown in quest labels and the powers, indexed through Assets.powerKeys.
 */
package unnamed;

public final class Gem {

	public short id;

	public String name;

	// Powers by Assets.powerKeys index: attack, defence, life.
	public int[] powers;

	// Experience and spirit it gives when defeated.
	public int exp;

	public int spirit;

	// Picture id for Assets.loadAnimation.
	public int animId;

	// Skill id of the loot it drops when defeated, or 0.
	public int loot;

	public Gem(int id, String name, int attack, int defence, int life, int exp, int spirit, int animId, int loot) {
		this.id = (short) id;
		this.name = name;
		this.powers = new int[] {attack, defence, life};
		this.exp = exp;
		this.spirit = spirit;
		this.animId = animId;
		this.loot = loot;
	}
}
