/*
 * Key state of the canvas and a few shared drawing helpers. GameState turns key events into the
 * masks below (digit n is 1 << (n + 1), UP 2048, DOWN 4096, LEFT 8192, RIGHT 16384, FIRE 32768,
 * '*' 65536, '#' 131072, left soft key 262144, right soft key 524288). A press is latched until the
 * next frame starts, so every reader of one frame sees it once, however short it was. The music
 * instance holds the one media player that plays the background music.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class InputState {

	/**
	 * True in play when no transition runs; false while Touch runs one (pollTransition sets it back).
	 */
	public static boolean transitionDone;

	/**
	 * Set by pollTransition when a transition ends with no window waiting: play has the keys back;
	 * the play-state menu keys need it.
	 */
	public static boolean playHasKeys;

	// Height in px of the letterbox bars at the top and bottom of the screen.
	public static int barHeight;

	// The sound setting: above 0 plays music.
	public static int sound = 1;

	// The music being played, or null.
	public static InputState music;

	// Player of the music instance.
	public javax.microedition.media.Player player;

	// Keys held now, keys pressed since the last frame began, and the presses of this frame.
	private static int held;
	private static int latched;
	private static int pressed;

	// Frames the current direction key has been held, for readKey's repeat.
	private static int heldFrames;

	// Mark a key as held and pressed.
	static synchronized void press(int mask) {
		held |= mask;
		latched |= mask;
	}

	// Mark a key as released.
	static synchronized void release(int mask) {
		held &= ~mask;
	}

	// Start a frame: the presses latched since the last frame become this frame's presses.
	static synchronized void beginFrame() {
		pressed = latched;
		latched = 0;
		heldFrames = (held != 0) ? heldFrames + 1 : 0;
	}

	// True while any of the mask's keys is held.
	static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	// True when a key of the mask was pressed for this frame.
	public static boolean isDown(int mask) {
		return (pressed & mask) != 0;
	}

	// True when any key was pressed for this frame or is still held.
	public static boolean anyDown() {
		return (pressed | held) != 0;
	}

	// Forget every press and held key, so a held key acts again only when pressed anew.
	public static synchronized void clear() {
		held = 0;
		latched = 0;
		pressed = 0;
	}

	// The code of this frame's press: 0 up, 1 down, 2 left, 3 right, 4 fire, 30/31 soft keys, 20 the '0' key, -1 none.
	public static int pollKey() {
		return keyCode(pressed);
	}

	// As pollKey; with repeat, a direction key held for more than eight frames repeats every third frame.
	public static int readKey(boolean repeat) {
		int key = keyCode(pressed);
		if ((key < 0) && repeat && (heldFrames > 8) && (heldFrames % 3 == 0)) {
			key = keyCode(held);
			if (key > 3) {
				key = -1;
			}
		}
		return key;
	}

	// Turn a key mask into its code; the digit keys 2, 8, 4, 6 and 5 count as the directions and fire.
	private static int keyCode(int mask) {
		if ((mask & 262144) != 0) {
			return 30;
		}
		if ((mask & 524288) != 0) {
			return 31;
		}
		if ((mask & (32768 | 64)) != 0) {
			return 4;
		}
		if ((mask & (2048 | 8)) != 0) {
			return 0;
		}
		if ((mask & (4096 | 512)) != 0) {
			return 1;
		}
		if ((mask & (8192 | 32)) != 0) {
			return 2;
		}
		if ((mask & (16384 | 128)) != 0) {
			return 3;
		}
		if ((mask & 2) != 0) {
			return 20;
		}
		return -1;
	}

	// Stop and free this music.
	public void stop() {
		try {
			player.stop();
		} catch (Exception e) {
		}
		player.close();
		if (music == this) {
			music = null;
		}
	}

	// Play a MIDI resource in a loop while the sound setting is on, replacing the current music.
	public static void playMusic(String name) {
		if (music != null) {
			music.stop();
		}
		if (sound <= 0) {
			return;
		}
		try {
			InputStream in = InputState.class.getResourceAsStream("/" + name);
			InputState m = new InputState();
			m.player = Manager.createPlayer(in, "audio/midi");
			m.player.setLoopCount(-1);
			m.player.start();
			music = m;
		} catch (Exception e) {
			// A phone without a MIDI player plays the game silently.
		}
	}

	// Draw a popup or panel box: a dark blue fill with a light border.
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setClip(0, 0, 320, 240);
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0xc0c0ff);
		g.drawRect(x, y, w - 1, h - 1);
	}

	// Open (1) or close (-1) a frame's scene drawing: opening clears the screen black, closing resets the clip.
	public static void drawFrame(Graphics g, int step) {
		g.setClip(0, 0, 320, 240);
		if (step > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
		}
	}

	// Frame the screen with a line of color outside a line of color2.
	public static void fillScreen(Graphics g, int color, int color2) {
		g.setClip(0, 0, 320, 240);
		g.setColor(color);
		g.drawRect(0, 0, 319, 239);
		g.setColor(color2);
		g.drawRect(1, 1, 317, 237);
	}
}
