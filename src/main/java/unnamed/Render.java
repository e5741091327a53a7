/*
 * Keeps the sprite list in drawing order.
 */
package unnamed;

import java.util.Vector;

public final class Render {

	// Sort the sprites by depth, keeping the order of equal depths (insertion sort).
	public static void sortSprites(Vector sprites) {
		int count = sprites.size();
		for (int i = 1; i < count; i++) {
			Sprite s = (Sprite) sprites.elementAt(i);
			int j = i - 1;
			while ((j >= 0) && (((Sprite) sprites.elementAt(j)).depth > s.depth)) {
				j--;
			}
			if (j + 1 != i) {
				sprites.removeElementAt(i);
				sprites.insertElementAt(s, j + 1);
			}
		}
	}
}
