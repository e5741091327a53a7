/*
 * An enemy of the battlefield, of the kind in config, with its own powers in hp (indexed through
 * Assets.powerKeys). kind is the config id of the enemy that spawned it; spawned is set on an
 * enemy whose copy is in play.
 */
package unnamed;

public class Enemy extends Unit {

	public Gem config;

	public int[] hp;

	public int kind;

	// Set once the hero has attacked it.
	public boolean engaged;

	// Set when its life reaches 0, until it is removed.
	public boolean dying;

	public boolean dead;

	public boolean visible = true;

	public boolean spawned;

	public Enemy(Gem config, int x, int y) {
		this.config = config;
		hp = new int[config.maxHp.length];
		System.arraycopy(config.maxHp, 0, hp, 0, hp.length);
		anim = Assets.loadAnimation(config.animId, true);
		moveTo(x, y);
	}

	// A new copy of this enemy at full power, spawned by it.
	public Enemy spawn() {
		Enemy copy = new Enemy(config, x, y);
		copy.kind = config.id;
		spawned = true;
		return copy;
	}

	// Take the enemy out of play for good.
	public void destroy() {
		dead = true;
		visible = false;
		engaged = false;
	}

	// Draw it while visible.
	public void draw(javax.microedition.lcdui.Graphics g) {
		if (visible) {
			super.draw(g);
		}
	}
}
