/*
 * A pose of the hero for an action: one animation picked from a list of pose ids, which the hero
 * tab draws.
 */
package unnamed;

public final class Selection {

	public short id;

	public int action;

	public Animation anim;

	public Selection(short id, int action, Animation anim) {
		this.id = id;
		this.action = action;
		this.anim = anim;
	}
}
