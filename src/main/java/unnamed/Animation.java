/*
 * A strip of square frames cut from one image; the frame height is the image height. Alignment 1
 * draws the frame mirrored (a unit facing right).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Animation {

	public int width;

	public int height;

	// 0 draws the frame as it is, 1 mirrored.
	public int alignment;

	private final Image image;

	private int frame;

	private final int frameCount;

	public Animation(Image image) {
		this.image = image;
		height = image.getHeight();
		width = height;
		frameCount = Math.max(1, image.getWidth() / width);
	}

	// Show the given frame; -1 steps to the next one, wrapping at the end.
	public void setFrame(int index) {
		if (index < 0) {
			frame = (frame + 1) % frameCount;
		} else {
			frame = index % frameCount;
		}
	}

	// Draw the current frame with its top left corner at x, y.
	public void draw(Graphics g, int x, int y) {
		int transform = (alignment == 1) ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(image, frame * width, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
