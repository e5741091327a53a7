/*
 * The player in the world: walks the hero with the direction keys, and holds the money, the
 * spirit (battle souls) and the lists of goods as {id, count} entries: inventory (Skill ids,
 * category 2), mainWeapons (main-hand Items, category 0), secondWeapons (second-hand Items,
 * category 1), weapons (both together, as the bag tab shows them) and mounts (Equipment,
 * category 3).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player extends Unit {

	public Hero hero;

	public int gold;

	public int spirit;

	// Hits of the current battle round.
	public int hitCount;

	// 2 while double experience is bought.
	public int expMode;

	// Id of the screen action the hero is playing, such as 22 for the revival.
	public int screenId;

	public Selection selection;

	public int useState;

	public int effectLevel;

	// Effects drawn over the other sprites.
	public Vector effects = new Vector();

	public Vector inventory = new Vector();

	public Vector mainWeapons = new Vector();

	public Vector secondWeapons = new Vector();

	public Vector weapons = new Vector();

	public Vector mounts = new Vector();

	// True while the hero walks.
	private boolean active;

	// Pixels walked per frame.
	private static final int SPEED = 4;

	// Stat indexes (Assets.statKeys 0, 1, 4, 6).
	static final int ATTACK = Assets.indexOf(Assets.statKeys, (byte) 0);

	static final int DEFENCE = Assets.indexOf(Assets.statKeys, (byte) 1);

	static final int LIFE = Assets.indexOf(Assets.statKeys, (byte) 4);

	static final int MANA = Assets.indexOf(Assets.statKeys, (byte) 6);

	// Masks of the ability keys 1, 3, 7 and 9.
	private static final int[] ABILITY_KEYS = {4, 16, 256, 1024};

	// Mana each ability costs, by ability id - 1: four on foot, four mounted.
	private static final int[] ABILITY_COSTS = {10, 20, 10, 10, 20, 20, 20, 20};

	// Frames an ability cools down.
	private static final int ABILITY_COOLDOWN = 40;

	// Frames left in which the hero takes no hurt (ability 4).
	private int shield;

	public Player() {
		hero = new Hero();
		hero.anim = Assets.loadAnimation(1, true);
		hero.refresh(true);
		// The ultimate costs 50 spirit and cools down for 10 s.
		hero.ultimate = new Ability(9);
		hero.ultimate.maxCooldown = 200;
		hero.ultimate.costTypes = new byte[] {1};
		hero.ultimate.costs = new int[] {50};
		anim = hero.anim;
		gold = 500;
	}

	// Walk with the held direction keys while play takes input, staying inside the world; in battle also fight.
	public void update() {
		tickEffects();
		if (hero.currentCounts[LIFE] <= 0) {
			fall();
			return;
		}
		if (shield > 0) {
			shield--;
		}
		int dx = 0;
		int dy = 0;
		if (canAct()) {
			if (Assets.inBattle) {
				fight();
			}
			if (InputState.isHeld(2048 | 8)) {
				dy = -SPEED;
			} else if (InputState.isHeld(4096 | 512)) {
				dy = SPEED;
			}
			if (InputState.isHeld(8192 | 32)) {
				dx = -SPEED;
			} else if (InputState.isHeld(16384 | 128)) {
				dx = SPEED;
			}
		}
		active = (dx != 0) || (dy != 0);
		if (active) {
			if (dx != 0) {
				anim.alignment = (dx > 0) ? 1 : 0;
			}
			WorldMap w = GameScreen.world;
			moveTo(Math.max(16, Math.min(w.width - 16, x + dx)), Math.max(40, Math.min(w.height - 8, y + dy)));
			anim.setFrame(-1);
			// The new depth may break the order of the sorted list.
			GameState.screen.needsRefresh = true;
		}
	}

	// Start or stop walking; a stopped player stands until a direction key is pressed again.
	public void setActive(boolean on) {
		active = on;
		if (!on) {
			anim.setFrame(0);
		}
	}

	// The list of a category: 0 mainWeapons, 1 secondWeapons, 2 inventory, 3 mounts.
	private Vector listOf(int category) {
		switch (category) {
		case 0:
			return mainWeapons;
		case 1:
			return secondWeapons;
		case 2:
			return inventory;
		default:
			return mounts;
		}
	}

	// Add count goods of an id to the list of a category.
	public void buy(int category, int id, int count) {
		Vector list = listOf(category);
		for (int i = 0; i < list.size(); i++) {
			short[] entry = (short[]) list.elementAt(i);
			if (entry[0] == id) {
				entry[1] += count;
				return;
			}
		}
		list.addElement(new short[] {(short) id, (short) count});
		rebuildWeapons();
	}

	// Take count goods of an id out of the list of a category; an emptied entry leaves the list.
	public void sellItem(int category, int id, int count) {
		Vector list = listOf(category);
		for (int i = 0; i < list.size(); i++) {
			short[] entry = (short[]) list.elementAt(i);
			if (entry[0] == id) {
				entry[1] -= count;
				if (entry[1] <= 0) {
					list.removeElementAt(i);
					rebuildWeapons();
				}
				return;
			}
		}
	}

	// Rebuild the weapons list from mainWeapons and secondWeapons.
	private void rebuildWeapons() {
		weapons.removeAllElements();
		for (int i = 0; i < mainWeapons.size(); i++) {
			weapons.addElement(mainWeapons.elementAt(i));
		}
		for (int i = 0; i < secondWeapons.size(); i++) {
			weapons.addElement(secondWeapons.elementAt(i));
		}
	}

	// Use one of an id from a category's list; returns how many are left. A red (1) or blue (2)
	// potion refills life or mana, the blue one starts its cool-down; unless quiet, an effect shows it.
	public int consumeItem(int category, int id, boolean quiet) {
		Vector list = listOf(category);
		for (int i = 0; i < list.size(); i++) {
			short[] entry = (short[]) list.elementAt(i);
			if (entry[0] == id) {
				if ((category == 2) && ((id == 1) || (id == 2))) {
					int stat = Assets.indexOf(Assets.statKeys, (byte) ((id == 1) ? 4 : 6));
					hero.currentCounts[stat] = hero.maxCounts[stat];
					// The blue potion cools down: GameScreen.tickCooldowns counts it, and it alone.
					if (id == 2) {
						Assets.getSkill((short) id).cooldown = COOLDOWN;
					}
				}
				if (!quiet) {
					applyEffect(-1, 0, effectLevel);
				}
				int left = entry[1] - 1;
				sellItem(category, id, 1);
				return left;
			}
		}
		return 0;
	}

	// True when the id is not cooling down.
	public boolean canUse(int id) {
		Skill skill = Assets.getSkill((short) id);
		return (skill == null) || (skill.cooldown <= 0);
	}

	// Equip a weapon from the lists: -1 when the hero's level is too low, else the id given back (0 for none).
	public short equipWeapon(int id) {
		Item item = Assets.getItem((short) id);
		if (hero.level < item.level) {
			return -1;
		}
		// Category 1 goes in the main hand and comes from mainWeapons, category 3 in the second hand from secondWeapons.
		int slot = (item.category == 1) ? 0 : 1;
		Item old = hero.slots[slot];
		sellItem(slot, id, 1);
		// The kind given back is no longer worn, so the shop lists it again; the one put on is.
		if (old != null) {
			Assets.getItem(old.id).equipped = false;
		}
		item.equipped = true;
		// The hero holds his own copy of the kind, so wear stays with the weapon worn.
		applyItem(slot, item.copy());
		return (old == null) ? 0 : old.id;
	}

	// Ride a mount from the list: -1 when the hero's level is too low, else the id given back (0 for none).
	public short rideMount(int id) {
		Equipment mount = Assets.getEquipment((short) id);
		if (hero.level < mount.level) {
			return -1;
		}
		Equipment old = hero.armor;
		sellItem(3, id, 1);
		hero.armor = mount;
		hero.refresh(false);
		if (old == null) {
			return 0;
		}
		old.equipped = false;
		return old.id;
	}

	// Put a weapon in a hand and recompute the hero.
	public void applyItem(int slot, Item item) {
		hero.slots[slot] = item;
		hero.refresh(false);
	}

	// Show an effect over the player unless one is showing.
	public void applyEffect(int type, int target, int level) {
		for (int i = 0; i < effects.size(); i++) {
			if (effects.elementAt(i) instanceof Effect) {
				return;
			}
		}
		effects.addElement(new Effect(type));
	}

	// Show an effect over the player even while another runs; now ends the running ones first.
	public void applyEffectForced(int type, int target, int level, boolean now) {
		for (int i = effects.size() - 1; now && (i >= 0); i--) {
			if (effects.elementAt(i) instanceof Effect) {
				effects.removeElementAt(i);
			}
		}
		effects.addElement(new Effect(type));
	}

	// Frames a used potion cools down.
	private static final int COOLDOWN = 60;

	// A ring that grows over the player for some frames, then leaves Player.effects.
	private static final class Effect extends Sprite {

		private int frames;

		// Type 21 (the mount broke) is red, other effects light yellow.
		private final int color;

		Effect(int type) {
			color = (type == 21) ? 0xff4040 : 0xffff80;
		}

		// Draw one frame of the ring; the last frame takes the effect away.
		public void draw(Graphics g) {
			Player p = GameScreen.player;
			if ((++frames > 12) || (GameScreen.world == null)) {
				p.effects.removeElement(this);
				return;
			}
			int r = 6 + frames * 2;
			int h = (p.anim != null) ? p.anim.height / 2 : 16;
			g.setClip(0, 0, 320, 240);
			g.setColor(color);
			g.drawArc(p.x - GameScreen.world.offsetX - r, p.y - GameScreen.world.offsetY - h - r, r * 2, r * 2, 0, 360);
		}
	}

	// Write the player into a save slot, as record slot + 1 of store "save": the hero's level,
	// experience, bought stats, life and mana, weapons and mount with their durability, gold,
	// spirit, expMode, the levels of the abilities, then the four lists as a count and {id, count} pairs.
	public void saveSlot(int slot) {
		Vector[] lists = {mainWeapons, secondWeapons, inventory, mounts};
		int size = 29;
		for (int i = 0; i < 4; i++) {
			size += lists[i].size() * 2;
		}
		int[] v = new int[size];
		Hero h = hero;
		v[0] = h.level;
		v[1] = h.exp;
		System.arraycopy(h.extraStats, 0, v, 2, 4);
		v[6] = h.currentCounts[LIFE];
		v[7] = h.currentCounts[MANA];
		for (int i = 0; i < 2; i++) {
			if (h.slots[i] != null) {
				v[8 + i * 2] = h.slots[i].id;
				v[9 + i * 2] = h.slots[i].durability;
			}
		}
		if (h.armor != null) {
			v[12] = h.armor.id;
			v[13] = h.armor.durability;
		}
		v[14] = gold;
		v[15] = spirit;
		v[16] = expMode;
		for (int i = 0; i < 4; i++) {
			v[17 + i] = (h.abilities[i] == null) ? 0 : h.abilities[i].level;
			v[21 + i] = (h.mountedAbilities[i] == null) ? 0 : h.mountedAbilities[i].level;
		}
		int n = 25;
		for (int i = 0; i < 4; i++) {
			v[n++] = lists[i].size();
			for (int j = 0; j < lists[i].size(); j++) {
				short[] e = (short[]) lists[i].elementAt(j);
				v[n++] = e[0];
				v[n++] = e[1];
			}
		}
		TextUtil.saveValue(v, "save", slot + 1);
	}

	// Read the player back from a save slot written by saveSlot; double experience, once
	// bought (save flag 2), holds whatever the slot says.
	public void loadSlot(int slot) {
		// A list holds each kind at most once.
		int[] v = new int[29 + 2 * (Assets.itemIds.length + Assets.equipIds.length + Assets.skillIds.length)];
		TextUtil.loadValue(v, "save", slot + 1);
		Hero h = hero;
		h.level = v[0];
		h.exp = v[1];
		System.arraycopy(v, 2, h.extraStats, 0, 4);
		h.currentCounts[LIFE] = v[6];
		h.currentCounts[MANA] = v[7];
		for (int i = 0; i < 2; i++) {
			Item kind = Assets.getItem((short) v[8 + i * 2]);
			if (kind != null) {
				// The hero holds his own copy of the kind, worn as it was saved.
				Item item = kind.copy();
				item.durability = v[9 + i * 2];
				item.equipped = kind.equipped = true;
				h.slots[i] = item;
			}
		}
		h.armor = Assets.getEquipment((short) v[12]);
		if (h.armor != null) {
			h.armor.durability = v[13];
			h.armor.equipped = true;
		}
		gold = v[14];
		spirit = v[15];
		expMode = (GameState.saveData.flags[2] == 1) ? 2 : v[16];
		for (int i = 0; i < 4; i++) {
			h.abilities[i] = null;
			h.mountedAbilities[i] = null;
			for (int k = v[17 + i]; k > 0; k--) {
				h.levelUpAbility(i, 0);
			}
			for (int k = v[21 + i]; k > 0; k--) {
				h.levelUpAbility(i, 1);
			}
		}
		Vector[] lists = {mainWeapons, secondWeapons, inventory, mounts};
		int n = 25;
		for (int i = 0; i < 4; i++) {
			lists[i].removeAllElements();
			for (int j = v[n++]; j > 0; j--) {
				lists[i].addElement(new short[] {(short) v[n++], (short) v[n++]});
			}
		}
		rebuildWeapons();
		// Life and mana keep their saved values up to the recomputed maxima.
		h.refresh(false);
	}

	// Let go of the lists.
	public void release() {
		effects.removeAllElements();
	}

	// Run the effects over the player one frame; a turn end runs the battle round's one last time.
	public void tickEffects() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			((Sprite) effects.elementAt(i)).update();
		}
	}

	// Close the battle round: its effects and its hit counter are cleared.
	public void finishTurn() {
		effects.removeAllElements();
		hitCount = 0;
	}

	// True while play takes the player's keys: no transition, no event waiting.
	static boolean canAct() {
		return InputState.transitionDone && InputState.playHasKeys && (GameState.screen.listener == null);
	}

	// Show a notice: type 1 heal (id 0) or hurt (id 1) of value, type 3 a pickup of value of Skill id.
	static void notice(int type, int id, int value) {
		GameScreen.notifications.addElement(new short[] {(short) type, (short) id, (short) value});
		GameScreen.notificationTimer = System.currentTimeMillis();
	}

	// Take an enemy's strike: its attack less the hero's defence, at least 1; the ridden mount wears.
	void hurt(int attack) {
		if (shield > 0) {
			return;
		}
		int damage = Math.max(1, attack - hero.currentCounts[DEFENCE]);
		hero.currentCounts[LIFE] = Math.max(0, hero.currentCounts[LIFE] - damage);
		notice(1, 1, damage);
		Equipment mount = hero.armor;
		if (hero.mounted && (mount != null) && (mount.durability > 0) && (--mount.durability == 0)) {
			hero.refresh(false);
		}
	}

	// Battle keys: FIRE or 5 strikes the nearest enemy, # mounts or dismounts, 1 3 7 9 use abilities, 0 the ultimate.
	private void fight() {
		if (InputState.isDown(32768 | 64)) {
			Enemy target = null;
			for (int i = 0; i < GameScreen.enemies.size(); i++) {
				Object o = GameScreen.enemies.elementAt(i);
				if ((o instanceof Enemy) && alive((Enemy) o, Enemy.NEAR + 8)
						&& ((target == null) || (((Enemy) o).distanceTo(this) < target.distanceTo(this)))) {
					target = (Enemy) o;
				}
			}
			if (target != null) {
				strike(target, hero.currentCounts[ATTACK]);
			}
		}
		// Only a mount with durability left is ridden or left.
		if (InputState.isDown(131072) && (hero.armor != null) && (hero.armor.durability > 0)) {
			// The buttons are placed by the old stance, and the swap carries them to the new one.
			GameScreen.setPanelsVisible(Assets.findButton(2).enabled);
			hero.mounted = !hero.mounted;
			GameState.screen.startSwap();
		}
		Ability[] list = hero.mounted ? hero.mountedAbilities : hero.abilities;
		for (int i = 0; i < 4; i++) {
			Ability a = list[i];
			if (InputState.isDown(ABILITY_KEYS[i]) && (a != null) && (a.cooldown == 0)
					&& (hero.currentCounts[MANA] >= ABILITY_COSTS[a.id - 1])) {
				hero.currentCounts[MANA] -= ABILITY_COSTS[a.id - 1];
				a.cooldown = ABILITY_COOLDOWN;
				if (a.id == 4) {
					shield = 60 * a.level;
				} else if (a.id == 8) {
					int life = Math.min(hero.maxCounts[LIFE], hero.currentCounts[LIFE] + 200 * a.level);
					notice(1, 0, life - hero.currentCounts[LIFE]);
					hero.currentCounts[LIFE] = life;
				} else {
					strikeAll(80, hero.currentCounts[ATTACK] * a.level);
				}
			}
		}
		// The ultimate is ready at 0; once used it waits at -1 until its spirit is there again (tickCooldowns).
		Ability u = hero.ultimate;
		if (InputState.isDown(2) && (u != null) && (u.cooldown == 0) && (spirit >= u.costs[0])) {
			spirit -= u.costs[0];
			u.cooldown = -1;
			strikeAll(160, hero.currentCounts[ATTACK] * 3);
		}
	}

	// True for an enemy that is neither dying nor dead within range px.
	private boolean alive(Enemy e, int range) {
		return !e.dying && !e.dead && (e.distanceTo(this) <= range);
	}

	// Strike every living enemy within range px.
	private void strikeAll(int range, int damage) {
		for (int i = 0; i < GameScreen.enemies.size(); i++) {
			Object o = GameScreen.enemies.elementAt(i);
			if ((o instanceof Enemy) && alive((Enemy) o, range)) {
				strike((Enemy) o, damage);
			}
		}
	}

	// Hit an enemy: it is engaged and shown, the hit counts and the weapon in hand wears.
	private void strike(Enemy e, int damage) {
		e.engaged = true;
		e.visible = true;
		e.hurt(damage);
		hitCount++;
		GameState.screen.useAltHud = true;
		Item weapon = hero.slots[0];
		if ((weapon != null) && (weapon.durability > 0) && (--weapon.durability == 0)) {
			hero.refresh(false);
		}
	}

	// The fallen hero: revived once the popup's 100 spirit are paid (screenId 22), else asked, else the game ends.
	private void fall() {
		GameScreen screen = GameState.screen;
		if (screenId == 22) {
			screenId = 0;
			screen.dialogMode = 0;
			hero.refresh(true);
			notice(1, 0, hero.currentCounts[LIFE]);
		} else if ((spirit >= 100) && (screen.dialogMode != 2)) {
			// A "no" leaves dialogMode at 2, so the next frame ends the game.
			screen.dialogMode = 2;
			screen.showDialog("Anh h\u00f9ng \u0111\u00e3 ng\u00e3 xu\u1ed1ng! D\u00f9ng 100 tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u \u0111\u1ec3 h\u1ed3i sinh?", 4, 2, null);
		} else {
			screen.returnToMenu = 1;
			screen.showDialog("Tr\u00f2 ch\u01a1i k\u1ebft th\u00fac", 2, 2, null);
		}
	}
}
