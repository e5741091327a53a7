/*
 * Anything drawn in the world: GameScreen keeps sprites sorted by depth, updates them in that
 * order each play frame and draws them in it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {

	// Sort key: sprites of greater depth are drawn later, over the others.
	public int depth;

	// Advance one frame; a plain sprite does nothing.
	public void update() {
	}

	// Draw on the screen; a plain sprite draws nothing.
	public void draw(Graphics g) {
	}
}
