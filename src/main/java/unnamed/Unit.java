/*
 * A sprite that stands in the world at x, y (its feet, in world pixels) and is drawn with an
 * animation relative to the camera. Its depth is its y, so units lower on the screen are drawn
 * over the ones behind them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {

	public int x;

	public int y;

	// Set when a camera move that followed this unit arrived at it.
	public boolean arrived;

	// Picture of the unit, or null.
	public Animation anim;

	// Place the unit and keep its depth at its y.
	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		depth = y;
	}

	// Draw the animation centred on x and standing on y, relative to the camera.
	public void draw(Graphics g) {
		if ((anim != null) && (GameScreen.world != null)) {
			g.setClip(0, 0, 320, 240);
			anim.draw(g, x - GameScreen.world.offsetX - anim.width / 2, y - GameScreen.world.offsetY - anim.height);
		}
	}
}
