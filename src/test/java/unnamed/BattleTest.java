/*
 * Tests combat on the battlefield, world 2. Before each test `battle` starts a new game and enters
 * world 2 from world 1. It drops the entry event, gives the hero item 11 and takes the first enemy
 * `enter` added as the wolf. Each test then drives keys and frames through the Phone helpers. It
 * checks the wolf's life, the hero's counts, spirit, inventory, notices and screen pixels.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

// Battle on the battlefield world.
public class BattleTest {

	static Enemy wolf;

	static Hero hero() {
		return GameScreen.player.hero;
	}

	static int life() {
		// Index 2 of currentCounts is the life that the tests below hurt, revive and heal.
		return hero().currentCounts[2];
	}

	@Before
	public void battle() {
		newGame();
		atFrame(() -> {
			GameScreen.world = new WorldMap(2);
			GameScreen.world.enter(1);
			// Entering from world 1 sets script 5 as the world's event (ENTRIES row {2, 1, 5}).
			// Clearing it keeps its conversations and camera moves out of the battle.
			GameScreen.world.event = null;
			hero().slots[0] = Assets.getItem((short) 11);
			hero().refresh(true);
			// `enter` empties GameScreen.enemies before addEnemies adds ENEMIES in order, so
			// element 0 is the kind 1 enemy at 360, 200.
			wolf = (Enemy) GameScreen.enemies.elementAt(0);
		});
		frames(2);
	}

	static void nearWolf() {
		// Twenty pixels left of the wolf on its row is close enough for FIRE to engage it and for
		// the wolf to hit back, as the tests show.
		atFrame(() -> GameScreen.player.moveTo(wolf.x - 20, wolf.y));
	}

	@Test
	public void fireNearAnEnemyEngagesAndHitsItAndTheCounterAndBarShow() {
		nearWolf();
		press(FIRE);
		assertTrue(wolf.engaged && wolf.visible);
		// A hit of 15 leaves 45, so the wolf starts with 60 life, the first bar case below.
		assertEquals("hit by the attack of 10 + sword 5", 45, wolf.powers[Enemy.LIFE]);
		assertEquals(1, GameScreen.player.hitCount);
		assertEquals("the bar in its third-quarter colour", 0xff0000, pixel(screen(), 20, 203));
	}

	@Test
	public void theBarShowsEachQuarterInItsColour() {
		// Each case is the wolf's life, then the expected colours at x 20 and x 200 of row 203. At
		// 6 life the bar no longer reaches x 200, which reads 0.
		int[][] cases = {{60, 0xff00ff, 0xff00ff}, {36, 0xff0000, 0xffff00}, {6, 0x00ff00, 0}};
		for (int[] c : cases) {
			atFrame(() -> {
				wolf.engaged = true;
				wolf.powers[Enemy.LIFE] = c[0];
			});
			int[] s = screen();
			assertEquals(c[1], pixel(s, 20, 203));
			assertEquals(c[2], pixel(s, 200, 203));
		}
		// A dying enemy gets no bar, so its colour at x 20 is gone.
		atFrame(() -> wolf.dying = true);
		assertNotEquals("no bar for a dying enemy", 0xff00ff, pixel(screen(), 20, 203));
	}

	@Test
	public void aDefeatedEnemyLeavesATrailAndGivesExperienceLootAndQuestProgress() {
		atFrame(() -> {
			GameScreen.player.expMode = 2;
			hero().exp = 20;
			wolf.powers[Enemy.LIFE] = 1;
		});
		nearWolf();
		press(FIRE);
		assertTrue(wolf.dying);
		until("removed", 20, () -> wolf.dead);
		assertFalse(GameScreen.enemies.contains(wolf) || GameScreen.activeSprites.contains(wolf));
		// expMode 2 doubles the wolf's 20 experience: 20 + 40 = 60 makes level 2 with 10 left, so
		// level 2 takes 50.
		assertEquals("20 + 2 x 20 exp is level 2 and 10 over", 2, hero().level);
		assertEquals(10, hero().exp);
		short[] loot = (short[]) GameScreen.player.inventory.elementAt(0);
		// The loot is one of skill 5, the pelt of the second quest. Its notice is {3, 5, 1}, which
		// is type, id and count as in Player.notice.
		assertArrayEquals(new short[] {5, 1}, loot);
		assertArrayEquals(new short[] {3, 5, 1}, (short[]) GameScreen.notifications.lastElement());
		atFrame(() -> GameScreen.showMessage("Trinh s\u00e1t \u0111\u00e3 \u0111\u1ebfn.", true, true));
		int digit = pixel(screen(), 285, 80);
		assertTrue("the hit counter's digits, under a banner too", digit == 0xffdc00 || digit == 0xff7800);
		// questCounts indexes 0 and 1 are the last fields of the two quests that addEnemies adds
		// on the first visit.
		assertEquals("wolves killed", 1, GameScreen.questCounts[0]);
		assertEquals("pelts gathered", 1, GameScreen.questCounts[1]);
		until("the trail reached the player", 20, () -> GameScreen.trails.isEmpty());
		assertEquals(5, GameScreen.player.spirit);
	}

	@Test
	public void aTrailFliesToThePlayerAndIsCollectedOnlyWithin8Px() {
		// Each trail point is {x, y, value}. Only the head carries 7 spirit, and all points start
		// 40 px right of the player.
		int[][] trail = new int[4][3];
		atFrame(() -> {
			for (int[] p : trail) {
				p[0] = GameScreen.player.x + 40;
				p[1] = GameScreen.player.y;
			}
			trail[0][2] = 7;
			GameScreen.trails.addElement(trail);
		});
		frames(1);
		// After one frame the trail is still far from the player, so nothing is collected yet.
		assertEquals(0, GameScreen.player.spirit);
		assertTrue("the head moved closer", trail[0][0] < GameScreen.player.x + 40);
		until("collected", 10, () -> GameScreen.trails.isEmpty());
		assertEquals(7, GameScreen.player.spirit);
	}

	@Test
	public void aNearEnemyHurtsTheHeroWithANotice() {
		nearWolf();
		until("hurt", 30, () -> life() < 100);
		// The wolf's attack of 8 less the hero's defence of 5 takes 3 life, so 100 falls to 97.
		// The notice {1, 1, 3} records it.
		assertEquals("wolf attack 8 less defence 5", 97, life());
		assertArrayEquals(new short[] {1, 1, 3}, (short[]) GameScreen.notifications.lastElement());
	}

	@Test
	public void aFallenHeroIsRevivedFor100Spirit() {
		atFrame(() -> {
			GameScreen.player.spirit = 150;
			hero().currentCounts[2] = 0;
		});
		// With life 0 and 150 spirit the screen asks in dialogMode 2. Accepting spends 100 spirit,
		// leaving 50, and returns to state 20, which is play.
		until("asked", 5, () -> GameState.screen.dialogMode == 2);
		press(LEFT_SOFT);
		until("revived", 5, () -> life() == 100);
		assertEquals(50, GameScreen.player.spirit);
		assertEquals(20, GameState.currentState);
	}

	@Test
	public void aFallenHeroThatSaysNoOrLacksSpiritEndsTheGame() {
		atFrame(() -> {
			GameScreen.player.spirit = 150;
			hero().currentCounts[2] = 0;
		});
		until("asked", 5, () -> GameState.screen.dialogMode == 2);
		// Refusing sets returnToMenu, and FIRE then leads to state 3, the title.
		press(RIGHT_SOFT);
		until("game over", 5, () -> GameState.screen.returnToMenu == 1);
		press(FIRE);
		assertEquals(3, GameState.currentState);
		// A fresh battle has no spirit, so falling ends the game without asking.
		battle();
		atFrame(() -> hero().currentCounts[2] = 0);
		until("game over at once", 5, () -> GameState.screen.returnToMenu == 1);
		press(FIRE);
		assertEquals(3, GameState.currentState);
	}

	@Test
	public void poundMountsAndDismountsWithALiveMountAndSwapsTheButtons() {
		// The buttons slide 4 px while the screen swaps them on mounting.
		Button b30 = Assets.findButton(30), b31 = Assets.findButton(31);
		press(Canvas.KEY_POUND);
		assertFalse("no mount", hero().mounted);
		// The hero can mount only while equipment 21 is worn as armor.
		atFrame(() -> hero().armor = Assets.getEquipment((short) 21));
		press(Canvas.KEY_POUND);
		assertTrue(hero().mounted);
		assertTrue(GameState.screen.swapping);
		until("swapped", 30, () -> !GameState.screen.swapping);
		assertEquals(b30.baseX + 4, b30.x);
		assertEquals(b31.baseX, b31.x);
		press(Canvas.KEY_POUND);
		assertFalse(hero().mounted);
		until("swapped back", 30, () -> !GameState.screen.swapping);
		assertEquals(b31.baseY - 4, b31.y);
		// A mount worn to 0 durability can no longer be ridden.
		atFrame(() -> hero().armor.durability = 0);
		press(Canvas.KEY_POUND);
		assertFalse("a worn-out mount is not ridden", hero().mounted);
	}

	@Test
	public void abilityKeysUseTheStanceRowForManaAndCoolDown() {
		atFrame(() -> {
			hero().levelUpAbility(0, 0);
			hero().levelUpAbility(3, 1);
			hero().armor = Assets.getEquipment((short) 21);
			hero().currentCounts[2] = 50;
		});
		nearWolf();
		press(Canvas.KEY_NUM1);
		// Key 1 spends mana (index 3, down to 40) and takes 15 from the wolf. A second press
		// during its cooldown spends nothing.
		assertEquals(40, hero().currentCounts[3]);
		assertEquals(45, wolf.powers[Enemy.LIFE]);
		int cooldown = hero().abilities[0].cooldown;
		assertTrue(cooldown > 0 && cooldown < 40);
		press(Canvas.KEY_NUM1);
		assertEquals("cooling down", 40, hero().currentCounts[3]);
		press(Canvas.KEY_NUM9);
		assertEquals("nothing learned in slot 9 on foot", 40, hero().currentCounts[3]);
		press(Canvas.KEY_POUND);
		press(Canvas.KEY_NUM9);
		// Once mounted, key 9 uses the other stance row: it costs 20 mana and heals the hero above
		// 90 from 50.
		assertEquals("mounted 9 heals", 20, hero().currentCounts[3]);
		assertTrue(life() > 90);
	}

	@Test
	public void theUltimateWaitsForItsSpiritThenCoolsDown() {
		atFrame(() -> GameScreen.player.spirit = 60);
		nearWolf();
		press(Canvas.KEY_NUM0);
		Ability u = hero().ultimate;
		// The ultimate spends 50 spirit (60 to 10) and deals three times the attack of 15. That is
		// 45, leaving the wolf 15 of its 60.
		assertEquals(10, GameScreen.player.spirit);
		assertEquals("three times the attack", 15, wolf.powers[Enemy.LIFE]);
		// A cooldown of -1 holds the ultimate until spirit is back to 50. Only then does a normal
		// cooldown start.
		assertEquals("spent until 50 spirit are there", -1, u.cooldown);
		atFrame(() -> GameScreen.player.spirit = 50);
		frames(2);
		assertTrue(u.cooldown > 0 && u.cooldown < u.maxCooldown);
	}

	@Test
	public void hitsWearTheWeaponHurtWearsTheMountAndRepairMendsThem() {
		atFrame(() -> {
			hero().slots[0].durability = 1;
			hero().armor = Assets.getEquipment((short) 21);
			hero().refresh(true);
		});
		press(Canvas.KEY_POUND);
		nearWolf();
		press(FIRE);
		// One hit wears the sword from 1 to 0 durability, so the attack drops back to the base 10
		// without the sword's 5.
		assertEquals(0, hero().slots[0].durability);
		assertEquals("a worn-out sword gives nothing", 10, hero().currentCounts[0]);
		until("the mount wore", 30, () -> hero().armor.durability == 99);
		atFrame(() -> {
			GameScreen.player.spirit = 100;
			GameState.screen.showDialog("?", 4, 2, null);
			// dialogMode 10 is the repair question. Accepting it with 100 spirit mends the sword
			// to 50, and the attack returns to 15.
			GameState.screen.dialogMode = 10;
		});
		press(LEFT_SOFT);
		assertEquals(50, hero().slots[0].durability);
		assertEquals(15, hero().currentCounts[0]);
	}

	@Test
	public void turnEndRunsTheEffectsOnceMoreAndClearsTheRound() {
		int[] ticks = {0};
		nearWolf();
		press(FIRE);
		atFrame(() -> {
			GameScreen.player.effects.addElement(new Sprite() {
				public void update() {
					ticks[0]++;
				}
			});
			int before = ticks[0];
			// startTransition(null, 0, 0, 0) ends the turn. It runs the player's effects once
			// more, then clears them and hitCount. Action 1 then lifts the blackout again.
			GameState.screen.startTransition(null, 0, 0, 0);
			assertEquals(before + 1, ticks[0]);
			assertEquals(0, GameScreen.player.hitCount);
			assertTrue(GameScreen.player.effects.isEmpty());
			GameState.screen.startTransition(null, 0, 1, 0);
		});
	}
}
