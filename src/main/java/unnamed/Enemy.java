/*
 * An enemy of the battlefield, of the kind in config, with its own powers (indexed through
 * Assets.powerKeys). kind is the config id of the enemy that spawned it; spawned is set on an
 * enemy whose copy is in play.
 */
package unnamed;

public class Enemy extends Unit {

	public Gem config;

	public int[] powers;

	public int kind;

	// Set once the hero has attacked it.
	public boolean engaged;

	// Set when its life reaches 0, until it is removed.
	public boolean dying;

	public boolean dead;

	public boolean visible = true;

	public boolean spawned;

	// Power indexes of attack and life (Assets.powerKeys 0 and 4).
	static final int ATTACK = Assets.indexOf(Assets.powerKeys, (byte) 0);

	static final int LIFE = Assets.indexOf(Assets.powerKeys, (byte) 4);

	// In px: an enemy comes at a player it sees, and strikes him when near.
	static final int SIGHT = 100;

	static final int NEAR = 32;

	// Frames between two strikes, and frames shown dying before it is removed.
	private static final int STRIKE_FRAMES = 20;

	private static final int DYING_FRAMES = 10;

	// Frames since the last strike, or since it began dying.
	private int timer;

	public Enemy(Gem config, int x, int y) {
		this.config = config;
		powers = new int[config.powers.length];
		System.arraycopy(config.powers, 0, powers, 0, powers.length);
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

	// Come at the player while engaged or in sight and strike him when near; a dying enemy is removed after a while.
	public void update() {
		if (dead || !visible) {
			return;
		}
		if (dying) {
			if (++timer >= DYING_FRAMES) {
				defeat();
			}
			return;
		}
		// Enemies act only while the player can.
		if (!Player.canAct()) {
			return;
		}
		Player player = GameScreen.player;
		int dx = player.x - x;
		int dy = player.y - y;
		int distance = distanceTo(player);
		if (distance > NEAR) {
			timer = 0;
			if (engaged || (distance <= SIGHT)) {
				anim.alignment = (dx > 0) ? 1 : 0;
				moveTo(x + ((dx > 0) ? 1 : (dx < 0) ? -1 : 0), y + ((dy > 0) ? 1 : (dy < 0) ? -1 : 0));
				GameState.screen.needsRefresh = true;
			}
		} else if (++timer >= STRIKE_FRAMES) {
			timer = 0;
			player.hurt(powers[ATTACK]);
		}
	}

	// Distance in px to a unit.
	int distanceTo(Unit unit) {
		int dx = unit.x - x;
		int dy = unit.y - y;
		return (int) TextUtil.sqrt(dx * dx + dy * dy);
	}

	// Lose life; at 0 the enemy begins dying.
	void hurt(int damage) {
		powers[LIFE] = Math.max(0, powers[LIFE] - damage);
		if (powers[LIFE] == 0) {
			dying = true;
			timer = 0;
		}
	}

	// Leave play: a spirit trail flies to the player, who gains experience, the loot and quest progress.
	private void defeat() {
		destroy();
		GameScreen.enemies.removeElement(this);
		GameScreen.activeSprites.removeElement(this);
		// The trail's four points start at the enemy, in world coordinates.
		int[][] trail = new int[4][3];
		for (int i = 0; i < 4; i++) {
			trail[i][0] = x;
			trail[i][1] = y - anim.height / 2;
		}
		trail[0][2] = config.spirit;
		GameScreen.trails.addElement(trail);
		Player player = GameScreen.player;
		// Double experience is bought as expMode 2.
		player.hero.gainExp((player.expMode == 2) ? config.exp * 2 : config.exp);
		if (config.loot > 0) {
			player.buy(2, config.loot, 1);
			Player.notice(3, config.loot, 1);
		}
		// Kill quests count this kind, item quests its loot, each up to its target.
		for (int i = 0; i < GameScreen.quests.size(); i++) {
			int[] entry = (int[]) GameScreen.quests.elementAt(i);
			int id = (entry[1] == 3) ? config.id : config.loot;
			if ((entry[2] == id) && (GameScreen.questCounts[entry[4]] < entry[3])) {
				GameScreen.questCounts[entry[4]]++;
			}
		}
	}

	// Draw it while visible.
	public void draw(javax.microedition.lcdui.Graphics g) {
		if (visible) {
			super.draw(g);
		}
	}
}
