/*
 * A standing unit of the world, such as a house or a gate, of the kind in config.
 */
package unnamed;

public class Building extends Unit {

	public Gem config;

	public Building(Gem config, int x, int y) {
		this.config = config;
		anim = Assets.loadAnimation(config.animId, false);
		moveTo(x, y);
	}
}
