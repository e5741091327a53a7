/*
 * Loads the game's content once per game and hands it out: the buttons and panels, the kinds of
 * items, mounts, loot, units and worlds, the shared animations and images, and the save-slot
 * lists. Content lives in the tables below; pictures are PNG resources, /a<id>.png for
 * animations (square frames in a row).
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Assets {

	// Stats of the hero by index: attack, defence, life, mana.
	public static final byte[] statKeys = {0, 1, 4, 6};

	// Powers of a unit kind by index: attack, defence, life.
	public static final byte[] powerKeys = {0, 1, 4};

	public static short[] itemIds;

	public static short[] equipIds;

	public static short[] skillIds;

	// The catalogue that menu tab 3 lists.
	public static Item[] shopSlots;

	public static String[] tips;

	public static int defaultWorld = 1;

	// True while the current world is a battlefield.
	public static boolean inBattle;

	public static Animation pointerAnim;

	public static Animation indicatorAnim;

	public static Animation hudAnim;

	public static Animation heroHealAnim;

	public static Animation heroHurtAnim;

	public static Image starImage;

	public static Image hitImage;

	public static Image digitsImage;

	public static Image digitsImageAlt;

	public static Image suffixImage;

	public static Image suffixImageAlt;

	// Per save slot: world id, world description, time saved and its text.
	public static int[] slotWorlds = new int[3];

	public static int[] slotIcons = new int[3];

	public static long[] lastUsedTimes = new long[3];

	public static String[] slotTimes = new String[3];

	private static Hashtable buttons;

	private static Hashtable items;

	private static Hashtable equipment;

	private static Hashtable skills;

	private static Hashtable gems;

	private static Hashtable images = new Hashtable();

	// Weapons: id, category, price, level, attack, durability, pose.
	private static final int[][] ITEMS = {
		{11, 1, 100, 1, 5, 50, 2},
		{12, 1, 300, 5, 12, 80, 2},
		{13, 3, 200, 3, 8, 60, 2},
		{14, 3, 500, 8, 15, 90, 2}
	};

	private static final String[] ITEM_NAMES = {"Ki\u1ebfm s\u1eaft", "Gi\u00e1o d\u00e0i", "Song \u0111ao", "Song ki\u1ebfm"};

	// Mounts: id, price, level, defence, durability, pose.
	private static final int[][] MOUNTS = {
		{21, 400, 1, 10, 100, 3},
		{22, 900, 8, 25, 150, 3}
	};

	private static final String[] MOUNT_NAMES = {"Ng\u1ef1a n\u00e2u", "Chi\u1ebfn m\u00e3"};

	// Loot and potions: id, type, price.
	private static final int[][] SKILLS = {
		{1, 1, 20},
		{2, 1, 20},
		{3, 3, 60},
		{4, 4, 0},
		{5, 2, 10}
	};

	private static final String[] SKILL_NAMES = {"B\u00ecnh \u0111\u1ecf", "B\u00ecnh xanh", "Thu\u1ed1c ti\u00ean", "Th\u01b0 m\u1eadt", "Da s\u00f3i"};

	// Unit kinds: id, attack, defence, life, experience, spirit, picture, loot (Skill id, 0 none).
	private static final int[][] GEMS = {
		{1, 8, 2, 60, 20, 5, 4, 5},
		{2, 14, 5, 120, 45, 12, 4, 0},
		{3, 0, 0, 1, 0, 0, 6, 0},
		{4, 0, 0, 1, 0, 0, 7, 0}
	};

	private static final String[] GEM_NAMES = {"S\u00f3i hoang", "L\u00ednh Li\u00eau", "Nh\u00e0", "D\u00e2n l\u00e0ng"};

	// Worlds: id, width, height, ground colour, battlefield (1), description.
	static final int[][] WORLDS = {
		{1, 640, 480, 0x3a7a3a, 0, 0x3a7a3a},
		{2, 960, 480, 0x7a6a3a, 1, 0x7a6a3a}
	};

	private static final String[] WORLD_NAMES = {"L\u00e0ng D\u01b0\u01a1ng", "Chi\u1ebfn tr\u01b0\u1eddng"};

	// Buttons: id, x, y.
	private static final int[][] BUTTONS = {
		{1, 4, 4}, {2, 276, 196}, {3, 0, 224}, {4, 0, 0},
		{10, 40, 40}, {11, 20, 16}, {12, 60, 60}, {13, 60, 60}, {14, 30, 30}, {15, 60, 60},
		{20, 0, 24}, {21, 0, 24}, {22, 0, 24}, {23, 0, 24}, {24, 0, 24}, {25, 0, 24},
		{30, 236, 196}, {31, 252, 180},
		{40, 80, 80}, {41, 80, 90}, {42, 100, 90}, {43, 100, 90}, {44, 80, 90}, {75, 80, 90}, {76, 80, 90}
	};

	// Load every table and picture; called when a game starts.
	public static void load() {
		buttons = new Hashtable();
		for (int i = 0; i < BUTTONS.length; i++) {
			buttons.put(new Integer(BUTTONS[i][0]), new Button(BUTTONS[i][0], BUTTONS[i][1], BUTTONS[i][2]));
		}
		items = new Hashtable();
		itemIds = new short[ITEMS.length];
		shopSlots = new Item[ITEMS.length];
		for (int i = 0; i < ITEMS.length; i++) {
			int[] r = ITEMS[i];
			Item item = new Item(r[0], ITEM_NAMES[i], r[1], r[2], r[3], r[4], r[5], r[6]);
			items.put(new Integer(r[0]), item);
			itemIds[i] = item.id;
		}
		// The catalogue lists the second-hand weapons first, then the main-hand ones.
		int slot = 0;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < ITEMS.length; i++) {
				if ((ITEMS[i][1] == 3) == (pass == 0)) {
					shopSlots[slot++] = getItem((short) ITEMS[i][0]);
				}
			}
		}
		equipment = new Hashtable();
		equipIds = new short[MOUNTS.length];
		for (int i = 0; i < MOUNTS.length; i++) {
			int[] r = MOUNTS[i];
			equipment.put(new Integer(r[0]), new Equipment(r[0], MOUNT_NAMES[i], r[1], r[2], r[3], r[4], r[5]));
			equipIds[i] = (short) r[0];
		}
		skills = new Hashtable();
		skillIds = new short[SKILLS.length];
		for (int i = 0; i < SKILLS.length; i++) {
			int[] r = SKILLS[i];
			Skill skill = new Skill(r[0], SKILL_NAMES[i], r[1], r[2]);
			skill.icon = loadImage("/icon" + r[0] + ".png");
			skills.put(new Integer(r[0]), skill);
			skillIds[i] = skill.id;
		}
		gems = new Hashtable();
		for (int i = 0; i < GEMS.length; i++) {
			int[] r = GEMS[i];
			gems.put(new Integer(r[0]), new Gem(r[0], GEM_NAMES[i], r[1], r[2], r[3], r[4], r[5], r[6], r[7]));
		}
		tips = new String[] {
			"Nh\u1ea5n ph\u00edm m\u1ec1m tr\u00e1i \u0111\u1ec3 m\u1edf tr\u00ecnh \u0111\u01a1n.",
			"\u0110\u00e1nh b\u1ea1i k\u1ebb th\u00f9 \u0111\u1ec3 c\u00f3 tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u.",
			"S\u1eeda v\u0169 kh\u00ed tr\u01b0\u1edbc khi v\u00e0o tr\u1eadn."
		};
		pointerAnim = loadAnimation(9, false);
		indicatorAnim = loadAnimation(10, false);
		hudAnim = loadAnimation(11, false);
		heroHealAnim = loadAnimation(12, false);
		heroHurtAnim = loadAnimation(13, false);
		starImage = loadImage("/star.png");
		hitImage = loadImage("/hit.png");
		digitsImage = loadImage("/digits.png");
		digitsImageAlt = loadImage("/digits2.png");
		suffixImage = loadImage("/suffix.png");
		suffixImageAlt = loadImage("/suffix2.png");
	}

	// Let go of the loaded content.
	public static void release() {
		buttons = null;
		items = null;
		equipment = null;
		skills = null;
		gems = null;
		images.clear();
		inBattle = false;
	}

	// The button or panel of an id, or null.
	public static Button findButton(int id) {
		return (buttons == null) ? null : (Button) buttons.get(new Integer(id));
	}

	public static Item getItem(short id) {
		return (Item) items.get(new Integer(id));
	}

	public static Equipment getEquipment(short id) {
		return (Equipment) equipment.get(new Integer(id));
	}

	public static Skill getSkill(short id) {
		return (Skill) skills.get(new Integer(id));
	}

	// The unit kind of an id; with fresh, a new copy of it.
	public static Gem getGem(short id, boolean fresh) {
		Gem gem = (Gem) gems.get(new Integer(id));
		if (fresh && (gem != null)) {
			int[] p = gem.powers;
			gem = new Gem(gem.id, gem.name, p[0], p[1], p[2], gem.exp, gem.spirit, gem.animId, gem.loot);
		}
		return gem;
	}

	// The name of a world.
	public static String getWorldName(short worldId) {
		for (int i = 0; i < WORLDS.length; i++) {
			if (WORLDS[i][0] == worldId) {
				return WORLD_NAMES[i];
			}
		}
		return "";
	}

	// The name of a loot kind.
	public static String getSkillName(short id) {
		Skill skill = getSkill(id);
		return (skill == null) ? "" : skill.name;
	}

	// The row of WORLDS for a world id, or the first row.
	static int[] world(int id) {
		for (int i = 0; i < WORLDS.length; i++) {
			if (WORLDS[i][0] == id) {
				return WORLDS[i];
			}
		}
		return WORLDS[0];
	}

	// The index of a value in an array, or -1.
	public static int indexOf(byte[] values, byte value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	// The hero's pose for an action: the pose id at index of the list (its first for an index out of range), facing side (1 right).
	public static Selection findPose(short[] ids, Selection previous, int index, int action, int side, boolean keep) {
		if ((ids == null) || (ids.length == 0)) {
			return null;
		}
		if (keep && (previous != null)) {
			return previous;
		}
		short id = ((index >= 0) && (index < ids.length)) ? ids[index] : ids[0];
		Animation anim = loadAnimation(id, true);
		anim.alignment = (side == 1) ? 1 : 0;
		return new Selection(id, action, anim);
	}

	// An animation of picture id; with fresh, one with its own frame counter.
	public static Animation loadAnimation(int id, boolean fresh) {
		String key = "a" + id;
		if (!fresh && images.containsKey(key)) {
			return (Animation) images.get(key);
		}
		Animation anim = new Animation(loadImage("/a" + id + ".png"));
		if (!fresh) {
			images.put(key, anim);
		}
		return anim;
	}

	// An image resource, loaded once.
	static Image loadImage(String name) {
		Image image = (Image) images.get(name);
		if (image == null) {
			try {
				image = Image.createImage(name);
			} catch (Exception e) {
				// A missing picture is drawn as a small blank square.
				image = Image.createImage(8, 8);
			}
			images.put(name, image);
		}
		return image;
	}

	// Read the save-slot lists from the record store.
	public static void loadSlots() {
		// Record 1 of store "save" holds, per slot, the world id, its description and the time in
		// two halves; a slot never saved reads world id 0.
		int[] v = new int[12];
		TextUtil.loadValue(v, "save", 1);
		for (int i = 0; i < 3; i++) {
			slotWorlds[i] = v[i * 4];
			slotIcons[i] = v[i * 4 + 1];
			lastUsedTimes[i] = ((long) v[i * 4 + 2] << 32) | (v[i * 4 + 3] & 0xffffffffL);
			slotTimes[i] = (slotWorlds[i] == 0) ? "" : TextUtil.formatTime(lastUsedTimes[i]);
		}
	}

	// Write the save-slot lists to the record store.
	public static void saveSlots() {
		int[] v = new int[12];
		for (int i = 0; i < 3; i++) {
			v[i * 4] = slotWorlds[i];
			v[i * 4 + 1] = slotIcons[i];
			v[i * 4 + 2] = (int) (lastUsedTimes[i] >> 32);
			v[i * 4 + 3] = (int) lastUsedTimes[i];
		}
		TextUtil.saveValue(v, "save", 1);
	}

	// Read the settings from the record store: the sound setting, on when never saved.
	public static void loadOptions() {
		int[] v = {InputState.sound};
		TextUtil.loadValue(v, "options", 1);
		InputState.sound = v[0];
	}

	// Write the settings to the record store.
	public static void saveOptions() {
		TextUtil.saveValue(new int[] {InputState.sound}, "options", 1);
	}
}
