/*
 * Rules of ability levels.
 */
package unnamed;

public final class Perks {

	// True while the hero's ability with this id is below its top level, the number of GameData.thresholds.
	public static boolean canUpgrade(int id) {
		Hero hero = GameScreen.player.hero;
		Ability[][] lists = {hero.abilities, hero.mountedAbilities};
		for (int l = 0; l < lists.length; l++) {
			for (int i = 0; i < lists[l].length; i++) {
				if ((lists[l][i] != null) && (lists[l][i].id == id)) {
					return lists[l][i].level < GameData.thresholds.length;
				}
			}
		}
		return false;
	}
}
