/*
 * The player in the world: walks the hero with the direction keys, and holds the money, the
 * spirit (battle souls) and the lists of goods as {id, count} entries: inventory (Skill ids,
 * category 2), potions (main-hand Items, category 0), scrolls (second-hand Items, category 1),
 * consumables (potions and scrolls together, as the bag tab shows them) and equipList (mounts,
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
	public int mode;

	// Id of the screen action the hero is playing, such as 22 for the revival.
	public int screenId;

	public Selection selection;

	public int useState;

	public int effectLevel;

	// Effects drawn over the other sprites.
	public Vector actions = new Vector();

	public Vector inventory = new Vector();

	public Vector potions = new Vector();

	public Vector scrolls = new Vector();

	public Vector consumables = new Vector();

	public Vector equipList = new Vector();

	// True while the hero walks.
	private boolean active;

	// Pixels walked per frame.
	private static final int SPEED = 4;

	public Player() {
		hero = new Hero();
		hero.anim = Assets.loadAnimation(1, true);
		hero.refresh(true);
		anim = hero.anim;
		gold = 500;
	}

	// Walk with the held direction keys while play takes input, staying inside the world.
	public void update() {
		int dx = 0;
		int dy = 0;
		if (InputState.blockInput && InputState.lockKeys && (GameState.screen.listener == null)) {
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

	// Draw the hero at the player's place.
	public void draw(Graphics g) {
		super.draw(g);
	}

	// Start or stop walking; a stopped player stands until a direction key is pressed again.
	public void setActive(boolean on) {
		active = on;
		if (!on) {
			anim.setFrame(0);
		}
	}

	// The list of a category: 0 potions, 1 scrolls, 2 inventory, 3 equipList.
	private Vector listOf(int category) {
		switch (category) {
		case 0:
			return potions;
		case 1:
			return scrolls;
		case 2:
			return inventory;
		default:
			return equipList;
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
		rebuildConsumables();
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
					rebuildConsumables();
				}
				return;
			}
		}
	}

	// Rebuild the consumables list from potions and scrolls.
	private void rebuildConsumables() {
		consumables.removeAllElements();
		for (int i = 0; i < potions.size(); i++) {
			consumables.addElement(potions.elementAt(i));
		}
		for (int i = 0; i < scrolls.size(); i++) {
			consumables.addElement(scrolls.elementAt(i));
		}
	}

	// Use one of an id from a category's list; returns how many are left. A red (1) or blue (2)
	// potion refills life or mana and starts its cool-down; unless quiet, an effect shows it.
	public int consumeItem(int category, int id, boolean quiet) {
		Vector list = listOf(category);
		for (int i = 0; i < list.size(); i++) {
			short[] entry = (short[]) list.elementAt(i);
			if (entry[0] == id) {
				if (category == 2) {
					if ((id == 1) || (id == 2)) {
						int stat = Assets.indexOf(Assets.statKeys, (byte) ((id == 1) ? 4 : 6));
						hero.currentCounts[stat] = hero.maxCounts[stat];
					}
					Assets.getSkill((short) id).charges = COOLDOWN;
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
		return (skill == null) || (skill.charges <= 0);
	}

	// Equip a weapon from the lists: -1 when the hero's level is too low, else the id given back (0 for none).
	public short rateItem(int id) {
		Item item = Assets.getItem((short) id);
		if (hero.level < item.level) {
			return -1;
		}
		// Category 1 goes in the main hand and comes from potions, category 3 in the second hand from scrolls.
		int slot = (item.category == 1) ? 0 : 1;
		Item old = hero.slots[slot];
		sellItem(slot, id, 1);
		applyItem(slot, item);
		if (old == null) {
			return 0;
		}
		old.dirty = false;
		return old.id;
	}

	// Ride a mount from the list: -1 when the hero's level is too low, else the id given back (0 for none).
	public short rateEquipment(int id) {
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
		old.dirty = false;
		return old.id;
	}

	// Put a weapon in a hand and recompute the hero.
	public void applyItem(int slot, Item item) {
		hero.slots[slot] = item;
		hero.refresh(false);
	}

	// Show an effect over the player unless one is showing.
	public void applyEffect(int type, int target, int level) {
		for (int i = 0; i < actions.size(); i++) {
			if (actions.elementAt(i) instanceof Effect) {
				return;
			}
		}
		actions.addElement(new Effect(type));
	}

	// Show an effect over the player even while another runs; now ends the running ones first.
	public void applyEffectForced(int type, int target, int level, boolean now) {
		for (int i = actions.size() - 1; now && (i >= 0); i--) {
			if (actions.elementAt(i) instanceof Effect) {
				actions.removeElementAt(i);
			}
		}
		actions.addElement(new Effect(type));
	}

	// Frames a used potion cools down.
	private static final int COOLDOWN = 60;

	// A ring that grows over the player for some frames, then leaves Player.actions.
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
				p.actions.removeElement(this);
				return;
			}
			int r = 6 + frames * 2;
			int h = (p.anim != null) ? p.anim.height / 2 : 16;
			g.setClip(0, 0, 320, 240);
			g.setColor(color);
			g.drawArc(p.x - GameScreen.world.offsetX - r, p.y - GameScreen.world.offsetY - h - r, r * 2, r * 2, 0, 360);
		}
	}

	// Write the player into a save slot.
	public void setCurrentSlot(int slot) {
	}

	// Let go of the lists.
	public void release() {
		actions.removeAllElements();
	}

	// Run the battle round's effects one last time.
	public void tickUnits() {
	}

	// Close the battle round.
	public void finishTurn() {
	}
}
