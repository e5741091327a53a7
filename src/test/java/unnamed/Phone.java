package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test driver: starts the game's MIDlet once per JVM in MicroEmulator's headless launcher at
// 320 x 240 with the JAD's properties, and plays it as a player does: keys, frames, the screen.
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static GameMidlet midlet;

	static GameState canvas;

	// Start the emulator with the game, once.
	static synchronized void boot() {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
				"unnamed.GameMidlet", "--propertiesjad", new File("Program.jad").getAbsolutePath()});
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 10000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Displayable d = Display.getDisplay(midlet).getCurrent();
			if (d instanceof GameState) {
				canvas = (GameState) d;
			}
			sleep(10);
		}
		if (canvas == null) {
			throw new AssertionError("the game's canvas never showed");
		}
	}

	// Wait until the game has run n more frames.
	static void frames(int n) {
		int target = GameState.frames + n;
		long end = System.currentTimeMillis() + 5000 + n * 100L;
		while (GameState.frames < target && System.currentTimeMillis() < end) {
			sleep(5);
		}
	}

	// Run frames until the condition holds; fail after the given number of frames.
	static void until(String what, int maxFrames, BooleanSupplier condition) {
		for (int i = 0; i < maxFrames; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			frames(1);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("never happened: " + what);
		}
	}

	// Press a key and let it go, so the game sees exactly one press.
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(2);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	// Hold a key for some frames.
	static void hold(int keyCode, int n) {
		canvas.keyPressed(keyCode);
		frames(n);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	// Run code between two frames, as if the game did it itself.
	static void atFrame(Runnable r) {
		synchronized (canvas) {
			r.run();
		}
	}

	// Go back to the title and start a new game from it, then wait until play takes input.
	static void newGame() {
		boot();
		atFrame(() -> {
			GameState.setState(3);
			GameState.titleCursor = 0;
			GameScreen.dialogOpen = false;
		});
		until("the title", 20, () -> GameState.screen == null);
		press(FIRE);
		until("play taking input", 60, () -> GameState.currentState == 20 && InputState.transitionDone && InputState.playHasKeys);
	}

	// The text of the open popup (GameScreen's private textLines), or null.
	static String popup() {
		try {
			Field f = GameScreen.class.getDeclaredField("textLines");
			f.setAccessible(true);
			String[] lines = (String[]) f.get(GameState.screen);
			return (lines == null) ? null : String.join(" ", lines);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// Draw the current frame off screen and return its pixels (0xRRGGBB).
	static int[] screen() {
		Image image = Image.createImage(320, 240);
		synchronized (canvas) {
			canvas.paint(image.getGraphics());
		}
		int[] rgb = new int[320 * 240];
		image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	// The pixel of the screen at x, y.
	static int pixel(int[] screen, int x, int y) {
		return screen[y * 320 + x];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private Phone() {
	}
}
