/*
 * The MIDlet that the phone starts: it shows the game's canvas, which runs the game.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private GameState canvas;

	// Show the game; on the first start create it.
	protected void startApp() {
		if (canvas == null) {
			canvas = new GameState(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	// Nothing to keep when the phone pauses the MIDlet: the canvas pauses play itself.
	protected void pauseApp() {
	}

	// Stop the game's loop.
	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}
}
