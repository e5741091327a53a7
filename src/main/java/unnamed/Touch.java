/*
 * Runs one screen transition at a time. Type 1 moves the letterbox bars from one height to
 * another, 10 px a frame; every other type fades the screen to black (action 0) or from black
 * (action 1) over ten frames. finished turns true on the frame the transition ends.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Touch {

	public static int type;

	public static int action;

	// True once the transition has finished.
	public static boolean finished = true;

	// Current and final bar height of type 1.
	private static int bar;

	private static int barEnd;

	// Frames of a fade so far.
	private static int frame;

	private static final int FADE_FRAMES = 10;

	// Start a transition; for type 1, from and to are the bar heights.
	public static void start(int newType, int newAction, int from, int to) {
		type = newType;
		action = newAction;
		bar = from;
		barEnd = to;
		frame = 0;
		finished = false;
	}

	// Advance the transition one frame.
	public static void poll() {
		if (finished) {
			return;
		}
		if (type == 1) {
			if (bar < barEnd) {
				bar = Math.min(barEnd, bar + 10);
			} else {
				bar = Math.max(barEnd, bar - 10);
			}
			finished = (bar == barEnd);
		} else {
			frame++;
			finished = (frame >= FADE_FRAMES);
		}
	}

	// Draw the bars, or a black veil whose strength follows the fade.
	public static void draw(Graphics g) {
		g.setClip(0, 0, 320, 240);
		if (type == 1) {
			g.setColor(0);
			g.fillRect(0, 0, 320, bar);
			g.fillRect(0, 240 - bar, 320, bar);
			return;
		}
		int alpha = 255 * frame / FADE_FRAMES;
		if (action == 1) {
			alpha = 255 - alpha;
		}
		int[] row = new int[320];
		for (int i = 0; i < row.length; i++) {
			row[i] = alpha << 24;
		}
		for (int y = 0; y < 240; y++) {
			g.drawRGB(row, 0, 320, 0, y, 320, 1, true);
		}
	}
}
