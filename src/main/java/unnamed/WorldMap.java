/*
 * The world the player is in: its ground, size and camera. The camera follows the player unless
 * a camera move holds it at the cursor; moves queued in pendingMoves ({mode, x, y}) run one after
 * another. event is the world's running event.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WorldMap {

	// World id.
	public int id;

	// Description of the world kept with a save slot: its ground colour.
	public int description;

	// Camera: world position of the screen's top left corner.
	public int offsetX;

	public int offsetY;

	public int width;

	public int height;

	// Drawn over the world while a camera move shows where it goes, or null.
	public Sprite cursorSprite;

	// The world's running event, or null.
	public Window event;

	// Spot events of the world (Windows with an area).
	public Vector spots = new Vector();

	// Camera moves still to run, {mode, x, y} each.
	public static Vector pendingMoves = new Vector();

	// Sprites drawn right over the ground.
	public static Vector overlays = new Vector();

	private final int color;

	// True while a camera move holds the camera.
	private boolean holding;

	// Enemies of the battlefield: unit kind, x, y.
	private static final int[][] ENEMIES = {
		{1, 360, 200}, {1, 420, 330}, {1, 600, 250}, {2, 760, 180}, {2, 820, 340}
	};

	public WorldMap(int worldId) {
		int[] row = Assets.world(worldId);
		id = row[0];
		width = row[1];
		height = row[2];
		color = row[3];
		Assets.inBattle = (row[4] == 1);
		// Saving with the tutorial (menu tab 4, option 0) is refused on a battlefield.
		GameScreen.tutorialSaveLocked = Assets.inBattle;
		description = row[5];
	}

	// Fill the screen's lists with this world's units and put the player at the entry from world from.
	public void enter(int from) {
		GameScreen.activeSprites.removeAllElements();
		GameScreen.pendingSprites.removeAllElements();
		GameScreen.enemies.removeAllElements();
		GameScreen.buildings.removeAllElements();
		GameScreen.ornaments.removeAllElements();
		GameScreen.units.removeAllElements();
		overlays.removeAllElements();
		pendingMoves.removeAllElements();
		Player player = GameScreen.player;
		// The entry faces the world the player came from: the east side from a world of greater id.
		player.moveTo((from > id) ? width - 48 : 48, height / 2);
		// The town's houses are its base sprites: one row, so already in depth order.
		if (!Assets.inBattle) {
			for (int x = 100; x < width; x += 200) {
				GameScreen.pendingSprites.addElement(new Building(Assets.getGem((short) 3, false), x, 110));
			}
		}
		// Trees line the top and bottom of every world.
		for (int x = 40; x < width; x += 120) {
			GameScreen.ornaments.addElement(ornament(x, 60));
			GameScreen.ornaments.addElement(ornament(x + 60, height - 20));
		}
		addEvents(from);
		addEnemies();
		GameState.screen.firstLoad = true;
		GameState.screen.needsRefresh = true;
		holding = false;
		update();
	}

	// Add the world's event units and spots, and set its entry event from the world left as its
	// event, to start once play takes the keys.
	private void addEvents(int from) {
		Window.addEvents(this, from, spots);
	}

	// Add the enemies of a battlefield and, on the first visit, its quests.
	private void addEnemies() {
		if (!Assets.inBattle) {
			return;
		}
		for (int i = 0; i < ENEMIES.length; i++) {
			int[] e = ENEMIES[i];
			GameScreen.enemies.addElement(new Enemy(Assets.getGem((short) e[0], false), e[1], e[2]));
		}
		// Quests {world, type 3 gem or 2 skill, id, target, questCounts index}: three wolves, three pelts.
		if (GameScreen.quests.size() == 0) {
			GameScreen.quests.addElement(new int[] {id, 3, 1, 3, 0});
			GameScreen.quests.addElement(new int[] {id, 2, 5, 3, 1});
		}
	}

	// A tree at x, y.
	private static Unit ornament(int x, int y) {
		Unit tree = new Unit();
		tree.anim = Assets.loadAnimation(8, false);
		tree.moveTo(x, y);
		return tree;
	}

	// Hold the camera centred on the cursor at x, y.
	public void setCursor(int x, int y) {
		holding = true;
		centre(x, y);
		// The indicator marks where the move goes.
		if (cursorSprite == null) {
			Unit marker = new Unit();
			marker.anim = Assets.indicatorAnim;
			cursorSprite = marker;
		}
		((Unit) cursorSprite).moveTo(x, y);
	}

	// Start the next queued camera move for the waiting event; moves whose target is missing are
	// skipped, and the series ends when none is left.
	public void nextMove() {
		Window event = GameState.screen.listener;
		while (pendingMoves.size() > 0) {
			int[] move = (int[]) pendingMoves.elementAt(0);
			pendingMoves.removeElementAt(0);
			event.open = true;
			GameState.screen.moveTo(move[0], move[1], move[2], event);
			if (event.open) {
				return;
			}
		}
		endMoves();
	}

	// End a series of camera moves: the camera follows the player again.
	public void endMoves() {
		holding = false;
		cursorSprite = null;
	}

	// Centre the camera on a point, keeping the screen inside the world.
	private void centre(int x, int y) {
		offsetX = Math.max(0, Math.min(width - 320, x - 160));
		offsetY = Math.max(0, Math.min(height - 240, y - 120));
	}

	// Follow the player unless a camera move holds the camera.
	public void update() {
		if (!holding) {
			centre(GameScreen.player.x, GameScreen.player.y);
		}
	}

	// Draw the ground: its colour with a grid that moves with the camera.
	public void draw(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(color);
		g.fillRect(0, 0, 320, 240);
		g.setColor(color + 0x101010);
		for (int x = 40 - offsetX % 40; x < 320; x += 40) {
			g.drawLine(x, 0, x, 239);
		}
		for (int y = 40 - offsetY % 40; y < 240; y += 40) {
			g.drawLine(0, y, 319, y);
		}
	}

	// Write the world's state into a save slot, as record slot + 4 of store "save": the world id,
	// the player's position and GameScreen.flags.
	public void saveSlot(int slot) {
		int[] v = new int[3 + GameScreen.flags.length];
		v[0] = id;
		v[1] = GameScreen.player.x;
		v[2] = GameScreen.player.y;
		System.arraycopy(GameScreen.flags, 0, v, 3, GameScreen.flags.length);
		TextUtil.saveValue(v, "save", slot + 4);
	}

	// Read the world of a save slot back: its flags, then the world itself, entered with the
	// player put back where he was saved.
	public static void loadSlot(int slot) {
		int[] v = new int[3 + GameScreen.flags.length];
		TextUtil.loadValue(v, "save", slot + 4);
		System.arraycopy(v, 3, GameScreen.flags, 0, GameScreen.flags.length);
		WorldMap w = new WorldMap(v[0]);
		GameScreen.world = w;
		w.enter(0);
		GameScreen.player.moveTo(v[1], v[2]);
		w.update();
	}

	// Let go of the world's units and moves.
	public void release() {
		overlays.removeAllElements();
		pendingMoves.removeAllElements();
		event = null;
	}
}
