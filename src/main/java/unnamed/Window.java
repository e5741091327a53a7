/*
 * A scripted event of the world or of a unit. GameScreen's popups, conversations, camera moves,
 * transitions and timers report that a step has finished by setting open to false.
 *
 * A script is a list of steps. Each step is a letter, its numbers separated by commas, and after a
 * ';' its text. Steps that wait set open and hand the event to GameScreen as its window:
 *   D mode,owner;text       popup (waits with owner 1, and in mode 8)
 *   N side,anim,frame;text  conversation line "speaker：text" with portrait anim (0 keeps the last)
 *   M mode,x,y              camera move (a missing target goes on at once)
 *   T type,action,value     transition (type 0 action 1 does not wait)
 *   C seconds               timer
 *   O button,shopMode       shop panel 13, 14 or 15, until it is closed
 *   Y shopMode,index        quick buy (button 44) of the entry at index, until it is closed
 *   Z item;text             buying popup for an item, until it is answered
 *   W world                 travel: the screen fades to the loading screen and the world is loaded
 *   G task                  the unit whose task that is runs it; this world event goes on after
 * Steps that do not wait:
 *   Q mode,x,y              queue a camera move run after the next M
 *   B instant;text          banner (a banner already queued is skipped)
 *   P type,id,value         pickup of value of Skill id into the bag (type 3) or heal of value life
 *                           (type 1, id 0), with its notice
 *   E kind,x,y / X kind     add an enemy of a unit kind / remove the last living one of that kind
 *   S anim,x,y              add a sprite
 *   A anim,x,y,layer,task   add a layered unit running script task as its task
 *   U task                  end the task of that id and take its unit away
 *   F index,value           set GameScreen.flags[index]
 *   V on                    GameState.hideWorld (1) or not (0)
 *   R                       the next key-closed popup returns to the title
 *   J index,value,n         skip n steps unless flags[index] equals value (answers land in flags[13])
 *   K n                     skip n steps (past the end ends the event)
 */
package unnamed;

import java.util.Vector;

public class Window {

	// Task id of a unit's event.
	public int id;

	// True while a step waits for GameScreen.
	public boolean open;

	// True while a finished step has a next one to run.
	public boolean pendingUpdate;

	// True once the last step has run.
	public boolean closed;

	// Area x, y, w, h of a spot event, or null.
	int[] area;

	// True while the player stands in the spot.
	boolean inside;

	private final String[] steps;

	// Index of the next step.
	private int next;

	// True while the waiting step is a shop panel, quick buy or buying popup.
	private boolean panel;

	// Scripts by id; a unit's task id is its script id.
	static final String[][] SCRIPTS = {
		// 0: the battlefield's flag: the war is won and the game returns to the title.
		{"D8,2;\u0110\u00e3 chi\u1ebfm \u0111\u01b0\u1ee3c c\u1edd c\u1ee7a qu\u00e2n {Li\u00eau}!",
			"D4,1;K\u1ebft th\u00fac tr\u1eadn chi\u1ebfn?&C\u00f3&Kh\u00f4ng", "J13,1,2", "R", "D2,1;Chi\u1ebfn th\u1eafng!"},
		// 1: the elder: the quest opens the menu features.
		{"N0,14,0;Tr\u01b0\u1edfng l\u00e0ng\uff1aYang Dalang, qu\u00e2n {Li\u00eau} \u0111ang \u0111\u1ebfn g\u1ea7n l\u00e0ng ta.",
			"N1,1,0;Yang Dalang\uff1aCon s\u1ebd gi\u1eef l\u00e0ng.",
			"D4,1;Nh\u1eadn nhi\u1ec7m v\u1ee5?&Nh\u1eadn&T\u1eeb ch\u1ed1i", "J13,1,3", "F4,100",
			"B1;T\u00ednh n\u0103ng m\u1edbi \u0111\u00e3 m\u1edf!", "K1",
			"N0,14,0;Tr\u01b0\u1edfng l\u00e0ng\uff1aH\u00e3y quay l\u1ea1i khi con s\u1eb5n s\u00e0ng."},
		// 2: the healer: refill (panel 13) or the temple (panel 15).
		{"D4,1;Th\u1ea7y thu\u1ed1c: c\u1ea7n g\u00ec?&H\u1ed3i ph\u1ee5c&D\u00e2ng h\u01b0\u01a1ng", "J13,1,2", "O13,0", "K1", "O15,0"},
		// 3: the merchant: weapons, goods, a quick buy of a red potion, or the iron sword.
		{"D7,1;Th\u01b0\u01a1ng nh\u00e2n: mua g\u00ec?&V\u0169 kh\u00ed&T\u1ea1p h\u00f3a&B\u00ecnh \u0111\u1ecf&Ki\u1ebfm s\u1eaft",
			"J13,1,2", "O14,0", "K99", "J13,2,2", "O14,2", "K99", "J13,3,2", "Y2,0", "K99",
			"Z11;Mua {Ki\u1ebfm s\u1eaft} gi\u00e1 100 v\u00e0ng?"},
		// 4: the town's east gate.
		{"D4,1;\u0110i {Chi\u1ebfn tr\u01b0\u1eddng}?&\u0110i&\u1ede l\u1ea1i", "J13,1,1", "W2"},
		// 5: entering the battlefield: the general shows the towers and a wolf, a scout comes and talks.
		{"T1,0,40", "N0,14,0;T\u01b0\u1edbng qu\u00e2n\uff1aYang Dalang, gi\u1eef l\u1ea5y {th\u00e1p canh}!",
			"N1,1,0;Yang Dalang\uff1aT\u00e1ch t\u01b0\u1edbng tu\u00e2n l\u1ec7nh.", "M6,1,0", "Q2,2,0", "Q1,0,0", "M0,480,240",
			"E1,520,300", "M3,1,0", "T1,1,0", "D1,1;Di\u1ec7t {S\u00f3i hoang}!", "A7,200,300,1,6", "G6",
			"B0;Trinh s\u00e1t \u0111\u00e3 \u0111\u1ebfn."},
		// 6: the scout: he drives the wolf away and leaves, or warns.
		{"N0,14,0;Trinh s\u00e1t\uff1aM\u1ed9t con s\u00f3i ch\u1eb7n \u0111\u01b0\u1eddng.",
			"D4,1;\u0110u\u1ed5i n\u00f3 \u0111i?&\u0110u\u1ed5i&Th\u00f4i", "J13,1,4", "X1", "D3,1;S\u00f3i \u0111\u00e3 ch\u1ea1y.", "U6", "K1",
			"D6,1;H\u00e3y c\u1ea9n th\u1eadn."},
		// 7: the camp: a night passes, the hero rests and finds potions.
		{"T0,0,0", "D5,1;\u0110\u00eam xu\u1ed1ng, qu\u00e2n s\u0129 ngh\u1ec9 ng\u01a1i...", "T0,1,0", "V1", "C2", "V0",
			"T2,0,0", "T2,1,0", "P1,0,50", "P3,1,2", "S2,160,440", "B0;Tr\u1eddi \u0111\u00e3 s\u00e1ng!",
			"B0;Tr\u1eddi \u0111\u00e3 s\u00e1ng!"},
		// 8: the battlefield's west gate.
		{"D2,1;Tr\u1edf v\u1ec1 {L\u00e0ng D\u01b0\u01a1ng}.", "W1"}
	};

	// Layered units: world, picture, x, y, layer, task.
	static final int[][] UNITS = {
		{1, 7, 200, 160, 1, 1}, {1, 7, 320, 160, 1, 2}, {1, 7, 440, 160, 1, 3}
	};

	// Spots: world, x, y, w, h, script.
	static final int[][] SPOTS = {
		{1, 610, 40, 30, 440, 4}, {2, 120, 400, 80, 80, 7}, {2, 0, 40, 30, 440, 8}, {2, 930, 40, 30, 440, 0}
	};

	// Entry events: world, world come from, script.
	static final int[][] ENTRIES = {
		{2, 1, 5}
	};

	// Towers: world, kind, x, y, phase (99: fallen).
	static final int[][] TOWERS = {
		{2, 1, 700, 240, 0}, {2, 2, 880, 140, 99}
	};

	public Window(String[] steps) {
		this.steps = steps;
	}

	// Run steps until one waits or the script ends.
	public void refresh() {
		pendingUpdate = false;
		open = false;
		while (!open && !closed) {
			if (next >= steps.length) {
				closed = true;
				return;
			}
			run(steps[next++]);
		}
	}

	// Run one step.
	private void run(String step) {
		GameScreen screen = GameState.screen;
		int cut = step.indexOf(';');
		String text = (cut < 0) ? null : step.substring(cut + 1);
		String[] parts = TextUtil.split(step.substring(1, (cut < 0) ? step.length() : cut), ",");
		int[] a = new int[5];
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				a[i] = Integer.parseInt(parts[i]);
			}
		}
		panel = false;
		switch (step.charAt(0)) {
		case 'D':
			open = (a[1] == 1) || (a[0] == 8);
			screen.showDialog(text, a[0], a[1], this);
			break;
		case 'N':
			open = true;
			screen.showNamedDialog(a[0], a[1], a[2], text, this);
			break;
		case 'M':
			open = true;
			screen.moveTo(a[0], a[1], a[2], this);
			// A missing target finishes at once; the moves queued behind it still run.
			if (!open && (WorldMap.pendingMoves.size() > 0)) {
				GameScreen.world.nextMove();
			}
			break;
		case 'Q':
			WorldMap.pendingMoves.addElement(new int[] {a[0], a[1], a[2]});
			break;
		case 'T':
			// Type 0 action 1 only ends the blackout and starts nothing that could finish.
			open = (a[0] != 0) || (a[1] != 1);
			screen.startTransition(this, a[0], a[1], a[2]);
			break;
		case 'C':
			open = true;
			screen.setTimer(a[0], this);
			break;
		case 'O':
			GameScreen.shopMode = a[1];
			screen.activeDialog = Assets.findButton(a[0]);
			open = panel = true;
			break;
		case 'Y': {
			// The entries of the shop list as panel 14 lists them: weapons of a hand, or loot.
			GameScreen.shopList.removeAllElements();
			int price = 0;
			if (a[0] == 2) {
				for (int i = 0; i < Assets.skillIds.length; i++) {
					Skill skill = Assets.getSkill(Assets.skillIds[i]);
					if ((skill.type == 1) || (skill.type == 3)) {
						GameScreen.shopList.addElement(skill);
					}
				}
				price = ((Skill) GameScreen.shopList.elementAt(a[1])).sellPrice;
			} else {
				for (int i = 0; i < Assets.itemIds.length; i++) {
					Item item = Assets.getItem(Assets.itemIds[i]);
					if (item.category == ((a[0] == 0) ? 1 : 3)) {
						GameScreen.shopList.addElement(item);
					}
				}
				price = ((Item) GameScreen.shopList.elementAt(a[1])).sellPrice;
			}
			// Gold that does not cover one is refused as panel 14 refuses it.
			if (GameScreen.player.gold < price) {
				screen.showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
				break;
			}
			GameScreen.shopMode = a[0];
			GameScreen.scrollIndex = a[1];
			GameScreen.bulkCount = 1;
			// The price of one, as button 44 counts it.
			GameScreen.totalPrice = price;
			screen.activeButton = Assets.findButton(44);
			open = panel = true;
			break;
		}
		case 'Z': {
			Item item = Assets.getItem((short) a[0]);
			if (GameScreen.player.gold < item.price) {
				screen.showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
				break;
			}
			screen.dialogMode = 4;
			screen.selectedEntry = item;
			GameScreen.shopMode = (item.category == 1) ? 0 : 1;
			screen.showDialog(text, 4, 2, null);
			open = panel = true;
			break;
		}
		case 'W':
			screen.chooseTip();
			screen.pendingDestination = a[0];
			// With this event as the listener the world is chosen as soon as the fade has ended, and
			// the loading screen is drawn on black until the new world opens with the bars.
			open = true;
			screen.startTransition(this, 0, 0, 0);
			break;
		case 'B':
			GameScreen.showMessage(text, true, a[0] == 1);
			break;
		case 'P': {
			// The notice follows what happened, as a kill's loot and a heal do.
			Player player = GameScreen.player;
			if (a[0] == 3) {
				player.buy(2, a[1], a[2]);
			} else if ((a[0] == 1) && (a[1] == 0)) {
				int[] life = player.hero.currentCounts;
				life[Player.LIFE] = Math.min(player.hero.maxCounts[Player.LIFE], life[Player.LIFE] + a[2]);
			}
			Player.notice(a[0], a[1], a[2]);
			break;
		}
		case 'E':
			screen.addEnemy(new Enemy(Assets.getGem((short) a[0], true), a[1], a[2]));
			break;
		case 'X':
			// The living enemy of the kind added last, such as the one an event added.
			for (int i = GameScreen.enemies.size() - 1; i >= 0; i--) {
				Enemy enemy = (Enemy) GameScreen.enemies.elementAt(i);
				if ((enemy.config.id == a[0]) && !enemy.dead) {
					GameScreen.removeEnemy(enemy);
					break;
				}
			}
			break;
		case 'S': {
			Unit sprite = new Unit();
			sprite.anim = Assets.loadAnimation(a[0], false);
			sprite.moveTo(a[1], a[2]);
			screen.queueSprite(true, sprite);
			break;
		}
		case 'A':
			addUnit(a);
			break;
		case 'U':
			GameScreen.endTask(a[0]);
			break;
		case 'G':
			// GameScreen refreshes the world's event (this one) once the unit's event closes.
			for (int i = 0; i < GameScreen.units.size(); i++) {
				Hero unit = (Hero) GameScreen.units.elementAt(i);
				if ((unit.task != null) && (unit.task.id == a[0])) {
					screen.hasPending = true;
					open = true;
					unit.task.start();
				}
			}
			break;
		case 'F':
			GameScreen.flags[a[0]] = a[1];
			break;
		case 'V':
			GameState.hideWorld = (a[0] == 1);
			break;
		case 'R':
			screen.returnToMenu = 1;
			break;
		case 'J':
			if (GameScreen.flags[a[0]] != a[1]) {
				next += a[2];
			}
			break;
		case 'K':
			next += a[0];
			break;
		}
	}

	// Add a layered unit {picture, x, y, layer, task} whose task is the script of that id.
	static void addUnit(int[] row) {
		Hero unit = new Hero();
		unit.anim = Assets.loadAnimation(row[0], true);
		unit.moveTo(row[1], row[2]);
		unit.layer = row[3];
		unit.task = new Window(SCRIPTS[row[4]]);
		unit.task.id = row[4];
		GameScreen.units.addElement(unit);
	}

	// Make this the running event; a closed one starts again from its first step.
	void start() {
		if (closed) {
			next = 0;
			closed = false;
		}
		GameState.screen.listener = this;
		if (!open) {
			pendingUpdate = true;
		}
	}

	// Once a frame while running: a closed panel ends its step, and a finished step asks for the next.
	void poll() {
		GameScreen screen = GameState.screen;
		// Popups other than choices stop the frame before the world's tick, so none is shown here.
		if (open && panel && (screen.activeDialog == null) && (screen.activeButton == null)) {
			open = false;
		}
		if (!open && !closed) {
			pendingUpdate = true;
		}
	}

	// Called once after the event has closed: a transition run by the event left the keys to it,
	// so play takes them back.
	public void onClose() {
		if (InputState.transitionDone) {
			InputState.playHasKeys = true;
		}
	}

	// End the event at once.
	public void release() {
		closed = true;
		open = false;
		pendingUpdate = false;
	}

	// Add a world's units, towers and spots, and give it its entry event from the world left.
	static void addEvents(WorldMap world, int from, Vector spots) {
		for (int i = 0; i < UNITS.length; i++) {
			if (UNITS[i][0] == world.id) {
				addUnit(new int[] {UNITS[i][1], UNITS[i][2], UNITS[i][3], UNITS[i][4], UNITS[i][5]});
			}
		}
		for (int i = 0; i < TOWERS.length; i++) {
			if (TOWERS[i][0] == world.id) {
				Tower tower = new Tower(TOWERS[i][1], TOWERS[i][2], TOWERS[i][3]);
				tower.phase = TOWERS[i][4];
				GameScreen.buildings.addElement(tower);
			}
		}
		for (int i = 0; i < SPOTS.length; i++) {
			if (SPOTS[i][0] == world.id) {
				Window spot = new Window(SCRIPTS[SPOTS[i][5]]);
				spot.area = new int[] {SPOTS[i][1], SPOTS[i][2], SPOTS[i][3], SPOTS[i][4]};
				spots.addElement(spot);
			}
		}
		for (int i = 0; i < ENTRIES.length; i++) {
			if ((ENTRIES[i][0] == world.id) && (ENTRIES[i][1] == from)) {
				world.event = new Window(SCRIPTS[ENTRIES[i][2]]);
			}
		}
	}
}
