/*
 * Bought features, kept in record store "cheat": flag 1 and 3 are unlocked by SMS purchases,
 * flag 2 is double experience.
 */
package unnamed;

public final class SaveData {

	public int[] flags = new int[5];

	// Buy the feature of a flag.
	public void unlock(int n) {
	}
}
