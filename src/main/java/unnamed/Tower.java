/*
 * A tower of the battlefield, told apart by kind; phase 99 marks a tower that has fallen.
 */
package unnamed;

public class Tower extends Unit {

	public int kind;

	public int phase;

	public Tower(int kind, int x, int y) {
		this.kind = kind;
		anim = Assets.loadAnimation(5, false);
		moveTo(x, y);
	}
}
