/*
 * The full-screen canvas, its frame loop and the state machine. Each frame (50 ms) takes the keys
 * pressed since the last one, updates the current state and repaints. State 3 is the title;
 * states 20 to 23 (play, pause, loading, system menu), 31 and 32 are run by GameScreen. Key events
 * become InputState's masks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameState extends Canvas implements Runnable {

	public static int currentState;

	public static int previousState;

	// The gameplay screen of the running game, or null on the title.
	public static GameScreen screen;

	// Purchases and bought features, kept in the record store.
	public static SaveData saveData;

	// The save slot chosen in the slot popup, from 1.
	public static int slot;

	// Popups of the system menu while open: save slots (10), options (12), help (11).
	public static Button slotButton;

	public static Button optionsButton;

	public static Button helpButton;

	public static boolean showTutorial;

	// Sound setting kept while help is shown.
	public static int savedSound;

	// Set by the exit option: the game ends.
	public static boolean exiting;

	// Alternates on the loading state: set on the frame a world is loaded.
	public static boolean worldLoaded;

	// While set, a plain fill replaces the world.
	public static boolean hideWorld;

	public static MIDlet midlet;

	// Title menu cursor.
	static int titleCursor;

	// True while the title lists the saved slots to continue from.
	static boolean choosingSlot;

	private static final String[] TITLE = {"Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "Tho\u00e1t"};

	// Frames run so far.
	public static volatile int frames;

	private volatile boolean running = true;

	public GameState(MIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
		saveData = new SaveData();
		TextUtil.loadValue(saveData.flags, "cheat", 1);
		Assets.loadOptions();
		currentState = 3;
		new Thread(this).start();
	}

	// Switch to a state.
	public static void setState(int state) {
		currentState = state;
	}

	// Stop the frame loop.
	void stop() {
		running = false;
	}

	// The frame loop: update, then repaint, about 20 times a second.
	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			// A frame's update holds the canvas's lock, so the phone's event thread never changes
			// the state in the middle of one.
			synchronized (this) {
				InputState.beginFrame();
				tick();
			}
			repaint();
			serviceRepaints();
			frames++;
			long rest = 50 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(Math.max(5, rest));
			} catch (InterruptedException e) {
			}
		}
	}

	// Update the current state one frame.
	private void tick() {
		if (exiting) {
			running = false;
			midlet.notifyDestroyed();
			return;
		}
		if (currentState == 3) {
			// Coming back to the title ends the game that ran.
			if (screen != null) {
				screen.release();
				screen = null;
			}
			updateTitle();
		} else if (screen != null) {
			screen.update();
		}
	}

	// Move the title cursor and start what is chosen; "continue" lists the saved slots, whose
	// cursor moves as the save popup's does.
	private void updateTitle() {
		int key = InputState.pollKey();
		if (choosingSlot) {
			if (key == 31) {
				choosingSlot = false;
			} else if (chooseSlot(key) && (Assets.slotWorlds[slot - 1] != 0)) {
				choosingSlot = false;
				startGame(slot);
			}
			return;
		}
		switch (key) {
		case 0:
			titleCursor = (titleCursor + TITLE.length - 1) % TITLE.length;
			break;
		case 1:
			titleCursor = (titleCursor + 1) % TITLE.length;
			break;
		case 4:
		case 30:
			switch (titleCursor) {
			case 0:
				startGame(0);
				break;
			case 1:
				Assets.loadSlots();
				slot = 1;
				choosingSlot = true;
				break;
			case 2:
				exiting = true;
				break;
			}
			break;
		}
	}

	// Start a game: a new one in the default world (slot 0), or the one saved in a slot, whose
	// player and world come back as they were saved, so that play resumes where it was saved.
	private static void startGame(int saved) {
		InputState.clear();
		Assets.load();
		GameScreen.player = new Player();
		if (saved > 0) {
			GameScreen.player.loadSlot(saved);
		} else {
			// Double experience, once bought, holds in every game.
			GameScreen.player.expMode = (saveData.flags[2] == 1) ? 2 : 0;
		}
		screen = new GameScreen();
		screen.initMenuButtons();
		if (saved > 0) {
			WorldMap.loadSlot(saved);
		} else {
			GameScreen.world = new WorldMap(Assets.defaultWorld);
			GameScreen.world.enter(0);
		}
		setState(20);
		screen.startTransition(null, 1, 1, 0);
	}

	// Paint the current state.
	protected void paint(Graphics g) {
		if (currentState == 3) {
			drawTitle(g);
		} else if (screen != null) {
			screen.draw(g);
		}
	}

	// Draw the title and its menu, or the saved slots to continue from: world name and time, or
	// "empty".
	private void drawTitle(Graphics g) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		for (int i = 0; i < TITLE.length; i++) {
			String line = TITLE[i];
			boolean current = (i == titleCursor);
			if (choosingSlot) {
				line = (i + 1) + ". " + ((Assets.slotWorlds[i] == 0) ? "Tr\u1ed1ng"
						: Assets.getWorldName((short) Assets.slotWorlds[i]) + "  " + Assets.slotTimes[i]);
				current = (i == slot - 1);
			}
			TextUtil.drawText(g, line, 160, 110 + i * (GameData.fontHeight + 6), Graphics.TOP | Graphics.HCENTER,
					current ? 0xffff00 : 0xffffff);
		}
	}

	// Move the slot cursor of the save popup up or down over the three slots, wrapping; true when
	// fire or the left soft key confirms the slot. The right soft key closes the popup; it stays
	// open after a save, showing the slot's new time.
	public static boolean chooseSlot(int key) {
		switch (key) {
		case 0:
			slot = (slot == 1) ? 3 : slot - 1;
			break;
		case 1:
			slot = (slot == 3) ? 1 : slot + 1;
			break;
		case 4:
		case 30:
			return true;
		case 31:
			slotButton = null;
			break;
		}
		return false;
	}

	// Keys of the options panel: left, right, fire or the left soft key turn the sound on or off,
	// keep the setting and start or stop the music; the right soft key closes the panel.
	public static void handleOptions(int key) {
		switch (key) {
		case 2:
		case 3:
		case 4:
		case 30:
			InputState.sound = (InputState.sound > 0) ? 0 : 1;
			Assets.saveOptions();
			if (InputState.sound > 0) {
				InputState.playMusic("fight.mid");
			} else if (InputState.music != null) {
				InputState.music.stop();
			}
			break;
		case 31:
			optionsButton = null;
			break;
		}
	}

	// Keys of the help panel: up and down scroll the text a row; the right soft key closes it and
	// restores the sound setting.
	public static void handleHelp(int key) {
		switch (key) {
		case 0:
			if (GameScreen.scrollOffset > 0) {
				GameScreen.scrollOffset--;
			}
			break;
		case 1:
			if (GameScreen.scrollOffset + GameData.visibleRows < Button.helpLines().length) {
				GameScreen.scrollOffset++;
			}
			break;
		case 31:
			helpButton = null;
			InputState.sound = savedSound;
			GameScreen.scrollOffset = 0;
			break;
		}
	}

	// Run the world's events for a play frame: the running event goes on or ends, and while none
	// runs and play takes the keys, the world's entry event or a spot the player walks into starts.
	public static void tickWorld() {
		WorldMap world = GameScreen.world;
		Window event = screen.listener;
		if (event != null) {
			if (event.closed) {
				event.onClose();
				if (world.event == event) {
					world.event = null;
				}
			} else {
				event.poll();
			}
		}
		boolean free = (screen.listener == null) && InputState.transitionDone && InputState.playHasKeys;
		if (free && (world.event != null)) {
			// A world event that went on after a unit's event may have ended outside its turn.
			if (world.event.closed) {
				world.event.onClose();
				world.event = null;
			} else {
				world.event.start();
				free = false;
			}
		}
		Player player = GameScreen.player;
		for (int i = 0; i < world.spots.size(); i++) {
			Window spot = (Window) world.spots.elementAt(i);
			int[] a = spot.area;
			boolean inside = (player.x >= a[0]) && (player.x < a[0] + a[2]) && (player.y >= a[1]) && (player.y < a[1] + a[3]);
			// A spot starts when the player steps in, not again while he stays.
			if (inside && !spot.inside && free) {
				world.event = spot;
				spot.start();
				free = false;
			}
			spot.inside = inside;
		}
	}

	// Run the units' events for a play frame: FIRE beside a layered unit starts its task while no
	// event runs.
	public static void tickTasks() {
		if ((screen.listener != null) || !InputState.transitionDone || !InputState.playHasKeys || !InputState.isDown(32768)) {
			return;
		}
		Player player = GameScreen.player;
		for (int i = 0; i < GameScreen.units.size(); i++) {
			Hero unit = (Hero) GameScreen.units.elementAt(i);
			if ((Math.abs(unit.x - player.x) < 40) && (Math.abs(unit.y - player.y) < 40)) {
				unit.task.start();
				return;
			}
		}
	}

	// Turn a key event into its mask.
	private int maskOf(int keyCode) {
		if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
			return 1 << (keyCode - KEY_NUM0 + 1);
		}
		switch (keyCode) {
		case KEY_STAR:
			return 65536;
		case KEY_POUND:
			return 131072;
		case -6:
			return 262144;
		case -7:
			return 524288;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 2048;
		case DOWN:
			return 4096;
		case LEFT:
			return 8192;
		case RIGHT:
			return 16384;
		case FIRE:
			return 32768;
		}
		return 0;
	}

	protected void keyPressed(int keyCode) {
		InputState.press(maskOf(keyCode));
	}

	protected void keyReleased(int keyCode) {
		InputState.release(maskOf(keyCode));
	}

	// Play pauses when the phone hides the game.
	protected synchronized void hideNotify() {
		if (currentState == 20) {
			setState(21);
		}
	}
}
