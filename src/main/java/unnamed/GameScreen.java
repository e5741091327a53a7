/*
 * Holds the gameplay screen's state, mostly in static fields: the player, the world, the sprite
 * lists, menu cursors, the shop and the message queues. Each frame update() first checks the popup
 * type in textMode and then branches on GameState.currentState: 20 is play, 21 pause, 22 loading,
 * 23 system menu. draw() follows the same branching. Popups, typewriter conversations, camera
 * moves and letterbox transitions all report completion by setting listener.open to false, so the
 * field that owns that window is shared by every subsystem. Menu input goes through updateMenu,
 * which hands keys to whichever panel button or dialog is currently set before any tab logic runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay screen: world map, player, sprite layers, HUD buttons, popups, conversations and the system menu.
public final class GameScreen {
	
	// Depth-sorted sprite list that drives update and draw order.
	public static Vector activeSprites = new Vector();
	
	// Base sprites copied into activeSprites before the other lists are merged in.
	public static Vector pendingSprites = new Vector();
	
	// Live enemy list.
	public static Vector enemies = new Vector();
	
	// Live building list.
	public static Vector buildings = new Vector();
	
	// Scene decoration objects.
	public static Vector ornaments = new Vector();
	
	// Layered units drawn and updated per layer index.
	public static Vector units = new Vector();
	
	// Quest progress entries shown on the HUD.
	public static Vector quests = new Vector();
	
	// Pickup trails flying towards the player.
	public static Vector trails = new Vector();
	
	/**
	 * Shared by almost every method here, including the static helpers; release() calls its
	 * release and then sets it to null.
	 */
	public static Player player;
	
	/**
	 * The world map: camera offsets, cursor, pending moves and overlays. release() releases it and
	 * sets it to null.
	 */
	public static WorldMap world;
	
	// Window that is closed when the current popup or action finishes.
	public Window listener;
	
	/**
	 * When set, updateWindows refreshes the world's event and calls onClose on a closed listener
	 * before dropping it. The flag is then cleared.
	 */
	public boolean hasPending;
	
	/**
	 * Destination id stored by travelTo just before the switch to the loading state.
	 */
	public int destinationId;
	
	/**
	 * Starts from Assets.defaultWorld and is overwritten with world.id whenever travelTo
	 * runs.
	 */
	public int previousWorld = Assets.defaultWorld;
	
	/**
	 * A positive value is a destination id waiting to be applied. The play loop and pollTransition pass
	 * it to travelTo and reset it to 0.
	 */
	public int pendingDestination = 0;
	
	// Destination name shown on the loading screen.
	public String statusText;
	
	// Requests the next layered sprite sort.
	public boolean needsRefresh;
	
	/**
	 * refreshSprites rebuilds activeSprites from every list only while this is true, then clears
	 * it; later refreshes only re-sort.
	 */
	public boolean firstLoad = true;
	
	/**
	 * Zeroed by release(). Index 13 receives the answer of owned choice popups (1 or 2 in mode 4,
	 * choiceIndex + 1 in mode 7). Index 4 gates menu features, which need a value of 100 or more.
	 */
	public static int[] flags = new int[20];
	
	/**
	 * Current progress values shown in quest labels, indexed by the fifth element of each
	 * quests entry; release() zeroes them.
	 */
	public static int[] questCounts = new int[10];
	
	/**
	 * Button 4, looked up once by initMenuButtons and updated and drawn with the system menu.
	 */
	private Button tabBar;
	
	/**
	 * Buttons 20 to 25. updateMenu and drawMenu use the entry at menuCursor[0], and item lists set
	 * a delay on the entry at menuDepth.
	 */
	private Button[] tabPanels;
	
	/**
	 * While non-null it takes menu and play input ahead of everything except a popup.
	 * updateActiveButton clears it when the action finishes or is cancelled.
	 */
	public Button activeButton;
	
	/**
	 * Its action (13, 14 or 15) picks the branch of updateShopDialog. A value with action 14 also
	 * makes buttons 41 and 76 buy instead of sell.
	 */
	public Button activeDialog;
	
	/**
	 * While set, updateMenu hands every key to updateUpgrade.
	 */
	public Button upgradeButton;
	
	/**
	 * While set, updateMenu hands every key to updateLevelDialog.
	 */
	public Button levelButton;
	
	/**
	 * Set when panel 13 or 15 completes an action and cleared when either panel is cancelled.
	 */
	public boolean purchaseMade;
	
	// True while the two battle buttons swap places.
	public boolean swapping;
	
	/**
	 * Frames elapsed in the button swap; startSwap sets it to 1 and updateHudButtons ends the swap
	 * once it passes 20.
	 */
	private int swapFrames;
	
	/**
	 * 0 or 1: the order in which buttons 30 and 31 are updated, nudged and drawn, so the one
	 * handled second is drawn on top.
	 */
	private int swapOrder = 0;
	
	// Shop entry currently being bought.
	public Object selectedEntry;
	
	// Current menu depth in the system panel.
	public static int menuDepth = 0;
	
	// Menu cursor values per depth.
	public static int[] menuCursor;
	
	// Scroll offset for menu lists and conversation lines.
	public static int scrollOffset = 0;
	
	/**
	 * Recomputed every menu frame by updateMenu; handleBack clears it when the menu is left from
	 * the top.
	 */
	public static Selection heroPose;
	
	// Price of the quantity currently selected in a shop dialog.
	public static int totalPrice;
	
	// Quantity currently selected in a shop dialog.
	public static int bulkCount;
	
	// Scroll position of the current message banner, and of the ability text in menu tab 1.
	public static int textScroll;
	
	public static int tick;
	
	/**
	 * Time the banner at the head of messages became current; scrolling starts only 2000 ms after
	 * it.
	 */
	public static long messageTimer;
	
	/**
	 * 0 lists items and equipment, 2 lists skills. Other values change the quantity rules, and the
	 * value is also passed to player.buy as a category in the direct-shop path.
	 */
	public static int shopMode;
	
	/**
	 * Rebuilt every frame by the panel with action 14; scrollIndex indexes into it.
	 */
	public static Vector shopList = new Vector();
	
	/**
	 * Shared cursor: the row in shopList, or the 0/1 choice in item dialogs and in service panel
	 * 15.
	 */
	public static int scrollIndex;
	
	// Inventory entry the item dialog works on.
	public static short[] pendingEntry;
	
	/**
	 * Reset to 0 together with scrollIndex whenever an item dialog closes.
	 */
	public static int selectedRow;
	
	public static int amount;
	
	// Queued banner messages.
	public static Vector messages = new Vector();
	
	// Recent pickup notices.
	public static Vector notifications = new Vector();
	
	// Pending action confirmed by the current yes/no popup.
	public int dialogMode;
	
	/**
	 * Wrapped popup text, set to null whenever a popup is dismissed.
	 */
	private String[] textLines;
	
	/**
	 * Answers for modes 4 and 7: the parts after each "&" in the text, or two built-in answers.
	 */
	private String[] choiceLabels;
	
	// Popup type; 0 when no popup is shown.
	private int textMode = 0;
	
	/**
	 * When 1, dismissing a mode 2 or mode 6 popup also switches the game to state 3.
	 */
	public int returnToMenu;
	
	// 1 when the popup closes its listener window on dismissal.
	private int textOwner;
	
	/**
	 * Popup box position and size. showDialog centres the box on the 320 by 240 screen, and
	 * drawDialog pads it by 10 px on each side.
	 */
	private int textX;
	
	private int textY;
	
	private int textWidth;
	
	private int textHeight;
	
	/**
	 * Grey level of mode 5 text, which rises by 2 per frame to 250 and then falls by 2 per frame.
	 */
	private int fadeAlpha;
	
	/**
	 * True during the mode 5 fade-in. It is cleared when the fade reaches 250 and waitingKey takes
	 * over.
	 */
	private boolean fadingIn;
	
	private boolean waitingKey;
	
	/**
	 * Highlighted answer in mode 7; it wraps at both ends of choiceLabels.
	 */
	private int choiceIndex;
	
	// True while a conversation box is shown.
	public static boolean dialogOpen = false;
	
	private Animation dialogPortrait;
	
	/**
	 * Conversation text wrapped to 288 px, so it fits the clip that starts at x 11 inside the 318
	 * px box.
	 */
	private String[] dialogLines;
	
	// Highlight ranges (start, end, color) for the current text.
	private int[][] textHighlights;
	
	/**
	 * Typewriter position: lineIndex is the row being revealed and charIndex is how many of its
	 * characters are shown.
	 */
	private int lineIndex;
	
	private int charIndex;
	
	private String dialogSpeaker;
	
	/**
	 * Frames since the conversation opened; one character is revealed on every third frame.
	 */
	private int tickCount;
	
	/**
	 * True when the visible two-row page is complete; the pointer animation is drawn and key 4
	 * turns the page or closes the box.
	 */
	private boolean lineDone = false;
	
	/**
	 * 0 draws the portrait on the left with the name tag on the right; 1 reverses them.
	 */
	private int portraitSide = 0;
	
	// True from a fade to black until a transition brings the scene back.
	public boolean blackout;
	
	/**
	 * Shared timer: showDialog stores 3000 in milliseconds for modes 1, 3 and 6, while setTimer
	 * stores seconds that update() compares against elapsed milliseconds divided by 1000.
	 */
	private long timerStart;
	
	private int timerDuration;
	
	/**
	 * Makes drawHitCount use the alternate digit images for one frame; drawHitCount clears it after use.
	 */
	public boolean useAltHud;
	
	/**
	 * While true, the play loop calls advanceMove every frame.
	 */
	private boolean targetActive;
	
	/**
	 * 0 moves to a point, 1 to the player, 2 to a tower whose phase is 99, 3 or 4 to a living
	 * enemy, and 6 to a tower whose phase is not 99.
	 */
	private int moveMode;
	
	/**
	 * Id of the followed unit; advanceMove finds the unit again by this id when it arrives.
	 */
	private int targetId;
	
	/**
	 * Destination of the camera cursor in world coordinates.
	 */
	private int targetX;
	
	private int targetY;
	
	/**
	 * Cursor position, which starts at the screen centre (world offset plus 160, 120) and moves 10
	 * px per frame.
	 */
	private int currentX;
	
	private int currentY;
	
	// Stops the current sprite update pass.
	public boolean skipTurn;
	
	private int tipIndex;
	
	/**
	 * When true, option 0 of menu tab 4 shows a notice instead of opening the slot popup with the
	 * tutorial.
	 */
	public static boolean tutorialSaveLocked;
	
	/**
	 * Time the pickup notices were shown; drawMessages clears them 3000 ms after it.
	 */
	public static long notificationTimer;
	
	/**
	 * When false, drawScene skips the world map and overlays. updateWindows sets it when a window
	 * asks for a refresh.
	 */
	public static boolean renderWorld = true;
	
	public GameScreen() {
		listener = null;
		destinationId = 0;
		pendingDestination = 0;
		needsRefresh = false;
		// The static menu, shop and banner fields are not tied to an instance, so each new screen
		// resets them here along with its own fields.
		menuDepth = 0;
		scrollOffset = 0;
		totalPrice = 0;
		bulkCount = 0;
		textScroll = 0;
		shopMode = 0;
		scrollIndex = 0;
		selectedRow = 0;
		amount = 0;
		dialogMode = 0;
		textMode = 0;
		returnToMenu = 0;
		textOwner = 0;
		textX = 0;
		textY = 0;
		textWidth = 0;
		textHeight = 0;
		lineIndex = 0;
		blackout = false;
		timerDuration = 0;
		timerStart = 0L;
		useAltHud = false;
		tipIndex = 0;
		skipTurn = false;
		currentX = 0;
		currentY = 0;
		targetX = 0;
		targetY = 0;
		targetActive = false;
		moveMode = 0;
		targetId = 0;
	}

	// Release play-state resources and reset the shared flag arrays.
	public final void release() {
		// The player and world are released before their fields are nulled; any later use of
		// either static needs a new assignment first.
		player.release();
		player = null;
		world.release();
		world = null;
		listener = null;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (int i = 0; i < questCounts.length; i++) {
			questCounts[i] = 0;
		}
		// Releasing assets and clearing the quest entries returns the shared game data to an empty
		// state for the next session.
		Assets.release();
		quests.removeAllElements();
	}

	// Pick a random loading tip.
	public final void chooseTip() {
		if ((Assets.tips != null) && (Assets.tips.length > 0)) {
			// The random value is reduced modulo the tip count, so the index is always in range;
			// for example 57 with 5 tips gives index 2.
			tipIndex = TextUtil.randomInt(0, 100) % Assets.tips.length;
		}
	}

	// Draw the loading tip and the destination line on the loading state.
	private void drawStatusLine(Graphics g) {
		if (GameState.currentState == 22) {
			// The tips start two character widths from the left and wrap to 320 minus four widths,
			// which leaves equal two-character margins.
			int tipX = GameData.charWidth * 2;
			if ((Assets.tips != null) && (Assets.tips.length > 0) && (tipIndex >= 0) && (tipIndex < Assets.tips.length)) {
				String[] wrappedLines = TextUtil.wrap(GameData.font, Assets.tips[tipIndex], 320 - GameData.charWidth * 4);
				int wrapLength = wrappedLines.length;
				int wrapY = GameData.fontHeight * 3;
				for (int i = 0; i < wrapLength; i++) {
					TextUtil.drawText(g, wrappedLines[i], tipX, wrapY + i * GameData.fontHeight, 0, 16777215);
				}
			}
			if (statusText != null) {
				String prefix = "\u0110i";
				String suffix = "Trong...";
				// Treats every character as charWidth wide and centres the three pieces
				// together. Shift binds after subtraction, so with width 6 and 20 characters in
				// total startX = (320 - 120) >> 1 = 100.
				int startX = 320 - GameData.charWidth * (statusText.length() + prefix.length() + suffix.length()) >> 1;
				int lineY = 236 - GameData.fontHeight;
				TextUtil.drawText(g, prefix, startX, lineY, 0, 16777215);
				// The destination is drawn right after the prefix in red, and the suffix follows
				// it, each offset by the previous piece's character count times the label width.
				int segmentX = startX + GameData.charWidth * prefix.length();
				TextUtil.drawText(g, statusText, segmentX, lineY, 0, 16711680);
				TextUtil.drawText(g, suffix, segmentX + GameData.charWidth * statusText.length(), lineY, 0, 16777215);
			}
		}
	}

	// Find a tower (modes 0 and 1) or a building/living enemy (other modes) by id.
	public static Unit findUnit(Vector list, int id, int mode) {
		// Returns at the first match, so the list order decides which unit wins when ids repeat.
		// Returns null when nothing matches or the list is empty.
		int count = list.size();
		for (int i = 0; i < count; i++) {
			switch (mode) {
			// Modes 0 and 1 skip anything that is not a Tower and differ only in whether phase
			// must differ from 99 or equal it.
			case 0:
				if ((list.elementAt(i) instanceof Tower)) {
					Tower tower = (Tower) list.elementAt(i);
					if ((id == tower.kind) && (tower.phase != 99)) {
						return tower;
					}
				}
				break;
			case 1:
				if ((list.elementAt(i) instanceof Tower)) {
					Tower tower = (Tower) list.elementAt(i);
					if ((id == tower.kind) && (tower.phase == 99)) {
						return tower;
					}
				}
				break;
			// The default mode casts every element to Unit. Buildings match on config.id alone,
			// while enemies must also not be dead.
			default:
				Unit unit = (Unit) list.elementAt(i);
				if ((unit instanceof Building)) {
					if (id == ((Building) unit).config.id) {
						return unit;
					}
				} else if ((unit instanceof Enemy)) {
					Enemy enemy = (Enemy) unit;
					if ((id == enemy.config.id) && (!enemy.dead)) {
						return unit;
					}
				}
				break;
			}
		}
		return null;
	}

	// Collect the buildings with the given id.
	public static Vector filterBuildings(Vector sourceList, int kind) {
		// Always returns a new Vector, empty when nothing matches, holding the matching buildings
		// in list order.
		Vector result = new Vector();
		int count = sourceList.size();
		for (int i = 0; i < count; i++) {
			Unit unit = (Unit) sourceList.elementAt(i);
			if (((unit instanceof Building)) && (kind == ((Building) unit).config.id)) {
				result.addElement(unit);
			}
		}
		return result;
	}

	// Start moving the camera cursor towards a point, the player, a building or an enemy.
	public final void moveTo(int mode, int destX, int destY, Window window) {
		// The window is stored before the switch so the failure branches below can close it when
		// the target is missing.
		listener = window;
		targetActive = true;
		moveMode = mode;
		switch (moveMode) {
		case 0:
			// Every mode starts the cursor at the centre of the current view in world coordinates.
			currentX = world.offsetX + 160;
			currentY = world.offsetY + 120;
			targetX = destX;
			targetY = destY;
			return;
		case 1:
			currentX = world.offsetX + 160;
			currentY = world.offsetY + 120;
			targetX = player.x;
			targetY = player.y;
			return;
		case 2: {
			// For unit modes destX carries the unit id and destY is ignored.
			targetId = destX;
			Unit building = findUnit(buildings, targetId, 1);
			if (building != null) {
				currentX = world.offsetX + 160;
				currentY = world.offsetY + 120;
				targetX = building.x;
				targetY = building.y;
				return;
			}
			// With no matching unit the move ends at once and the waiting window is closed, so
			// callers see an immediate finish.
			listener.open = false;
			targetActive = false;
			return;
		}
		case 3:
		case 4: {
			targetId = destX;
			Unit enemy = findUnit(enemies, targetId, 2);
			if (enemy != null) {
				currentX = world.offsetX + 160;
				currentY = world.offsetY + 120;
				targetX = enemy.x;
				targetY = enemy.y;
				return;
			}
			listener.open = false;
			targetActive = false;
			return;
		}
		case 6: {
			targetId = destX;
			Unit selected = findUnit(buildings, targetId, 0);
			if (selected != null) {
				currentX = world.offsetX + 160;
				currentY = world.offsetY + 120;
				targetX = selected.x;
				targetY = selected.y;
				return;
			}
			listener.open = false;
			targetActive = false;
			break;
		}
		default:
			break;
		}
	}

	// Step the camera cursor towards the destination and finish when it is reached.
	private void advanceMove() {
		// Runs once per play frame while targetActive is set, moving the cursor straight towards
		// the target.
		int deltaX = targetX - currentX;
		int deltaY = targetY - currentY;
		// Integer distance; for example a delta of (30, 40) gives 50.
		int distance = (int) TextUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
		// During a transition the distance is forced to 0, so the move completes on this frame.
		if (blackout) {
			distance = 0;
		}
		// Within 10 px the cursor snaps to the target, which keeps the last step from
		// overshooting.
		if (distance <= 10) {
			world.setCursor(targetX, targetY);
			if (listener != null) {
				listener.open = false;
			}
			targetActive = false;
			// Arrival is reported by looking the unit up again by targetId; modes 0 and 6 mark
			// nothing.
			switch (moveMode) {
			case 1:
				player.arrived = true;
				break;
			case 2: {
				Unit buildingState = findUnit(buildings, targetId, 1);
				buildingState.arrived = true;
				break;
			}
			case 3:
			case 4: {
				// An enemy that died on the way is no longer found and marks nothing.
				Unit enemyState = findUnit(enemies, targetId, 2);
				if (enemyState != null) {
					enemyState.arrived = true;
				}
				break;
			}
			default:
				break;
			}
			// If more moves are queued the world only marks this one done; after the last move it
			// commits.
			if (WorldMap.pendingMoves.size() > 0) {
				world.nextMove();
				return;
			}
			world.endMoves();
			return;
		}
		// Scales the delta to a step of about 10 px with integer truncation: (30, 40) at distance
		// 50 gives (6, 8), and (5, 50) at distance 50 gives (1, 10).
		int stepX = deltaX * 10 / distance;
		int stepY = deltaY * 10 / distance;
		currentX += stepX;
		currentY += stepY;
		world.setCursor(currentX, currentY);
	}

	// Show a wrapped popup and configure its timer, fade or choice state.
	public final void showDialog(String text, int mode, int owner, Window window) {
		textLines = null;
		// processHighlights also rebuilds textHighlights, and the ranges refer to positions in the
		// returned text.
		String processedText = processHighlights(text);
		// Modes 4 and 7 read answers from the text: the part before the first "&" is the question
		// and each later part is an answer.
		if ((mode == 4) || (mode == 7)) {
			String[] parts = TextUtil.split(processedText, "&");
			if (parts.length > 1) {
				choiceLabels = new String[parts.length - 1];
				for (int i = 1; i < parts.length; i++) {
					choiceLabels[i - 1] = parts[i];
				}
				textLines = TextUtil.wrap(GameData.font, parts[0], GameData.popupWidth);
			} else {
				choiceLabels = new String[2];
				choiceLabels[0] = "Co\u0301";
				choiceLabels[1] = "Kh\u00f4ng";
				textLines = TextUtil.wrap(GameData.font, processedText, GameData.popupWidth);
			}
		} else {
			textLines = TextUtil.wrap(GameData.font, processedText, GameData.popupWidth);
		}
		// A single line keeps its own width only when it is one character long; any longer line is
		// widened to GameData.popupWidth.
		if (textLines.length == 1) {
			textWidth = textLines[0].length() * GameData.charWidth;
			if (textWidth > GameData.charWidth) {
				textWidth = GameData.popupWidth;
			}
			textHeight = textLines.length * GameData.fontHeight;
		} else {
			textWidth = GameData.popupWidth;
			// Lines are separated by a 2 px gap; for example 3 lines with a 12 px font give 36 + 4
			// = 40.
			textHeight = textLines.length * GameData.fontHeight + 2 * (textLines.length - 1);
		}
		// Centres the box; with popupWidth 280 and height 40, textX is 20 and textY is 100.
		textX = 320 - textWidth >> 1;
		textY = 240 - textHeight >> 1;
		textMode = mode;
		textOwner = owner;
		if (window != null) {
			listener = window;
		}
		// Pending input is cleared before the popup starts reading keys.
		InputState.clear();
		switch (mode) {
		// Modes 1, 3 and 6 start a 3000 ms timer, but updateDialog lets only modes 1 and 3 expire;
		// mode 6 waits for a key.
		case 1:
		case 3:
		case 6:
			timerStart = System.currentTimeMillis();
			timerDuration = 3000;
			return;
		// One extra text row is reserved for the pointer in modes 2 and 8, or for the answer row
		// in mode 4.
		case 2:
		case 4:
		case 8:
			textHeight += GameData.fontHeight;
			return;
		// Mode 5 starts fully dark and fades in.
		case 5:
			fadeAlpha = 0;
			fadingIn = true;
			return;
		// Mode 7 reserves one row per answer and starts the cursor on the first.
		case 7:
			textHeight += GameData.fontHeight * choiceLabels.length;
			choiceIndex = 0;
			break;
		default:
			break;
		}
	}

	// Draw text character by character, coloring the characters inside highlight ranges.
	private void drawHighlightedText(Graphics g, String text, int x, int y, int offset) {
		int activeAlpha = 0;
		int activeTextColor = 0;
		for (int charIndex = 0; charIndex < text.length(); charIndex++) {
			int matched = 0;
			// Characters are placed at a fixed stride of charWidth, not by their real glyph
			// widths.
			int charX = x + GameData.charWidth * charIndex;
			// offset + charIndex is the character's position in the processed text; the first
			// range containing it sets the colour, and uncovered characters are white.
			for (int i = 0; i < textHighlights.length; i++) {
				if ((textHighlights[i][0] <= offset + charIndex)
						&& (offset + charIndex < textHighlights[i][1])) {
					g.setColor(textHighlights[i][2]);
					matched = 1;
					break;
				}
			}
			if (matched == 0) {
				g.setColor(16777215);
			}
			g.drawChar(text.charAt(charIndex), charX, y, 0);
		}
	}

	// Draw either a boxed popup or a fading full-screen message.
	private void drawDialog(Graphics g) {
		int mode = textMode;
		if ((mode > 0) && (mode != 5)) {
			// The background box extends 10 px beyond the text area on every side.
			InputState.drawBox(g, textX - 10, textY - 10, textWidth + 20, textHeight + 20);
			int lineCount = textLines.length;
			int textOffset = 0;
			int lineOffset = 0;
			for (int i = 0; i < lineCount; i++) {
				if (i > 0) {
					// From the second line on, each line is pushed down 2 px per line, matching
					// the height computed in showDialog.
					textOffset = i << 1;
				}
				lineOffset = i * GameData.fontHeight + textOffset;
				if (textHighlights != null) {
					// Estimates where line i starts in the processed text as i times the length of
					// the previous line; for example the third line after a second line of 8
					// characters starts at 16.
					int prev = (i > 0) ? (i - 1) : i;
					int offset = i * textLines[prev].length();
					drawHighlightedText(g, textLines[i], textX, textY + lineOffset, offset);
				} else {
					g.setColor(16777215);
					g.drawString(textLines[i], textX, textY + lineOffset, 0);
				}
			}
			switch (mode) {
			case 2:
			case 8:
				// The pointer sits below the last text line in the row that showDialog reserved.
				Assets.pointerAnim.draw(g, 160, textY + lineOffset + 2 + GameData.fontHeight * 2);
				break;
			case 4: {
				int answerCount = choiceLabels.length;
				if (answerCount >= 2) {
					int answerY = textY + lineOffset + 2 + GameData.fontHeight;
					// Only the first two answers are drawn: one a character in from the left, the
					// other right-aligned with a one-character margin.
					TextUtil.drawText(g, choiceLabels[0], textX + GameData.charWidth, answerY, 0, 16777215);
					TextUtil.drawText(g, choiceLabels[1], textX + textWidth - GameData.charWidth * (choiceLabels[1].length() + 1),
							answerY, 0, 16777215);
				}
				break;
			}
			case 7: {
				int choiceCount = choiceLabels.length;
				// Answers are listed one per row under the text, indented by two character widths
				// to leave room for the indicator.
				for (int i = 0; i < choiceCount; i++) {
					TextUtil.drawText(g, choiceLabels[i], textX + GameData.charWidth * 2,
							textY + lineOffset + 2 + GameData.fontHeight * (i + 1), 0, 16777215);
				}
				// The indicator sits on the row of the answer that choiceIndex picks.
				Assets.indicatorAnim.draw(g, textX + GameData.charWidth,
						textY + lineOffset + 2 + GameData.fontHeight * (choiceIndex + 1));
				break;
			}
			case 3:
			case 6:
				break;
			}
		} else {
			// Mode 5 has no box: the lines are drawn in the current fade grey at the same centred
			// position.
			g.setClip(0, 0, 320, 240);
			int lineCount = textLines.length;
			int textOffset = 0;
			int lineY = 0;
			for (int i = 0; i < lineCount; i++) {
				if (i > 0) {
					textOffset = i << 1;
				}
				lineY = i * GameData.fontHeight + textOffset;
				g.setColor(fadeAlpha, fadeAlpha, fadeAlpha);
				g.drawString(textLines[i], textX, textY + lineY, 0);
			}
			// The prompt appears only after the fade-in has finished and the popup is waiting for
			// a key.
			if (waitingKey) {
				String prompt = "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 b\u1ecf qua";
				int promptX = 320 - prompt.length() * GameData.charWidth >> 1;
				int promptY = 240 - GameData.fontHeight - 10;
				g.setColor(16711680);
				g.drawString(prompt, promptX, promptY, 0);
			}
		}
	}

	// Handle timeouts, key presses and choices of the current popup.
	private void updateDialog() {
		switch (textMode) {
		case 1:
		case 3:
			// Timed modes expire only when a listener exists. An owner value of 1 also closes that
			// listener.
			if ((timerDuration > 0) && (timerStart > 0L) && (listener != null)) {
				long elapsed = System.currentTimeMillis() - timerStart;
				if (elapsed >= timerDuration) {
					if (textOwner == 1) {
						listener.open = false;
					}
					timerStart = 0L;
					timerDuration = 0;
					textMode = 0;
					textLines = null;
					return;
				}
			}
			break;
		case 2:
			// Key codes 64 or 32768 dismiss the popup. Otherwise the pointer animation keeps
			// stepping.
			if ((InputState.isDown(64)) || (InputState.isDown(32768))) {
				textMode = 0;
				textLines = null;
				InputState.clear();
				if (textOwner == 1) {
					listener.open = false;
				}
				if (returnToMenu == 1) {
					GameState.setState(3);
				}
			} else {
				Assets.pointerAnim.setFrame(-1);
			}
			break;
		case 4:
			// With owner 1, codes 262144 and 524288 store 1 or 2 in flags[13] and close the
			// listener, so the caller reads the answer from there.
			if (textOwner == 1) {
				if (InputState.isDown(262144)) {
					flags[13] = 1;
					listener.open = false;
					textMode = 0;
					textLines = null;
					return;
				}
				if (InputState.isDown(524288)) {
					flags[13] = 2;
					listener.open = false;
					textMode = 0;
					textLines = null;
					return;
				}
			} else {
				// Other owners act here on the pending dialogMode: code 30 (and 4 in some modes)
				// runs the action and 31 only closes.
				int k = InputState.pollKey();
				switch (dialogMode) {
				// Costs 666 spirit, sets player.expMode to 2, and records the change in save flag 2
				// and a saved value. Either outcome opens a follow-up popup that replaces this
				// one.
				case 1:
					switch (k) {
					case 4:
					case 30:
						if (player.spirit >= 666) {
							player.spirit -= 666;
							player.expMode = 2;
							GameState.saveData.flags[2] = 1;
							TextUtil.saveValue(GameState.saveData.flags, "cheat", 1);
							dialogMode = 0;
							showDialog("Th\u00e0nh c\u00f4ng mua, xin vui l\u00f2ng l\u01b0u", 2, 2, listener);
						} else {
							dialogMode = 0;
							showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
						}
						break;
					case 31:
						dialogMode = 0;
						textMode = 0;
						textLines = null;
						break;
					}
					break;
				// Spends 100 spirit, picks a selection from the hero's poses and sets screenId 22, then
				// falls through to close the popup.
				case 2:
					switch (k) {
					case 4:
					case 30:
						player.spirit -= 100;
						player.selection = Assets.findPose(player.hero.poses, null, 1, 22, -1, false);
						player.screenId = 22;
					case 31:
						textMode = 0;
						textLines = null;
						break;
					}
					break;
				// Stores the current world in save slot GameState.slot, whose arrays are indexed
				// from 0 so slot 1 uses index 0, stamps the time and saves, then falls through to
				// close.
				case 3:
					switch (k) {
					case 30:
						player.saveSlot(GameState.slot);
						world.saveSlot(GameState.slot);
						Assets.slotWorlds[(GameState.slot - 1)] = world.id;
						Assets.slotIcons[(GameState.slot - 1)] = world.description;
						Assets.lastUsedTimes[(GameState.slot - 1)] = System.currentTimeMillis();
						Assets.slotTimes[(GameState.slot - 1)] = TextUtil.formatTime(Assets.lastUsedTimes[(GameState.slot - 1)]);
						Assets.saveSlots();
					case 31:
						textMode = 0;
						textLines = null;
						break;
					}
					break;
				// Buys one unit of the selected Item with shopMode as the category, then shows the
				// success popup.
				case 4:
					switch (k) {
					case 30:
						player.gold -= ((Item) selectedEntry).price;
						player.buy(shopMode, ((Item) selectedEntry).id, 1);
						textMode = 0;
						textLines = null;
						showDialog("Th\u00e0nh c\u00f4ng mua, xin vui l\u00f2ng l\u01b0u", 2, 2, null);
						break;
					case 31:
						textMode = 0;
						textLines = null;
						break;
					}
					break;
				// menuCursor[1] picks the abilities on foot (0) or mounted (1), and the cursor at the
				// current depth picks the slot.
				case 5:
					switch (k) {
					case 30: {
						Ability unitAbility = null;
						switch (menuCursor[1]) {
						case 0:
							unitAbility = player.hero.abilities[menuCursor[menuDepth]];
							break;
						case 1:
							unitAbility = player.hero.mountedAbilities[menuCursor[menuDepth]];
							break;
						}
						// An empty slot is learned for thresholds[0] spirit; an existing ability
						// passes Perks.canUpgrade and pays thresholds at its current level. Spirit
						// is checked again here before paying.
						if (unitAbility == null) {
							if (player.spirit >= GameData.thresholds[0]) {
								player.spirit -= GameData.thresholds[0];
								player.hero.levelUpAbility(menuCursor[menuDepth], menuCursor[1]);
							}
						} else if (Perks.canUpgrade(unitAbility.id)) {
							byte abilityLevel = unitAbility.level;
							if (player.spirit >= GameData.thresholds[abilityLevel]) {
								player.spirit -= GameData.thresholds[abilityLevel];
								player.hero.levelUpAbility(menuCursor[menuDepth], menuCursor[1]);
							}
						}
						textMode = 0;
						textLines = null;
						break;
					}
					case 31:
						textMode = 0;
						textLines = null;
						break;
					}
					break;
				// dialogMode 10 or 11 repairs hero slot 0 or 1, and the code falls through to
				// close and reset dialogMode.
				case 10:
				case 11:
					switch (k) {
					case 30: {
						int slotIndex = dialogMode - 10;
						Item item = player.hero.slots[slotIndex];
						// Repair costs one spirit per missing durability point; 40 out of 100
						// costs 60.
						int repairCost = (item.maxDurability - item.durability) * 1;
						item.durability = item.maxDurability;
						player.spirit -= repairCost;
						if (slotIndex == 0) {
							player.applyItem(slotIndex, item);
						}
						player.hero.refresh(false);
					}
					case 31:
						textMode = 0;
						textLines = null;
						dialogMode = 0;
						break;
					}
					break;
				// Repairs the armour at the same one-per-point cost, then falls through to close.
				case 12:
					switch (k) {
					case 30: {
						Equipment equip = player.hero.armor;
						int repairCost = (equip.maxDurability - equip.durability) * 1;
						equip.durability = equip.maxDurability;
						player.spirit -= repairCost;
						player.hero.refresh(false);
					}
					case 31:
						textMode = 0;
						textLines = null;
						dialogMode = 0;
						break;
					}
					break;
				}
			}
			break;
		case 5:
			// Fading in takes 125 frames, going from 0 to 250 in steps of 2.
			if (fadingIn) {
				if (fadeAlpha < 250) {
					fadeAlpha += 2;
				} else {
					waitingKey = true;
					fadingIn = false;
				}
			}
			// While waiting, the text fades out as long as no key is held; a held key, or reaching
			// 0, closes the popup at once.
			if (waitingKey) {
				if ((!InputState.anyDown()) && (fadeAlpha > 0)) {
					fadeAlpha -= 2;
				} else {
					textMode = 0;
					textLines = null;
					if (textOwner == 1) {
						listener.open = false;
					}
					waitingKey = false;
					fadeAlpha = 0;
				}
			}
			break;
		case 6:
			// Mode 6 closes only on a key, even though showDialog also started a timer for it.
			if ((InputState.isDown(64)) || (InputState.isDown(32768))) {
				textMode = 0;
				textLines = null;
				InputState.clear();
				if (textOwner == 1) {
					listener.open = false;
				}
				if (returnToMenu == 1) {
					GameState.setState(3);
				}
			}
			break;
		case 7:
			// Mode 7 reads keys only when the popup is owned; otherwise it stays until replaced.
			if (textOwner == 1) {
				int optionCount = choiceLabels.length;
				// Codes 2048 or 8 move the cursor back and codes 4096 or 512 move it forward, each
				// wrapping around the answer list.
				if ((InputState.isDown(2048)) || (InputState.isDown(8))) {
					choiceIndex -= 1;
					if (choiceIndex < 0) {
						choiceIndex = (optionCount - 1);
					}
				} else if ((InputState.isDown(4096)) || (InputState.isDown(512))) {
					choiceIndex += 1;
					if (choiceIndex >= optionCount) {
						choiceIndex = 0;
					}
				} else if ((InputState.isDown(64)) || (InputState.isDown(32768))) {
					// The answer is stored 1-based, so the first answer gives 1.
					flags[13] = (choiceIndex + 1);
					listener.open = false;
					textMode = 0;
					textLines = null;
				}
				Assets.indicatorAnim.setFrame(-1);
			}
			break;
		case 8:
			// Mode 8 closes the listener of GameState.screen, not this one, whatever the owner
			// value.
			if ((InputState.isDown(64)) || (InputState.isDown(32768))) {
				textMode = 0;
				textLines = null;
				if (GameState.screen.listener != null) {
					GameState.screen.listener.open = false;
				}
			} else {
				Assets.pointerAnim.setFrame(-1);
			}
			break;
		}
	}

	// Strip delimiter markup from the text and record highlight ranges for it and for known names.
	private String processHighlights(String text) {
		// Delimiter markup is removed from the returned text, and a colour range is recorded for
		// each piece it enclosed.
		String result = text;
		textHighlights = null;
		Vector highlightList = new Vector();
		StringBuffer builder = new StringBuffer();
		// Each delimiter pair gets the colour at its own index in statusColors.
		for (int delimIndex = 0; delimIndex < GameData.delimiters.length; delimIndex++) {
			// Each pair reads the text the pairs before it left.
			String[] parts = TextUtil.split(result, GameData.delimiters[delimIndex][0]);
			if (parts.length > 1) {
				builder.setLength(0);
				builder.append(parts[0]);
				for (int i = 1; i < parts.length; i++) {
					int closeIdx = parts[i].indexOf(GameData.delimiters[delimIndex][1], 0);
					// A missing closer, or an empty highlight, appends the rest as plain text and
					// stops this delimiter.
					if (closeIdx <= 0) {
						builder.append(parts[i]);
						break;
					}
					int[] matchInfo = new int[3];
					// For one pair "[" and "]", "a[bc]d" gives the range [1, 3) and the result
					// "abcd"; the closer is dropped by skipping one character after closeIdx.
					matchInfo[0] = builder.toString().length();
					matchInfo[1] = (matchInfo[0] + closeIdx);
					matchInfo[2] = GameData.statusColors[delimIndex];
					highlightList.addElement(matchInfo);
					builder.append(parts[i].substring(0, closeIdx));
					builder.append(parts[i].substring(closeIdx + 1));
				}
				result = builder.toString();
			}
		}
		// Every occurrence of every hero name also gets the last status colour.
		for (int nameIndex = 0; nameIndex < GameData.heroNames.length; nameIndex++) {
			int searchStart = 0;
			for (;;) {
				int foundIdx = result.indexOf(GameData.heroNames[nameIndex], searchStart);
				if (foundIdx < 0) {
					break;
				}
				int[] matchInfo = new int[3];
				matchInfo[0] = foundIdx;
				matchInfo[1] = (matchInfo[0] + GameData.heroNames[nameIndex].length());
				matchInfo[2] = GameData.statusColors[(GameData.statusColors.length - 1)];
				highlightList.addElement(matchInfo);
				// Searching resumes after the match, so overlapping occurrences are not counted.
				searchStart = matchInfo[1];
			}
		}
		// textHighlights stays null when nothing matched, and the drawing code then uses its plain
		// white path.
		if (highlightList.size() > 0) {
			textHighlights = new int[highlightList.size()][3];
			for (int i = 0; i < textHighlights.length; i++) {
				textHighlights[i] = ((int[]) highlightList.elementAt(i));
			}
		}
		return result;
	}

	// Start a conversation line of the form "speaker：text" with an optional portrait.
	public final void showNamedDialog(int side, int animId, int frame, String text, Window window) {
		// The speaker is separated from the text by a full-width colon; text without one is
		// ignored and no conversation opens.
		String[] parts = TextUtil.split(text, "\uff1a");
		if (parts.length >= 2) {
			dialogSpeaker = parts[0];
			String message = processHighlights(parts[1]);
			listener = window;
			portraitSide = side;
			// With animId 0 or less the portrait field is left as it is, so a portrait from an
			// earlier line can still show.
			if (animId > 0) {
				dialogPortrait = Assets.loadAnimation(animId, true);
				dialogPortrait.setFrame(frame);
				dialogPortrait.alignment = side;
			}
			// Wrapping also resets the typewriter state and the two-row page at scrollOffset 0.
			dialogLines = TextUtil.wrap(GameData.font, message, 288);
			lineIndex = 0;
			charIndex = 0;
			tickCount = 0;
			scrollOffset = 0;
			lineDone = false;
			dialogOpen = true;
		}
	}

	// Draw the portrait, speaker name and typewriter conversation box.
	private final void drawConversation(Graphics g) {
		if (!dialogOpen) {
			return;
		}
		// The box runs from y 169 to the bottom of the 240 px screen, and the name tag sits just
		// above it.
		int boxY = 169;
		InputState.drawBox(g, 1, boxY, 318, 70);
		int tagX = 0;
		int tagY = boxY - GameData.fontHeight - 2;
		// The tag is sized from the speaker's character count plus 12 px of padding, 6 on each
		// side.
		int tagW = GameData.charWidth * dialogSpeaker.length() + 12;
		int tagH = GameData.fontHeight + 4;
		// The tag goes to the side opposite the portrait; without a portrait it stays at x 0.
		if (dialogPortrait != null) {
			int portraitX = 0;
			int portraitY = boxY - dialogPortrait.height;
			switch (portraitSide) {
			case 0:
				portraitX = 0;
				tagX = 320 - tagW - 1 - 2;
				break;
			case 1:
				portraitX = 320 - dialogPortrait.width;
				tagX = 3;
				break;
			}
			g.setClip(portraitX, portraitY, dialogPortrait.width, dialogPortrait.height);
			dialogPortrait.draw(g, portraitX, portraitY);
			g.setClip(0, 0, 320, 240);
		}
		InputState.drawBox(g, tagX, tagY, tagW, tagH);
		TextUtil.drawText(g, dialogSpeaker, tagX + 6, tagY + 3, 20, 16777215);
		if (dialogLines != null) {
			// Two rows are shown from scrollOffset. Earlier rows are drawn in full, the current
			// row is clipped to charIndex characters to give the typewriter effect, and later rows
			// stop the loop.
			for (int row = scrollOffset; row < scrollOffset + 2; row++) {
				int drawWidth;
				if (row < lineIndex) {
					drawWidth = 318;
				} else if (row == lineIndex) {
					drawWidth = charIndex * GameData.charWidth;
				} else {
					break;
				}
				// Rows start at y 177 and are fontHeight + 5 px apart.
				int rowY = 177 + (GameData.fontHeight + 5) * (row - scrollOffset);
				g.setClip(11, rowY, drawWidth, GameData.fontHeight);
				if (textHighlights != null) {
					int lineX = 0;
					// Sums the lengths of the earlier lines so highlight ranges line up with this
					// row's characters.
					for (int prev = 0; prev < row; prev++) {
						lineX += dialogLines[prev].length();
					}
					drawHighlightedText(g, dialogLines[row], 11, rowY, lineX);
				} else {
					TextUtil.drawText(g, dialogLines[row], 11, rowY, 20, 16777215);
				}
			}
		}
		// When the page is finished, the pointer is stepped and drawn in the bottom-right corner.
		if (lineDone) {
			Assets.pointerAnim.setFrame(-1);
			Assets.pointerAnim.draw(g, 306, 232);
		}
	}

	// Reveal, skip or page the conversation text and close it after the last page.
	private final void updateConversation() {
		if (!dialogOpen) {
			return;
		}
		// Runs once per play frame while a conversation is open; key 4 is the only key it reacts
		// to.
		tickCount += 1;
		int key = InputState.readKey(false);
		// While the current row is incomplete, a character is revealed every third frame. Key 4
		// jumps to the last row of the page one character short of its end, so the next frame
		// completes it.
		if (charIndex < dialogLines[lineIndex].length()) {
			if (tickCount % 3 == 0) {
				charIndex += 1;
			}
			switch (key) {
			case 4:
				lineIndex = scrollOffset + 2 - 1;
				if (lineIndex > dialogLines.length - 1) {
					lineIndex = (dialogLines.length - 1);
				}
				charIndex = (dialogLines[lineIndex].length() - 1);
				break;
			}
		} else if (lineIndex < dialogLines.length - 1) {
			// When the first row of a page finishes, the next row starts; when the second
			// finishes, the page waits.
			if (lineIndex - scrollOffset < 1) {
				lineIndex += 1;
				charIndex = 0;
				switch (key) {
				case 4:
					lineIndex = scrollOffset + 2 - 1;
					if (lineIndex > dialogLines.length - 1) {
						lineIndex = (dialogLines.length - 1);
					}
					charIndex = (dialogLines[lineIndex].length() - 1);
					break;
				}
			} else {
				// Key 4 then advances the page by two rows and starts revealing its first row.
				lineDone = true;
				switch (key) {
				case 4:
					lineIndex += 1;
					charIndex = 0;
					scrollOffset += 2;
					lineDone = false;
					break;
				}
			}
		} else {
			// On the last row, key 4 closes the conversation and its listener and resets every
			// typewriter field.
			lineDone = true;
			switch (key) {
			case 4:
				this.listener.open = false;
				dialogSpeaker = null;
				dialogPortrait = null;
				dialogLines = null;
				lineIndex = 0;
				charIndex = 0;
				tickCount = 0;
				scrollOffset = 0;
				lineDone = false;
				dialogOpen = false;
				break;
			}
		}
	}

	// Enable or disable the battle HUD buttons and place the swap buttons by the hero's stance.
	public static void setPanelsVisible(boolean visible) {
		// Buttons 2, 30 and 31 share the enabled state.
		Button closeButton = Assets.findButton(2);
		if (closeButton != null) {
			closeButton.enabled = visible;
		}
		Button leftButton = Assets.findButton(30);
		if (leftButton != null) {
			leftButton.enabled = visible;
			// The button on the side the hero faces is moved by (+4, -4) from its base and the
			// other stays at its base, matching the end of a swap.
			if (player.hero.mounted) {
				leftButton.x = (leftButton.baseX + 4);
				leftButton.y = (leftButton.baseY - 4);
			} else {
				leftButton.x = leftButton.baseX;
				leftButton.y = leftButton.baseY;
			}
		}
		Button rightButton = Assets.findButton(31);
		if (rightButton != null) {
			rightButton.enabled = visible;
			if (!player.hero.mounted) {
				rightButton.x = (rightButton.baseX + 4);
				rightButton.y = (rightButton.baseY - 4);
			} else {
				rightButton.x = (rightButton.baseX);
				rightButton.y = (rightButton.baseY);
			}
		}
	}

	// Update the HUD buttons and animate the swap of the two battle buttons.
	private void updateHudButtons() {
		// Buttons 1 and 3 are always updated; the battle buttons are handled only in battle.
		Button base = Assets.findButton(1);
		if (base != null) {
			base.update();
		}
		Button extra = Assets.findButton(3);
		if (extra != null) {
			extra.update();
		}
		if (Assets.inBattle) {
			Button closeButton = Assets.findButton(2);
			if (closeButton != null) {
				closeButton.update();
			}
			// swapOrder is 0 when the hero is mounted and 1 otherwise. During a swap the opposite
			// value is used for counter values 1 to 12, the normal value for 13 to 20, and the
			// swap ends past 20.
			if (player.hero.mounted) {
				swapOrder = 0;
				if (swapping) {
					// The counter starts at 1 in startSwap, so the first branch runs from the
					// first frame.
					if ((swapFrames > 0) && (swapFrames <= 12)) {
						swapOrder = 1;
						swapFrames += 1;
					} else if (swapFrames > 20) {
						swapping = false;
						swapFrames = 0;
					} else {
						swapOrder = 0;
						swapFrames += 1;
					}
				}
			} else {
				swapOrder = 1;
				if (swapping) {
					if ((swapFrames > 0) && (swapFrames <= 12)) {
						swapOrder = 0;
						swapFrames += 1;
					} else if (swapFrames > 20) {
						swapping = false;
						swapFrames = 0;
					} else {
						swapOrder = 1;
						swapFrames += 1;
					}
				}
			}
			// While swapping, each frame nudges the first-handled button by (-1, +1) and the second by
			// (+1, -1).
			switch (swapOrder) {
			case 0: {
				Button leftButton = Assets.findButton(30);
				if (leftButton != null) {
					if (swapping) {
						leftButton.x -= 1;
						leftButton.y += 1;
					}
					leftButton.update();
				}
				Button rightButton = Assets.findButton(31);
				if (rightButton != null) {
					if (swapping) {
						rightButton.x += 1;
						rightButton.y -= 1;
					}
					rightButton.update();
				}
				break;
			}
			case 1: {
				Button rightButton = Assets.findButton(31);
				if (rightButton != null) {
					if (swapping) {
						rightButton.x -= 1;
						rightButton.y += 1;
					}
					rightButton.update();
				}
				Button leftButton = Assets.findButton(30);
				if (leftButton != null) {
					if (swapping) {
						leftButton.x += 1;
						leftButton.y -= 1;
					}
					leftButton.update();
				}
				break;
			}
			}
		}
	}

	// Start a transition of the given type and action; value is the letterbox bar height where used.
	public final void startTransition(Window window, int type, int action, int value) {
		// Every transition starts unfinished and takes the keys from play; pollTransition marks it
		// done again when it finishes.
		InputState.transitionDone = false;
		InputState.playHasKeys = false;
		switch (type) {
		case 0:
			switch (action) {
			case 0:
				// Type 0 action 0 runs the player's effects and turn end before starting the
				// transition.
				player.tickEffects();
				player.finishTurn();
				Touch.start(type, action, 0, 0);
				break;
			case 1:
				// Action 1 of type 0 starts nothing; it is done at once and ends the blackout.
				InputState.transitionDone = true;
				blackout = false;
				break;
			}
			break;
		case 1:
			InputState.clear();
			switch (action) {
			case 0: {
				// Letterbox bars: 120 is half of the 240 px height, so two 120 px bars, which
				// drawScene draws at the top and bottom, cover the screen.
				int barEnd = value > 0 ? value : 120;
				Touch.start(type, action, InputState.barHeight, barEnd);
				InputState.barHeight = value > 0 ? value : 0;
				break;
			}
			case 1: {
				// Closing moves the bars from their current height, or 120 when none are set, down
				// to value or 0.
				int barStart = InputState.barHeight > 0 ? InputState.barHeight : 120;
				int barEnd = value > 0 ? value : 0;
				Touch.start(type, action, barStart, barEnd);
				InputState.barHeight = barEnd;
				statusText = null;
				blackout = false;
				break;
			}
			}
			// While bars are showing, the battle panels are kept enabled.
			if (InputState.barHeight > 0) {
				setPanelsVisible(true);
			}
			break;
		default:
			// Other types clear the bars and start with zero parameters.
			InputState.barHeight = 0;
			InputState.clear();
			switch (action) {
			case 0:
				Touch.start(type, action, 0, 0);
				break;
			case 1:
				Touch.start(type, action, 0, 0);
				statusText = null;
				blackout = false;
				break;
			}
			break;
		}
		// A null window keeps the current listener.
		if (window != null) {
			listener = window;
		}
	}

	// Advance the running transition and apply its result once it has finished.
	private final void pollTransition() {
		// Does nothing until Touch reports finished. It then marks the transition done and either
		// closes the listener or, without one, gives the keys back to play.
		Touch.poll();
		if (!Touch.finished) {
			return;
		}
		InputState.transitionDone = true;
		if (listener != null) {
			listener.open = false;
		} else {
			InputState.playHasKeys = true;
		}
		// With the sound on and a music player in a state other than STARTED, playMusic and then stop
		// are called.
		if ((InputState.sound > 0) && (InputState.music != null) && (InputState.music.player.getState() != javax.microedition.media.Player.STARTED)) {
			InputState.playMusic("fight.mid");
			InputState.music.stop();
		}
		// A destination chosen during the transition is applied now, after a fade or the bars.
		if (pendingDestination > 0) {
			travelTo(pendingDestination);
			pendingDestination = 0;
		}
		switch (Touch.type) {
		case 0:
			switch (Touch.action) {
			// After action 1 the screen stays black only when no bars remain.
			case 1:
				if (InputState.barHeight == 0) {
					blackout = true;
				}
				break;
			default:
				blackout = true;
				break;
			}
			break;
		case 1:
			switch (Touch.action) {
			case 1:
				// Panels are enabled outside battle or while bars remain, and disabled in battle
				// without bars.
				if (InputState.barHeight == 0) {
					if (Assets.inBattle) {
						setPanelsVisible(false);
					} else {
						setPanelsVisible(true);
					}
				} else {
					setPanelsVisible(true);
				}
				break;
			default:
				if (Assets.inBattle) {
					setPanelsVisible(false);
				} else {
					setPanelsVisible(true);
				}
				break;
			}
			break;
		}
	}

	// Draw the running transition.
	private static void drawTransition(Graphics g) {
		Touch.draw(g);
	}

	// Remember the chosen destination and switch to the loading state.
	private void travelTo(int worldId) {
		// The chosen id and its name are stored, and drawStatusLine shows the name on the loading
		// state.
		InputState.clear();
		InputState.barHeight = 0;
		previousWorld = world.id;
		destinationId = worldId;
		// previousState 3 records where the loading state should return.
		statusText = Assets.getWorldName((short) worldId);
		GameState.previousState = 3;
		GameState.setState(22);
	}

	// Start a timer in seconds that closes the owning window when it expires.
	public final void setTimer(int seconds, Window owner) {
		// Seconds are compared by update() with whole seconds elapsed; 5 closes the owner after
		// 5000 ms. The check runs only while no popup is shown.
		timerStart = System.currentTimeMillis();
		timerDuration = seconds;
		listener = owner;
	}

	// Insert one sprite, or every sprite of a list, into activeSprites ordered by depth.
	private static void insertSorted(Vector vector, Sprite sprite) {
		// A single sprite goes in front of the first entry with equal or greater depth, so depths
		// [10, 20, 30] take a new 20 at index 1, before the existing 20; otherwise it is appended.
		boolean inserted = false;
		if (sprite != null) {
			int count = activeSprites.size();
			for (int i = 0; i < count; i++) {
				Sprite item = (Sprite) activeSprites.elementAt(i);
				// Ties go ahead of existing sprites, so the newest of equal depth is updated and
				// drawn first.
				if ((item.depth >= sprite.depth)) {
					activeSprites.insertElementAt(sprite, i);
					inserted = true;
					break;
				}
			}
			if (inserted == false) {
				activeSprites.addElement(sprite);
			}
		} else {
			int count = vector.size();
			for (int i = 0; i < count; i++) {
				Sprite sprite2 = (Sprite) vector.elementAt(i);
				inserted = false;
				int count2 = activeSprites.size();
				for (int j = 0; j < count2; j++) {
					Sprite sprite3 = (Sprite) activeSprites.elementAt(j);
					// In list mode, Heroes with a non-zero layer are skipped when looking for the
					// insertion point, because drawLayer draws them by layer instead.
					if (((sprite3 instanceof Hero)) && (((Hero) sprite3).layer != 0)) {
						continue;
					}
					if ((sprite3.depth >= sprite2.depth)) {
						activeSprites.insertElementAt(sprite2, j);
						inserted = true;
						break;
					}
				}
				if (!inserted) {
					activeSprites.addElement(sprite2);
				}
			}
		}
	}

	// Insert a sprite into the sorted list and set whether the list needs re-sorting.
	public final void queueSprite(boolean refresh, Sprite sprite) {
		// The refresh flag is overwritten even when false, which cancels any pending re-sort.
		if (sprite != null) {
			insertSorted(null, sprite);
		}
		needsRefresh = refresh;
	}

	// Build the sorted sprite list on the first pass, re-sort it afterwards.
	private void refreshSprites() {
		// Runs every play frame but only does work when a refresh was requested.
		if (needsRefresh) {
			if (firstLoad) {
				// The first pass copies the base sprites, merges buildings, enemies, ornaments and
				// units by depth, and adds the player last.
				int size = pendingSprites.size();
				activeSprites.removeAllElements();
				for (int i = 0; i < size; i++) {
					activeSprites.addElement(pendingSprites.elementAt(i));
				}
				if (buildings.size() > 0) {
					insertSorted(buildings, null);
				}
				if (enemies.size() > 0) {
					insertSorted(enemies, null);
				}
				if (ornaments.size() > 0) {
					insertSorted(ornaments, null);
				}
				if (units.size() > 0) {
					insertSorted(units, null);
				}
				insertSorted(null, player);
				firstLoad = false;
			} else {
				// Later passes only re-sort the existing list, so sprites added to the other lists
				// after this must also be added to activeSprites directly.
				Render.sortSprites(activeSprites);
			}
			needsRefresh = false;
		}
	}

	// Return to play from the pause state.
	private static void handlePauseInput() {
		// Only code 524288 leaves the pause, returning to state 20.
		if (InputState.isDown(524288)) {
			GameState.setState(20);
		}
	}

	// Draw the pause overlay.
	private static void drawPaused(Graphics g) {
		String prompt = "Tr\u00f2 ch\u01a1i b\u1ecb t\u1ea1m d\u1eebng";
		// The title is centred using the fixed character width; the second label is anchored four
		// characters from the right edge.
		int x = 320 - prompt.length() * GameData.charWidth >> 1;
		int y = 240 - GameData.fontHeight >> 1;
		g.setColor(16777215);
		g.drawString(prompt, x, y, 20);
		g.drawString("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", 320 - 4 * GameData.charWidth,
				240 - GameData.fontHeight, 0);
	}

	// Move the cursor of the current depth with wrap-around and reset the sub-panels at depth 0.
	private void adjustCursor(int direction, int maxRows) {
		// Direction 2 moves back and 3 forward, both wrapping; with 5 rows, 2 from row 0 gives row
		// 4. A maxRows of 0 or less does nothing.
		if (maxRows > 0) {
			boolean moved = false;
			switch (direction) {
			case 2:
				if (menuCursor[menuDepth] > 0) {
					menuCursor[menuDepth] -= 1;
				} else {
					menuCursor[menuDepth] = maxRows - 1;
				}
				moved = true;
				break;
			case 3:
				if (menuCursor[menuDepth] < maxRows - 1) {
					menuCursor[menuDepth] += 1;
				} else {
					menuCursor[menuDepth] = 0;
				}
				moved = true;
				break;
			}
			// A tab change at depth 0 resets sub-cursors, scrolling, the pending entry and the
			// active button.
			if (moved) {
				switch (menuDepth) {
				case 0:
					menuDepth = 0;
					scrollOffset = 0;
					menuCursor[1] = 0;
					menuCursor[2] = 0;
					pendingEntry = null;
					activeButton = null;
					break;
				}
			}
		}
	}

	// Move between menu depths and scroll the list of the current tab.
	private static void changeSelection(int direction, int maxRows) {
		// Tabs 2 and 3 page through lists; other tabs only step between depths.
		switch (menuCursor[0]) {
		case 2:
			switch (direction) {
			// Moving back in tab 2 scrolls the window up when the cursor leaves it. Entering or
			// moving also resets the shop quantity and the banner offset.
			case 0:
				if (menuCursor[2] == 0) {
					scrollOffset = 0;
				} else if (menuCursor[2] > 0) {
					menuCursor[2] -= 1;
					if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
						scrollOffset -= 1;
					}
				}
				bulkCount = 0;
				textScroll = 0;
				break;
			// Tab 2 shows three rows, so the window scrolls when the cursor reaches scrollOffset +
			// 3.
			case 1:
				if (menuCursor[2] != maxRows - 1) {
					if (menuCursor[2] < maxRows - 1) {
						if (menuDepth == 0) {
							menuDepth = 1;
						} else {
							menuCursor[2] += 1;
							if (menuCursor[menuDepth] >= scrollOffset + 3) {
								scrollOffset += 1;
							}
						}
					}
				}
				bulkCount = 0;
				textScroll = 0;
				break;
			}
			break;
		// Tab 3 shows four rows. Moving forward on the last row returns to depth 0 with the cursor
		// and scrolling reset.
		case 3:
			switch (direction) {
			case 0:
				if (menuCursor[1] == 0) {
					menuDepth = 0;
					scrollOffset = 0;
				} else if (menuCursor[1] > 0) {
					menuCursor[1] -= 1;
					if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
						scrollOffset -= 1;
					}
				}
				bulkCount = 0;
				textScroll = 0;
				break;
			case 1:
				// At depth 0 moving forward enters depth 1, and on the last row it goes back to
				// depth 0.
				if (menuCursor[1] == maxRows - 1) {
					if (menuDepth > 0) {
						menuDepth = 0;
						menuCursor[1] = 0;
						scrollOffset = 0;
					} else {
						menuDepth = 1;
					}
				} else if (menuCursor[1] < maxRows - 1) {
					if (menuDepth == 0) {
						menuDepth = 1;
					} else {
						menuCursor[1] += 1;
						if (menuCursor[menuDepth] >= scrollOffset + 4) {
							scrollOffset += 1;
						}
					}
				}
				bulkCount = 0;
				textScroll = 0;
				break;
			}
			break;
		// Other tabs: direction 0 goes up one depth, and direction 1 enters the next depth below
		// maxRows with its cursor reset.
		default:
			switch (direction) {
			case 0:
				if (menuDepth > 0) {
					menuDepth -= 1;
				}
				break;
			case 1:
				if (menuDepth < maxRows - 1) {
					menuDepth += 1;
					menuCursor[menuDepth] = 0;
				}
				break;
			}
		}
	}

	// Go up one menu depth, or leave the system menu from the top.
	private static void handleBack(int direction) {
		// Code 31 goes up a depth, resetting scrolling and the list cursor. At the top it clears
		// the selection, returns to play and resets the banner offset.
		switch (direction) {
		case 31:
			if (menuDepth > 0) {
				menuDepth -= 1;
				scrollOffset = 0;
				menuCursor[2] = 0;
			} else {
				heroPose = null;
				GameState.setState(20);
				textScroll = 0;
			}
			break;
		}
	}

	// Pick the selection for an item, falling back to the hero's poses.
	private static void choosePose(Item item) {
		// Uses the item's target ids first and falls back to the hero's poses when the item is null
		// or gives no selection.
		heroPose = null;
		if (item != null) {
			heroPose = Assets.findPose(item.poses, heroPose, -1, 0, 1, false);
		}
		if (heroPose == null) {
			heroPose = Assets.findPose(player.hero.poses, null, -1, 0, 1, false);
		}
	}

	// Handle input for the active quantity, item or shop button.
	private void updateActiveButton(int direction) {
		// Buttons 41 and 76 pick a quantity. They buy when the shop panel (action 14) is open and
		// sell from the current inventory list otherwise.
		activeButton.update();
		switch (activeButton.action) {
		case 41:
		case 76: {
			// ownedCount sums every stack of the entry's id in the list, so several stacks of one
			// id sell as one total.
			int unitPrice = 0;
			int ownedCount = 0;
			if ((activeDialog == null) || (activeDialog.action != 14)) {
				if (pendingEntry == null) {
					return;
				}
				// menuCursor[1] chooses the list: 0 is the inventory, 1 is main-hand or second-hand weapons by
				// item category, 2 is equipment.
				Vector inventoryList = null;
				switch (menuCursor[1]) {
				case 0: {
					Vector inventory = player.inventory;
					int count = inventory.size();
					for (int i = 0; i < count; i++) {
						short[] entry = (short[]) inventory.elementAt(i);
						if (entry[0] == pendingEntry[0]) {
							ownedCount += entry[1];
						}
					}
					Skill skill = Assets.getSkill(pendingEntry[0]);
					unitPrice = skill.sellPrice;
					break;
				}
				// Categories other than 1 and 3 leave the count and price at 0.
				case 1: {
					Item item = Assets.getItem(pendingEntry[0]);
					if (item != null) {
						switch (item.category) {
						case 1:
							inventoryList = player.mainWeapons;
							break;
						case 3:
							inventoryList = player.secondWeapons;
							break;
						}
					}
					if (inventoryList != null) {
						int count = inventoryList.size();
						if (count > 0) {
							for (int i = 0; i < count; i++) {
								short[] entry = (short[]) inventoryList.elementAt(i);
								if (entry[0] == pendingEntry[0]) {
									ownedCount += entry[1];
								}
							}
						}
						unitPrice = item.sellPrice;
					}
					break;
				}
				case 2: {
					Equipment equipment = Assets.getEquipment(pendingEntry[0]);
					Vector equipList = player.mounts;
					int count = equipList.size();
					if (count > 0) {
						for (int i = 0; i < count; i++) {
							short[] entry = (short[]) equipList.elementAt(i);
							if (entry[0] == pendingEntry[0]) {
								ownedCount += entry[1];
							}
						}
					}
					unitPrice = equipment.sellPrice;
					break;
				}
				}
			} else {
				// Buying takes the price of the selected entry: items and equipment use price,
				// skills use buyPrice.
				switch (shopMode) {
				case 0:
				case 1:
				case 3:
					if ((selectedEntry instanceof Item)) {
						unitPrice = ((Item) selectedEntry).price;
					} else if ((selectedEntry instanceof Equipment)) {
						unitPrice = ((Equipment) selectedEntry).price;
					}
					break;
				case 2:
					unitPrice = ((Skill) selectedEntry).buyPrice;
					break;
				}
			}
			// Going back with stock lowers the count and wraps from 1 to the owned total; with 5
			// owned, 1 becomes 5.
			switch (direction) {
			case 2:
				if (ownedCount > 0) {
					if (bulkCount > 1) {
						bulkCount -= 1;
					} else {
						bulkCount = ownedCount;
					}
				} else {
					// Shop modes 0, 1 and 3 fix the count at 1. Other modes wrap from 1 to what
					// gold allows, so 250 gold at 40 each gives 6.
					switch (shopMode) {
					case 0:
					case 1:
					case 3:
						bulkCount = 1;
						break;
					default:
						if (bulkCount > 1) {
							bulkCount -= 1;
						} else {
							bulkCount = (player.gold / unitPrice);
						}
					}
				}
				totalPrice = bulkCount * unitPrice;
				break;
			// Going forward is capped by the owned count, or in other shop modes by gold, so
			// (count + 1) × price must not exceed it.
			case 3:
				if (ownedCount > 0) {
					if (bulkCount < ownedCount) {
						bulkCount += 1;
					}
				} else {
					switch (shopMode) {
					case 0:
					case 1:
					case 3:
						break;
					default:
						if ((bulkCount + 1) * unitPrice <= player.gold) {
							bulkCount += 1;
						}
					}
				}
				totalPrice = bulkCount * unitPrice;
				break;
			// Confirming buys or sells, then falls through to the close code below.
			case 4:
			case 30:
				if (activeDialog != null) {
					player.gold -= totalPrice;
					switch (shopMode) {
					case 0:
					case 1:
					case 3:
						// After a purchase the shop cursor moves back a row and scrolls if it
						// leaves the window.
						if (scrollIndex > 0) {
							scrollIndex -= 1;
							if (scrollIndex < scrollOffset) {
								scrollOffset -= 1;
							}
						}
						// Items of category 1 go to player.buy category 0 and other items to 1;
						// equipment uses 3 and skills 2.
						if ((selectedEntry instanceof Item)) {
							if (((Item) selectedEntry).category == 1) {
								player.buy(0, ((Item) selectedEntry).id, bulkCount);
							} else {
								player.buy(1, ((Item) selectedEntry).id, bulkCount);
							}
						} else if ((selectedEntry instanceof Equipment)) {
							player.buy(3, ((Equipment) selectedEntry).id, bulkCount);
						}
						break;
					case 2:
						player.buy(2, ((Skill) selectedEntry).id, bulkCount);
						break;
					}
					showDialog("Th\u00e0nh c\u00f4ng mua, xin vui l\u00f2ng l\u01b0u", 2, 2, null);
				} else {
					// Selling adds the gold and moves the list cursor up a row so it stays on an
					// entry.
					player.gold += totalPrice;
					switch (menuCursor[1]) {
					case 0:
						// For the inventory list the cursor moves only when every owned unit is
						// sold.
						if ((ownedCount == bulkCount) && (menuCursor[menuDepth] > 0)) {
							menuCursor[menuDepth] -= 1;
							if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
								scrollOffset -= 1;
							}
						}
						player.sellItem(2, pendingEntry[0], bulkCount);
						break;
					case 1: {
						Item item = Assets.getItem(pendingEntry[0]);
						switch (item.category) {
						case 1:
							if (menuCursor[menuDepth] > 0) {
								menuCursor[menuDepth] -= 1;
								if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
									scrollOffset -= 1;
								}
							}
							player.sellItem(0, pendingEntry[0], bulkCount);
							break;
						case 3:
							if (menuCursor[menuDepth] > 0) {
								menuCursor[menuDepth] -= 1;
								if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
									scrollOffset -= 1;
								}
							}
							player.sellItem(1, pendingEntry[0], bulkCount);
							break;
						}
						break;
					}
					case 2:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
							if ((menuCursor[menuDepth] < scrollOffset) && (menuCursor[menuDepth] >= 0)) {
								scrollOffset -= 1;
							}
						}
						player.sellItem(3, pendingEntry[0], bulkCount);
						break;
					}
				}
			// Closing clears the button and entry. selectedEntry is cleared only on the buying
			// path.
			case 31:
				activeButton = null;
				pendingEntry = null;
				if (activeDialog != null) {
					selectedEntry = null;
				}
			}
			// The total is recomputed after every key, even after the button has closed.
			totalPrice = bulkCount * unitPrice;
			break;
		}
		// Inventory entry dialog: directions 0 and 1 toggle between option 0 (use) and option 1
		// (sell).
		case 42:
			if (pendingEntry == null) {
				return;
			}

			switch (direction) {
			case 0:
				if (scrollIndex > 0) {
					scrollIndex -= 1;
				} else {
					scrollIndex = 1;
				}

				break;
			case 1:
				if (scrollIndex < 1) {
					scrollIndex += 1;
				} else {
					scrollIndex = 0;
				}

				break;
			case 4:
			case 30:

				// Options act only on confirm, and every option then resets the dialog cursors.
				switch (scrollIndex) {
				case 0: {
					int statIndex = -1;

					// Entry ids 1 and 2 map to stat keys 4 and 6; when that stat is already at its
					// maximum the item is refused.
					switch (pendingEntry[0]) {
					case 1:
						statIndex = Assets.indexOf(Assets.statKeys, (byte) 4);
						break;
					case 2:
						statIndex = Assets.indexOf(Assets.statKeys, (byte) 6);
						break;
					}

					if ((statIndex > 0)
							&& (player.hero.currentCounts[statIndex] >= player.hero.maxCounts[statIndex])) {
						showDialog("Tr\u1ea1ng th\u00e1i n\u00e0y l\u00e0 \u0111\u1ea7y \u0111\u1ee7!", 2, 2, null);
						activeButton = null;
						pendingEntry = null;
						return;
					}

					player.useState = 0;

					// Items still cooling down show a notice and are not consumed.
					if (!player.canUse(pendingEntry[0])) {
						showDialog("Th\u1eddi gian l\u00e0m ngu\u1ed9i kh\u00f4ng ph\u1ea3i l\u00e0 \u0111\u1ec3", 2, 2, null);
					} else {
						// A result of 0 or less means the stack is gone, so the cursor moves up a
						// row.
						if ((player.consumeItem(2, pendingEntry[0], false) <= 0) && (menuCursor[menuDepth] > 0)) {
							menuCursor[menuDepth] -= 1;
							if ((menuCursor[menuDepth] < scrollOffset)
									&& (menuCursor[menuDepth] >= 0)) {
								scrollOffset -= 1;
							}
						}
						showDialog("S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng", 2, 2, listener);
					}
					activeButton = null;
					pendingEntry = null;
					break;
				}
				case 1:
					// Skills of type 4 cannot be sold. Others switch to the quantity button 41
					// starting at one unit.
					if (pendingEntry[1] > 0) {
						Skill skill = Assets.getSkill(pendingEntry[0]);
						// The sell price shown is for one unit until the quantity button changes
						// it.
						if (skill.type == 4) {
							showDialog("Kh\u00f4ng c\u00f3 th\u1ec3 b\u00e1n c\u00e1c quest", 2, 2, null);
							activeButton = null;
							pendingEntry = null;
						} else {
							activeButton = Assets.findButton(41);
							bulkCount = 1;
							totalPrice = (bulkCount * skill.sellPrice);
						}
					}

					break;
				case 2:
					activeButton = null;
					pendingEntry = null;
					break;
				}

				selectedRow = 0;
				amount = 0;
				scrollIndex = 0;
				break;
			case 31:
				activeButton = null;
				pendingEntry = null;
				selectedRow = 0;
				amount = 0;
				scrollIndex = 0;
				break;
			}

			break;
		// Weapon and mount dialog: option 0 equips the entry, option 1 sells it through
		// button 76.
		case 43:
			if (pendingEntry == null) {
				return;
			}

			switch (direction) {
			case 0:
				if (scrollIndex > 0) {
					scrollIndex -= 1;
				} else {
					scrollIndex = 1;
				}

				break;
			case 1:
				if (scrollIndex < 1) {
					scrollIndex += 1;
				} else {
					scrollIndex = 0;
				}

				break;
			case 4:
			case 30:

				// The equip result picks the outcome: -1 shows a notice, 0 means the entry is used
				// up, and any other value is the id of an item to add.
				switch (scrollIndex) {
				case 0: {
					short value = 0;
					if (menuCursor[1] == 1) {
						value = player.equipWeapon(pendingEntry[0]);
					} else if (menuCursor[1] == 2) {
						value = player.rideMount(pendingEntry[0]);
					}

					activeButton = null;
					pendingEntry = null;
					scrollIndex = 0;

					// The dialog is already cleared here, so later keys return to the list.
					switch (value) {
					case -1:
						showDialog("Nh\u01b0 \u0111\u00e1nh gi\u00e1 l\u00e0 kh\u00f4ng \u0111\u1ee7, kh\u00f4ng thi\u1ebft b\u1ecb", 2, 2, null);

						break;
					case 0:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
							if ((menuCursor[menuDepth] < scrollOffset)
									&& (menuCursor[menuDepth] >= 0)) {
								scrollOffset -= 1;
							}
						}
						break;
					default:
						// An item given back is added with category 0 for category 1 items and 1 for
						// others, after an effect at the player's effect level.
						if (menuCursor[1] == 1) {
							Item item = Assets.getItem(value);
							player.applyEffect(-1, 0, player.effectLevel);

							int category = (item.category == 1) ? 0 : 1;
							player.buy(category, value, 1);
						} else if (menuCursor[1] == 2) {
							// If the hero is mounted and the armour is broken, a forced effect 21
							// dismounts the hero and starts the button swap.
							if ((player.hero.mounted)
									&& (player.hero.armor != null)
									&& (player.hero.armor.durability <= 0)) {
								player.applyEffectForced(21, 0, 1, true);
								player.hero.mounted = false;
								GameState.screen.startSwap();
								player.hero.refresh(false);
							} else {
								player.applyEffect(-1, 0, player.effectLevel);
							}

							player.buy(3, value, 1);
						}
					}

					// The weapon in every slot and the armour are marked equipped after equipping.
					int slotCount = player.hero.slots.length;

					for (int i = 0; i < slotCount; i++) {
						if (player.hero.slots[i] != null) {
							player.hero.slots[i].equipped = true;
						}
					}
					if (player.hero.armor != null) {
						player.hero.armor.equipped = true;
					}
					break;
				}
				// Selling opens button 76 with one unit at the item's sell price.
				case 1:
					if (pendingEntry[1] > 0) {
						Item item = Assets.getItem(pendingEntry[0]);

						activeButton = Assets.findButton(76);
						bulkCount = 1;
						totalPrice = (bulkCount * item.sellPrice);
					}

					break;
				case 2:
					activeButton = null;
					pendingEntry = null;
					break;
				}

				selectedRow = 0;
				amount = 0;
				scrollIndex = 0;
				break;
			case 31:
				activeButton = null;
				pendingEntry = null;
				selectedRow = 0;
				amount = 0;
				scrollIndex = 0;
				break;
			}

			break;
		case 44: {
			// Direct shop quantity: the entry at scrollIndex in shopList gives the price and id;
			// modes 0 and 1 read an Item and mode 2 a Skill.
			int unitPrice = 0;
			short itemId = 0;

			switch (shopMode) {
			case 0:
			case 1: {
				Item item = (Item) shopList.elementAt(scrollIndex);

				unitPrice = item.sellPrice;
				itemId = item.id;

				break;
			}
			case 2: {
				Skill skill = (Skill) shopList.elementAt(scrollIndex);

				unitPrice = skill.sellPrice;
				itemId = skill.id;
				break;
			}
			}

			switch (direction) {
			case 2:
				if (bulkCount > 1) {
					bulkCount -= 1;
				}

				totalPrice = bulkCount * unitPrice;

				break;
			case 3:
				// The count grows only while the next total stays strictly below the gold.
				if (totalPrice + unitPrice < player.gold) {
					bulkCount += 1;
				}

				totalPrice = bulkCount * unitPrice;

				break;
			// Confirming pays, buys bulkCount units, and falls through to close the button.
			case 30:
				player.gold -= totalPrice;

				player.buy(shopMode, itemId, bulkCount);
			case 31:
				activeButton = null;
			}

			break;
		}
		}

		// Input is cleared after every handled key; the early returns above skip this.
		InputState.clear();
	}

	// Route input to the popup, the active button or the open shop/service dialog.
	private void updateShopDialog() {
		// Input priority is a popup first, then the active button, and only then the panel's own
		// keys.
		int direction = InputState.pollKey();
		if (textMode > 0) {
			updateDialog();
			return;
		}
		if (activeButton != null) {
			updateActiveButton(direction);
			return;
		}
		// Steps the indicator animation each frame while a panel is open.
		stepIndicator();
		switch (activeDialog.action) {
		// Panel 13 refills stats 4 and 6 to their maxima for 20 spirit, charged only if something
		// changed.
		case 13:
			switch (direction) {
			case 4:
			case 30:
				// With less than 20 spirit a notice is shown; purchaseMade is still set and the
				// panel closes.
				if (player.spirit >= 20) {
					int lifeIndex = Assets.indexOf(Assets.statKeys, (byte) 4);
					int manaIndex = Assets.indexOf(Assets.statKeys, (byte) 6);
					boolean changed = false;
					if (player.hero.currentCounts[lifeIndex] != player.hero.maxCounts[lifeIndex]) {
						player.hero.currentCounts[lifeIndex] = player.hero.maxCounts[lifeIndex];
						changed = true;
					}
					if (player.hero.currentCounts[manaIndex] != player.hero.maxCounts[manaIndex]) {
						player.hero.currentCounts[manaIndex] = player.hero.maxCounts[manaIndex];
						changed = true;
					}
					// Spirit is charged once even when both stats were refilled.
					if (changed) {
						player.spirit -= 20;
					}
				} else {
					showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
				}
				purchaseMade = true;
				activeDialog = null;
				break;
			case 31:
				activeDialog = null;
				purchaseMade = false;
				break;
			}
			break;
		case 14: {
			// The list is rebuilt from Assets every frame, so entries that change flags drop out
			// at once.
			shopList.removeAllElements();
			switch (shopMode) {
			case 0: {
				// Shop 0 lists items with count 0 that are not equipped, followed by every equipment
				// entry that is not equipped.
				int itemCount = Assets.itemIds.length;
				for (int i = 0; i < itemCount; i++) {
					Item item = Assets.getItem(Assets.itemIds[i]);
					if ((item.count == 0) && (!item.equipped)) {
						shopList.addElement(item);
					}
				}
				int equipCount = Assets.equipIds.length;
				for (int i = 0; i < equipCount; i++) {
					Equipment equipment = Assets.getEquipment(Assets.equipIds[i]);
					if (!equipment.equipped) {
						shopList.addElement(equipment);
					}
				}
				break;
			}
			// Shop 2 lists skills of type 1 or 3.
			case 2: {
				int skillCount = Assets.skillIds.length;
				for (int i = 0; i < skillCount; i++) {
					Skill skill = Assets.getSkill(Assets.skillIds[i]);
					if ((skill.type == 1) || (skill.type == 3)) {
						shopList.addElement(skill);
					}
				}
				break;
			}
			}
			// A three-row window, like the item tab.
			int listSize = shopList.size();
			switch (direction) {
			case 0:
				if (scrollIndex > 0) {
					scrollIndex -= 1;
					if (scrollIndex < scrollOffset) {
						scrollOffset -= 1;
					}
				}
				textScroll = 0;
				break;
			case 1:
				// The cursor stops at the last row without wrapping.
				if (scrollIndex < listSize - 1) {
					scrollIndex += 1;
					if (scrollIndex >= scrollOffset + 3) {
						scrollOffset += 1;
					}
				}
				textScroll = 0;
				break;
			case 4:
			case 30:
				// An affordable entry opens the quantity button at one unit; otherwise a notice is
				// shown.
				if ((scrollIndex >= 0) && (scrollIndex < listSize)) {
					switch (shopMode) {
					case 0:
						if ((shopList.elementAt(scrollIndex) instanceof Item)) {
							Item item = (Item) shopList.elementAt(scrollIndex);
							if (player.gold >= item.price) {
								bulkCount = 1;
								totalPrice = (bulkCount * item.price);
								activeButton = Assets.findButton(76);
								selectedEntry = item;
							} else {
								showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
							}
						} else if ((shopList.elementAt(scrollIndex) instanceof Equipment)) {
							Equipment equipment = (Equipment) shopList.elementAt(scrollIndex);
							if (player.gold >= equipment.price) {
								bulkCount = 1;
								totalPrice = (bulkCount * equipment.price);
								activeButton = Assets.findButton(76);
								selectedEntry = equipment;
							} else {
								showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
							}
						}
						break;
					case 2: {
						Skill skill = (Skill) shopList.elementAt(scrollIndex);
						if (player.gold >= skill.buyPrice) {
							activeButton = Assets.findButton(41);
							bulkCount = 1;
							totalPrice = (bulkCount * skill.buyPrice);
							selectedEntry = skill;
						} else {
							showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
						}
						break;
					}
					}
				}
				break;
			case 31:
				activeDialog = null;
				scrollIndex = 0;
				scrollOffset = 0;
				shopList.removeAllElements();
				break;
			}
			// Updated here, panel 14 skips the update at the end, so it runs once a frame.
			if (activeDialog != null) {
				activeDialog.update();
				return;
			}
			break;
		}
		// Panel 15 toggles between two options with directions 0 and 1.
		case 15:
			switch (direction) {
			case 0:
			case 1:
				scrollIndex = (scrollIndex == 0) ? 1 : 0;
				break;
			case 4:
			case 30:
				switch (scrollIndex) {
				case 0: {
					// Option 0 trades 100 gold for 10 spirit and closes the panel.
					int goldCost = 100;
					if (player.gold >= goldCost) {
						player.gold -= goldCost;
						player.spirit += 10;
						purchaseMade = true;
						showDialog("T\u00f4n th\u1edd s\u1ef1 th\u00e0nh c\u00f4ng, \u0111\u1ec3 c\u00f3 \u0111\u01b0\u1ee3c tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u 10!", 2, 2, null);
					} else {
						showDialog("I\u0301t ti\u1ec1n h\u01a1n", 2, 2, null);
					}
					activeDialog = null;
					break;
				}
				// Option 1 unlocks save flag 1, or shows a notice when it is already set; the
				// panel stays open.
				case 1:
					if (GameState.saveData.flags[1] != 1) {
						GameState.saveData.unlock(1);
					} else {
						showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, null);
					}
					break;
				}
				break;
			case 31:
				scrollIndex = 0;
				activeDialog = null;
				purchaseMade = false;
				break;
			}
			break;
		}
		if (activeDialog != null) {
			activeDialog.update();
		}
	}

	// Choose how many levels to buy with spirit and apply the purchase.
	private void updateLevelDialog(int direction) {
		// Levels cost 111 spirit each, which the confirm branch charges.
		levelButton.update();
		// The quantity is capped by both the remaining levels and what spirit affords: level 10 of
		// 15 with 250 spirit gives min(5, 2) = 2.
		int availableLevels = player.hero.maxLevel - player.hero.level;
		int maxAffordable = player.spirit / 111;
		int maxQuantity = (maxAffordable >= availableLevels) ? availableLevels : maxAffordable;
		// GameData.levelsToBuy holds the chosen quantity. Direction 2 wraps from 1 to the cap only when
		// the cap exceeds 1, and 3 stops at the cap.
		switch (direction) {
		case 2:
			if (GameData.levelsToBuy <= 1) {
				if (maxQuantity > 1) {
					GameData.levelsToBuy = maxQuantity;
				}
			} else {
				GameData.levelsToBuy--;
			}
			break;
		case 3:
			if (GameData.levelsToBuy < maxQuantity) {
				GameData.levelsToBuy++;
			}
			break;
		// Confirming pays, levels the hero up and shows a result, then falls through to close the
		// panel.
		case 4:
		case 30:
			player.spirit -= GameData.levelsToBuy * 111;
			player.hero.levelUp((byte) GameData.levelsToBuy);
			showDialog(new StringBuffer()
					.append("Xin ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 n\u00e2ng c\u00e2\u0301p th\u00e0nh c\u00f4ng")
					.append(GameData.levelsToBuy).append("C\u00e2\u0301p.").toString(), 2, 2, listener);
		case 31:
			levelButton = null;
		}
	}

	// Choose and buy a stat upgrade with spirit.
	private void updateUpgrade(int direction) {
		// A popup takes the input first so upgrade results can be dismissed.
		if (textMode > 0) {
			updateDialog();
			return;
		}
		upgradeButton.update();
		// Four upgrade sizes, 0 to 3, with wrap-around.
		switch (direction) {
		case 0:
			if (menuCursor[menuDepth] > 0) {
				menuCursor[menuDepth] -= 1;
			} else {
				menuCursor[menuDepth] = 3;
			}
			break;
		case 1:
			if (menuCursor[menuDepth] < 3) {
				menuCursor[menuDepth] += 1;
			} else {
				menuCursor[menuDepth] = 0;
			}
			break;
		case 30:
		case 4: {
			// The size index first picks the cost and amount, then the same variable is reused as
			// the stat index.
			int index = menuCursor[menuDepth];
			int spiritCost = 0;
			int upgradeAmount = 0;
			
			// Options 6 and 7 cost twice levelCosts and give levelCosts; 8 and 9 cost five times
			// amounts and give amounts. If levelCosts[1] were 50, that would be 100 spirit for
			// +50.
			switch (menuCursor[1]) {
			case 6:
				spiritCost = GameData.levelCosts[index] * 2;
				upgradeAmount = GameData.levelCosts[index];
				break;
			case 7:
				spiritCost = GameData.levelCosts[index] * 2;
				upgradeAmount = GameData.levelCosts[index];
				break;
			case 8:
				spiritCost = GameData.amounts[index] * 5;
				upgradeAmount = GameData.amounts[index];
				break;
			case 9:
				spiritCost = GameData.amounts[index] * 5;
				upgradeAmount = GameData.amounts[index];
				break;
			}
			// Options 6 to 9 map to stat keys 4, 6, 0 and 1.
			if (player.spirit >= spiritCost) {
				String label = "";
				switch (menuCursor[1]) {
				case 6:
					index = Assets.indexOf(Assets.statKeys, (byte) 4);
					label = "Cu\u1ed9c s\u1ed1ng";
					break;
				case 7:
					index = Assets.indexOf(Assets.statKeys, (byte) 6);
					label = "Mana";
					break;
				case 8:
					index = Assets.indexOf(Assets.statKeys, (byte) 0);
					label = "T\u1ea5n c\u00f4ng";
					break;
				case 9:
					index = Assets.indexOf(Assets.statKeys, (byte) 1);
					label = "Qu\u1ed1c ph\u00f2ng";
					break;
				}
				// The bonus goes into extraStats, and refresh(true) recomputes the hero. On
				// success the panel closes and the menu goes up a depth.
				player.hero.extraStats[index] += upgradeAmount;
				player.spirit -= spiritCost;
				player.hero.refresh(true);
				upgradeButton = null;
				menuCursor[menuDepth] = 0;
				menuDepth -= 1;
				showDialog(new StringBuffer().append("Ch\u00fac m\u1eebng ba\u0323n \u0111a\u0303 n\u00e2ng c\u1ea5p")
						.append(label).append("Th\u00e0nh c\u00f4ng!").toString(), 2, 2, listener);
			} else {
				showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
			}
			break;
		}
		// Cancelling also closes the panel and goes up a depth.
		case 31:
			upgradeButton = null;
			menuCursor[menuDepth] = 0;
			menuDepth -= 1;
		}
	}

	// Open the system menu on the given tab and depth.
	public static void openMenu(int tab, int depth, int subTab) {
		// The cursor array is created on first use. The player is made inactive while the menu is
		// open.
		if (menuCursor == null) {
			menuCursor = new int[3];
		}
		menuDepth = depth;
		menuCursor[0] = tab;
		menuCursor[1] = subTab;
		menuCursor[2] = 0;
		// State 23 routes update and draw to the menu.
		player.setActive(false);
		GameState.setState(23);
	}

	// Look up the system menu buttons once.
	public final void initMenuButtons() {
		// Each lookup runs only while its field is still null, so repeated calls keep the first
		// buttons.
		if (tabBar == null) {
			tabBar = Assets.findButton(4);
		}
		if (tabPanels == null) {
			tabPanels = new Button[6];
			for (int i = 0; i < 6; i++) {
				tabPanels[i] = Assets.findButton(20 + i);
			}
		}
	}

	// Advance the selection indicator animation.
	private static void stepIndicator() {
		// Does nothing when the animation is not loaded.
		if (Assets.indicatorAnim != null) {
			Assets.indicatorAnim.setFrame(-1);
		}
	}

	// Handle input of the system menu and its sub-panels.
	private void updateMenu() {
		// Runs every frame of state 23.
		stepIndicator();
		if (menuCursor == null) {
			menuCursor = new int[3];
			menuCursor[0] = 0;
			menuCursor[1] = 0;
			menuCursor[2] = 0;
		}
		// The selection comes from the armour's targets while the hero is mounted and the armour
		// has durability left, otherwise from the hero's poses; a null result falls back through
		// choosePose.
		if ((player.hero.mounted) && (player.hero.armor != null) && (player.hero.armor.durability > 0)) {
			heroPose = Assets.findPose(player.hero.armor.poses, null, bulkCount, 0, 2, false);
		} else {
			heroPose = Assets.findPose(player.hero.poses, null, -1, 0, 1, false);
		}
		if (heroPose == null) {
			if (player.hero.slots[0] != null) {
				choosePose(player.hero.slots[0]);
			} else {
				choosePose(null);
			}
		}
		// Input priority: popup, active button, save popup, options, help, level panel, stat
		// panel, and only then the tabs.
		int direction = InputState.readKey(true);
		if (textMode > 0) {
			updateDialog();
			return;
		}
		if (activeButton != null) {
			updateActiveButton(direction);
			return;
		}
		// With the save popup open, a key accepted by chooseSlot asks for confirmation, and that
		// answer is handled as dialogMode 3.
		if (GameState.slotButton != null) {
			if (GameState.chooseSlot(direction)) {
				dialogMode = 3;
				showDialog("Cho d\u00f9 kh\u00f4ng ghi \u0111\u00e8 l\u00ean c\u00e1c ti\u1ebfn tr\u00ecnh hi\u1ec7n t\u1ea1i", 4, 2, null);
			}
			return;
		}
		if (GameState.optionsButton != null) {
			GameState.handleOptions(direction);
			return;
		}
		if (GameState.helpButton != null) {
			GameState.handleHelp(direction);
			return;
		}
		if (levelButton != null) {
			updateLevelDialog(direction);
			return;
		}
		if (upgradeButton != null) {
			updateUpgrade(direction);
			return;
		}
		// Code 20 returns straight to depth 0.
		switch (direction) {
		case 20:
			menuDepth = 0;
			break;
		default: {
			// Six tabs, or five while flags[4] is below 100, which removes the last tab from the
			// wrap.
			int tabCount = 6;
			if (flags[4] < 100) {
				tabCount -= 1;
			}
			switch (menuCursor[0]) {
			case 0:
				switch (menuDepth) {
				case 0:
					adjustCursor(direction, tabCount);
					changeSelection(direction, 2);
					break;
				case 1:
					// Tab 0 depth 1 is a grid of options 0 to 9 in which 2 to 5 are skipped
					// vertically: moving forward from 1 jumps to 6 and back from 6 returns to 1.
					switch (direction) {
					case 0:
						if (menuCursor[menuDepth] > 0) {
							switch (menuCursor[menuDepth]) {
							case 6:
								menuCursor[menuDepth] = 1;
								break;
							default:
								menuCursor[menuDepth] -= 1;
								break;
							}
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 0;
						}
						break;
					// Moving forward past 9 wraps to 0.
					case 1:
						if (menuCursor[menuDepth] < 9) {
							switch (menuCursor[menuDepth]) {
							case 1:
								menuCursor[menuDepth] = 6;
								break;
							default:
								menuCursor[menuDepth] += 1;
								break;
							}
						} else {
							menuCursor[menuDepth] = 0;
						}
						break;
					// Directions 2 and 3 move sideways: 0 and 2 pair up, and 1 and 6 to 9 pair
					// with 5.
					case 2:
						switch (menuCursor[menuDepth]) {
						case 2:
							menuCursor[menuDepth] = 0;
							break;
						case 5:
							menuCursor[menuDepth] = 1;
							break;
						}
						break;
					case 3:
						switch (menuCursor[menuDepth]) {
						case 0:
							menuCursor[menuDepth] = 2;
							break;
						case 1:
						case 6:
						case 7:
						case 8:
						case 9:
							menuCursor[menuDepth] = 5;
							break;
						}
						break;
					case 4:
					case 30:
						// Every option needs flags[4] of at least 100.
						if (flags[4] < 100) {
							showDialog("T\u00ednh n\u0103ng n\u00e0y ch\u01b0a m\u1edf", 2, 2, listener);
							return;
						}
						switch (menuCursor[menuDepth]) {
						// Opens the level panel when the hero is below max level and can afford at
						// least one level at 111 spirit.
						case 0:
							if (player.hero.level < player.hero.maxLevel) {
								if (player.spirit / 111 > 0) {
									GameData.levelsToBuy = 1;
									levelButton = Assets.findButton(75);
								} else {
									showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
								}
							} else {
								showDialog("Gi\u1edbi h\u1ea1n \u0110\u00e1nh gi\u00e1 \u0111\u1ea1t", 2, 2, listener);
							}
							break;
						// Asks for confirmation (dialogMode 1) unless save flag 2 is already set.
						case 1:
							if (GameState.saveData.flags[2] != 1) {
								dialogMode = 1;
								showDialog("Cho d\u00f9 ph\u1ea3i chi ti\u00eau 666 linh h\u1ed3n chi\u1ebfn tranh \u0111\u1ec3 mua kinh nghi\u1ec7m g\u1ea5p \u0111\u00f4i!", 4, 2, listener);
							} else {
								showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, listener);
							}
							break;
						case 2:
						// Options 2 and 3 repair hero slots 0 and 1. The prompt lists the
						// durability and a cost of one spirit per missing point, and dialogMode
						// becomes 10 or 11.
						case 3: {
							int slotIndex = menuCursor[menuDepth] - 2;
							Item item = player.hero.slots[slotIndex];
							// An empty slot does nothing.
							if (item != null) {
								if (item.durability < item.maxDurability) {
									int repairPrice = (item.maxDurability - item.durability) * 1;
									StringBuffer repairMessage = new StringBuffer();
									repairMessage.append("S\u01b0\u0309a").append(item.name).append("Durable(").append(item.durability).append("/").append(item.maxDurability).append(")|C\u1ea7n ph\u1ea3i chi\u1ebfn \u0111\u1ea5u linh h\u1ed3n").append(repairPrice);
									if (player.spirit >= repairPrice) {
										showDialog(repairMessage.toString(), 4, 2, listener);
										dialogMode = (slotIndex + 10);
									} else {
										repairMessage.append("\uff0cS\u1ef1 thi\u1ebfu h\u1ee5t hi\u1ec7n c\u1ee7a tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u!");
										showDialog(repairMessage.toString(), 2, 2, listener);
									}
								} else {
									showDialog("C\u00e1c thi\u1ebft b\u1ecb hi\u1ec7n nay l\u00e0 trong t\u00ecnh tr\u1ea1ng t\u1ed1t, kh\u00f4ng c\u00f3 s\u1eeda ch\u1eefa!", 2, 2, listener);
								}
							}
							break;
						}
						// Option 4 repairs the armour in the same way, using dialogMode 12.
						case 4:
							if (player.hero.armor != null) {
								if (player.hero.armor.durability < player.hero.armor.maxDurability) {
									int repairPrice = (player.hero.armor.maxDurability - player.hero.armor.durability) * 1;
									StringBuffer repairMessage = new StringBuffer();
									repairMessage.append("S\u01b0\u0309a").append(player.hero.armor.label).append("Durable(").append(player.hero.armor.durability).append("/").append(player.hero.armor.maxDurability).append(")|C\u1ea7n ph\u1ea3i chi\u1ebfn \u0111\u1ea5u linh h\u1ed3n").append(repairPrice);
									if (player.spirit >= repairPrice) {
										showDialog(repairMessage.toString(), 4, 2, listener);
										dialogMode = 12;
									} else {
										repairMessage.append("\uff0cS\u1ef1 thi\u1ebfu h\u1ee5t hi\u1ec7n c\u1ee7a tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u!");
										showDialog(repairMessage.toString(), 2, 2, listener);
									}
								} else {
									showDialog("C\u00e1c thi\u1ebft b\u1ecb hi\u1ec7n nay l\u00e0 trong t\u00ecnh tr\u1ea1ng t\u1ed1t, kh\u00f4ng c\u00f3 s\u1eeda ch\u1eefa!", 2, 2, listener);
								}
							}
							break;
						// Option 5 unlocks save flag 1, or shows a notice when it is already set.
						case 5:
							if (GameState.saveData.flags[1] != 1) {
								GameState.saveData.unlock(1);
							} else {
								showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, listener);
							}
							break;
						// Options 6 to 9 open the stat upgrade panel one depth down unless the
						// stat is at 9999. 6 and 7 check maxCounts, while 8 and 9 check
						// currentCounts.
						case 6: {
							int healthIndex = Assets.indexOf(Assets.statKeys, (byte) 4);
							if (player.hero.maxCounts[healthIndex] >= 9999) {
								showDialog("T\u00e0i s\u1ea3n n\u00e0y \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean", 2, 2, listener);
							} else {
								upgradeButton = Assets.findButton(40);
								menuDepth += 1;
								menuCursor[menuDepth] = 0;
							}
							break;
						}
						case 7: {
							int manaIndex = Assets.indexOf(Assets.statKeys, (byte) 6);
							if (player.hero.maxCounts[manaIndex] >= 9999) {
								showDialog("T\u00e0i s\u1ea3n n\u00e0y \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean", 2, 2, listener);
							} else {
								upgradeButton = Assets.findButton(40);
								menuDepth += 1;
								menuCursor[menuDepth] = 0;
							}
							break;
						}
						case 8: {
							int attackIndex = Assets.indexOf(Assets.statKeys, (byte) 0);
							if (player.hero.currentCounts[attackIndex] >= 9999) {
								showDialog("T\u00e0i s\u1ea3n n\u00e0y \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean", 2, 2, listener);
							} else {
								upgradeButton = Assets.findButton(40);
								menuDepth += 1;
								menuCursor[menuDepth] = 0;
							}
							break;
						}
						case 9: {
							int defenseIndex = Assets.indexOf(Assets.statKeys, (byte) 1);
							if (player.hero.currentCounts[defenseIndex] >= 9999) {
								showDialog("T\u00e0i s\u1ea3n n\u00e0y \u0111\u00e3 \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean", 2, 2, listener);
							} else {
								upgradeButton = Assets.findButton(40);
								menuDepth += 1;
								menuCursor[menuDepth] = 0;
							}
							break;
						}
						}
						break;
					}
					break;
				}
				// Runs after every tab's handling, so code 31 always goes up a depth or leaves the
				// menu.
				handleBack(direction);
				break;
			case 1:
				// Tab 1 lists abilities: depth 1 toggles on foot (0) or mounted (1), and direction
				// 3 enters the list at depth 2.
				switch (menuDepth) {
				case 0:
					adjustCursor(direction, tabCount);
					changeSelection(direction, 3);
					break;
				case 1:
					switch (direction) {
					case 0:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 0;
						}
						break;
					case 1:
						if (menuCursor[menuDepth] < 1) {
							menuCursor[menuDepth] += 1;
						} else {
							menuCursor[menuDepth] = 0;
						}
						break;
					// Entering depth 2 always starts at the first slot.
					case 3:
						menuDepth = 2;
						menuCursor[menuDepth] = 0;
						break;
					}
					break;
				// Depth 2 has four ability slots; going back from the first returns to depth 1.
				case 2:
					switch (direction) {
					case 2:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 1;
						}
						textScroll = 0;
						break;
					case 3:
						if (menuCursor[menuDepth] < 3) {
							menuCursor[menuDepth] += 1;
						} else {
							menuCursor[menuDepth] = 0;
						}
						textScroll = 0;
						break;
					case 30:
					case 4: {
						// Learning and upgrading need flags[4] of at least 100.
						if (flags[4] < 100) {
							showDialog("T\u00ednh n\u0103ng n\u00e0y ch\u01b0a m\u1edf", 2, 2, listener);
							return;
						}
						// Only the prompt is shown here; payment happens in updateDialog when the
						// popup is answered as dialogMode 5.
						Ability ability = null;
						switch (menuCursor[1]) {
						case 0:
							ability = player.hero.abilities[menuCursor[menuDepth]];
							break;
						case 1:
							ability = player.hero.mountedAbilities[menuCursor[menuDepth]];
							break;
						}
						if (ability == null) {
							if (player.spirit >= GameData.thresholds[0]) {
								dialogMode = 5;
								StringBuffer message = new StringBuffer();
								message.append("K\u1ef9 n\u0103ng k\u00edch ho\u1ea1t c\u1ea7n ph\u1ea3i ti\u00eau th\u1ee5").append(GameData.thresholds[0]).append("Tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u");
								showDialog(message.toString(), 4, 2, listener);
							} else {
								showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
							}
						} else if (Perks.canUpgrade(ability.id)) {
							// The upgrade cost is the threshold at the ability's current level.
							byte abilityLevel = ability.level;
							if (player.spirit >= GameData.thresholds[abilityLevel]) {
								dialogMode = 5;
								StringBuffer message = new StringBuffer();
								message.append("N\u00e2ng c\u1ea5p c\u00e1c k\u1ef9 n\u0103ng c\u1ea7n thi\u1ebft \u0111\u1ec3 ti\u00eau th\u1ee5").append(GameData.thresholds[abilityLevel]).append("Tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u");
								showDialog(message.toString(), 4, 2, listener);
							} else {
								showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, listener);
							}
						} else {
							showDialog("K\u1ef9 n\u0103ng c\u00f3 c\u1ea5p", 2, 2, listener);
						}
						break;
					}
					}
					break;
				}
				handleBack(direction);
				break;
			case 2:
				// Tab 2 is the bag: depth 1 picks one of three lists and depth 2 walks the chosen
				// list.
				switch (menuDepth) {
				case 0:
					adjustCursor(direction, tabCount);
					changeSelection(direction, 3);
					break;
				case 1:
					switch (direction) {
					case 0:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 0;
						}
						break;
					case 1:
						if (menuCursor[menuDepth] < 2) {
							menuCursor[menuDepth] += 1;
						} else {
							menuCursor[menuDepth] = 0;
						}
						break;
					case 3:
						menuDepth = 2;
						menuCursor[menuDepth] = 0;
						break;
					}
					break;
				// The row count comes from the list chosen at depth 1 and bounds the list paging
				// in changeSelection.
				case 2: {
					int count = 0;
					switch (menuCursor[1]) {
					case 0:
						count = player.inventory.size();
						break;
					case 1:
						count = player.weapons.size();
						break;
					case 2:
						count = player.mounts.size();
						break;
					}
					switch (direction) {
					case 2:
						scrollOffset = 0;
						menuCursor[menuDepth] = 0;
						menuDepth = 1;
						break;
					case 4:
					case 30:
						// Confirming on a non-empty list opens button 42 for inventory entries, or
						// 43 for weapons and mounts, on the entry under the cursor.
						switch (menuCursor[1]) {
						case 0:
							if (player.inventory.size() > 0) {
								tabPanels[menuDepth].setDelay(32);
								pendingEntry = (short[]) player.inventory.elementAt(menuCursor[menuDepth]);
								activeButton = Assets.findButton(42);
							}
							break;
						case 1:
							if (player.weapons.size() > 0) {
								tabPanels[menuDepth].setDelay(32);
								pendingEntry = (short[]) player.weapons.elementAt(menuCursor[menuDepth]);
								activeButton = Assets.findButton(43);
							}
							break;
						case 2:
							if (player.mounts.size() > 0) {
								tabPanels[menuDepth].setDelay(32);
								pendingEntry = (short[]) player.mounts.elementAt(menuCursor[menuDepth]);
								activeButton = Assets.findButton(43);
							}
							break;
						}
						break;
					}
					// Paging runs after the key is handled, so one key can both open a dialog and
					// move.
					changeSelection(direction, count);
					break;
				}
				}
				handleBack(direction);
				break;
			case 3:
				// Tab 3 needs shop slots to be loaded.
				if (Assets.shopSlots != null) {
					int count = Assets.shopSlots.length;
					switch (menuDepth) {
					case 0:
						// At depth 0 the cursor jumps to the first slot of category 1 and scrolls
						// so it is within the four-row window; with 10 slots and a match at 8,
						// scrolling becomes 6.
						for (int i = 0; i < count; i++) {
							if (Assets.shopSlots[i].category == 1) {
								if (i < count - 3) {
									scrollOffset = i;
								} else {
									scrollOffset = (count - 4);
								}
								menuCursor[1] = i;
								break;
							}
						}
						// The tab cursor still moves after the jump.
						adjustCursor(direction, tabCount);
						break;
					}
					changeSelection(direction, count);
				}
				handleBack(direction);
				break;
			case 4:
				// Tab 4 lists five system options in a wrapping list.
				switch (menuDepth) {
				case 0:
					adjustCursor(direction, tabCount);
					changeSelection(direction, 2);
					break;
				case 1:
					switch (direction) {
					case 0:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 0;
						}
						break;
					case 1:
						if (menuCursor[menuDepth] < 4) {
							menuCursor[menuDepth] += 1;
						} else {
							menuCursor[menuDepth] = 0;
						}
						break;
					case 30:
					case 4:
						// 0 and 1 open the save slot popup with and without the tutorial, 2 opens
						// options, 3 opens help after saving the sound setting, and 4 sets the
						// exiting flag.
						switch (menuCursor[menuDepth]) {
						case 0:
							if (!tutorialSaveLocked) {
								GameState.showTutorial = true;
								GameState.slot = 1;
								Assets.loadSlots();
								GameState.slotButton = Assets.findButton(10);
							} else {
								showDialog("T\u00ednh n\u0103ng n\u00e0y ch\u01b0a m\u1edf", 2, 2, listener);
							}
							break;
						case 1:
							GameState.showTutorial = false;
							GameState.slot = 1;
							Assets.loadSlots();
							GameState.slotButton = Assets.findButton(10);
							break;
						case 2:
							GameState.optionsButton = Assets.findButton(12);
							Assets.loadOptions();
							break;
						case 3:
							GameState.savedSound = InputState.sound;
							GameState.helpButton = Assets.findButton(11);
							break;
						case 4:
							GameState.exiting = true;
							break;
						}
						break;
					}
					break;
				}
				handleBack(direction);
				break;
			// Tab 5 is a five-option exchange list; moving also resets the banner offset.
			case 5:
				switch (menuDepth) {
				case 0:
					adjustCursor(direction, tabCount);
					changeSelection(direction, 2);
					break;
				case 1:
					switch (direction) {
					case 0:
						if (menuCursor[menuDepth] > 0) {
							menuCursor[menuDepth] -= 1;
						} else {
							menuCursor[menuDepth] = 0;
							menuDepth = 0;
						}
						textScroll = 0;
						break;
					case 1:
						if (menuCursor[menuDepth] < 4) {
							menuCursor[menuDepth] += 1;
						} else {
							menuCursor[menuDepth] = 0;
						}
						textScroll = 0;
						break;
					case 30:
					case 4:
						// Option 0 unlocks save flag 3.
						switch (menuCursor[menuDepth]) {
						case 0:
							GameState.saveData.unlock(3);
							break;
						case 1:
							if (GameState.saveData.flags[2] != 1) {
								dialogMode = 1;
								showDialog("Cho d\u00f9 ph\u1ea3i chi ti\u00eau 666 chi\u1ebfn tranh \u0111\u00f4i kinh nghi\u1ec7m mua linh h\u1ed3n!", 4, 2, listener);
							} else {
								showDialog("T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt", 2, 2, listener);
							}
							break;
						// 50 spirit buys 20 of ids 1 and 2 with category 2.
						case 2:
							if (player.spirit >= 50) {
								player.spirit -= 50;
								player.buy(2, 1, 20);
								player.buy(2, 2, 20);
								showDialog("\u0110\u00e3 chuy\u1ec3n \u0111\u1ed5i th\u00e0nh c\u00f4ng 20 potions v\u00e0 20 chai m\u00e0u xanh!", 2, 2, null);
							} else {
								showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, null);
							}
							break;
						// 100 spirit is exchanged for 1000 gold.
						case 3:
							if (player.spirit >= 100) {
								player.spirit -= 100;
								player.gold += 1000;
								showDialog("\u0110\u00e3 \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed5i th\u00e0nh c\u00f4ng 1000 ti\u1ec1n!", 2, 2, null);
							} else {
								showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, null);
							}
							break;
						// 666 spirit raises the hero six levels when below the maximum.
						case 4:
							if (player.hero.level < player.hero.maxLevel) {
								if (player.spirit >= 666) {
									player.spirit -= 666;
									player.hero.levelUp((byte) 6);
									showDialog("\u0110\u00e3 \u0111\u01b0\u1ee3c chuy\u1ec3n \u0111\u1ed5i th\u00e0nh c\u00f4ng, Level-up!", 2, 2, null);
								} else {
									showDialog("Thi\u1ebfu tinh th\u1ea7n chi\u1ebfn \u0111\u1ea5u, trao \u0111\u1ed5i t\u1ea1i c\u00e1c c\u1eeda h\u00e0ng!", 2, 2, null);
								}
							} else {
								showDialog("Gi\u1edbi h\u1ea1n \u0110\u00e1nh gi\u00e1 \u0111\u1ea1t", 2, 2, null);
							}
							break;
						}
						break;
					}
					break;
				}
				handleBack(direction);
				break;
			}
			break;
		}
		}
		// The tab bar and the current tab's panel are updated every menu frame.
		if (tabBar != null) {
			tabBar.update();
		}
		if ((tabPanels != null) && (tabPanels[menuCursor[0]] != null)) {
			tabPanels[menuCursor[0]].update();
		}
	}

	// Close finished windows and refresh the ones that request it.
	private void updateWindows() {
		// A closed listener is dropped; with hasPending it first refreshes the world's event and
		// calls onClose.
		if (listener != null) {
			if (listener.closed) {
				// hasPending is cleared even without a world event, and in that case the closed
				// listener is kept.
				if (hasPending) {
					if (world.event != null) {
						world.event.refresh();
						listener.onClose();
						listener = null;
					}
					hasPending = false;
				} else {
					listener = null;
				}
			}
			// A window that asks for an update also turns world drawing back on.
			if ((listener != null) && (listener.pendingUpdate)) {
				renderWorld = true;
				listener.refresh();
			}
		}
		// During a transition the world's event window is handled the same way, and a closed one is
		// detached.
		if ((blackout) && (world != null) && (world.event != null)) {
			if (world.event.closed) {
				world.event.onClose();
				world.event = null;
				return;
			}
			if (world.event.pendingUpdate) {
				renderWorld = true;
				world.event.refresh();
			}
		}
	}

	// Release the task with the given id and finish the unit running it.
	public static void endTask(int taskId) {
		// Every unit is cast to Hero. Only the first with the task id is released and finished.
		int count = units.size();
		for (int i = 0; i < count; i++) {
			Hero hero = (Hero) units.elementAt(i);
			if (hero.task.id == taskId) {
				hero.task.release();
				hero.finish();
				return;
			}
		}
	}

	// Run one gameplay tick for the current state.
	public final void update() {
		// Popup modes that hold the screen return before any state logic; mode 7 and mode 0
		// continue.
		switch (textMode) {
		case 0:
			if ((listener != null) && (timerDuration > 0) && (timerStart > 0L)
					&& ((System.currentTimeMillis() - timerStart) / 1000L >= timerDuration)) {
				listener.open = false;
				timerStart = 0L;
				timerDuration = 0;
			}
			break;
		// Modes 1, 3, 4 and 5 run only the popup this frame.
		case 1:
		case 3:
		case 4:
		case 5:
			updateDialog();
			return;
		// Modes 2, 6 and 8 also end the frame here, whatever returnToMenu holds.
		case 2:
		case 6:
		case 8:
			updateDialog();
			if (returnToMenu == 1) {
				return;
			}
			return;
		}
		// 20 is play, 21 pause, 22 loading, 23 system menu, and 31 returns to state 3.
		switch (GameState.currentState) {
		case 20:
			// An open shop panel replaces sprite updates; an active button outside it gets the key
			// in the final branch.
			if (activeDialog != null) {
				updateShopDialog();
			} else if (activeButton == null) {
				// A choice popup (mode 7) lets play go on; its keys are read first, as the panels do.
				if (textMode > 0) {
					updateDialog();
				}
				// The size is checked again on each pass because a sprite update can remove
				// sprites from the list.
				int count = activeSprites.size();
				for (int i = 0; (i < count) && (activeSprites.size() > i); i++) {
					Sprite spr = (Sprite) activeSprites.elementAt(i);
					spr.update();
					if (GameState.currentState != 20) {
						return;
					}
					// skipTurn ends this frame's sprite pass early and is consumed here.
					if (skipTurn) {
						skipTurn = false;
						break;
					}
				}
				// Units on layers other than 0 are updated here rather than through the sorted
				// list.
				count = units.size();
				for (int i = 0; i < count; i++) {
					Hero unit = (Hero) units.elementAt(i);
					if (unit.layer != 0) {
						unit.update();
					}
				}
				// World and task ticks run before the camera move and re-sort, so arrivals and
				// new sprites take effect this frame.
				GameState.tickWorld();
				GameState.tickTasks();
				if (targetActive) {
					advanceMove();
				}
				refreshSprites();
				if (dialogOpen) {
					updateConversation();
				} else {
					// A pending destination starts an opening bar transition when no listener
					// exists; otherwise it is selected at once.
					if ((pendingDestination > 0) && (InputState.transitionDone)) {
						if (listener == null) {
							startTransition(null, 1, 0, 0);
						} else {
							travelTo(pendingDestination);
							pendingDestination = 0;
						}
					}
					// Menu keys work only with no bars, with the keys given back to play and the
					// transition done, outside a blackout.
					if ((InputState.barHeight == 0) && (InputState.playHasKeys) && (InputState.transitionDone) && (!blackout)) {
						if (InputState.isDown(262144)) {
							if (flags[4] >= 0) {
								openMenu(0, 0, 0);
							} else {
								showMessage("Kh\u00f4ng \u0111\u01b0\u1ee3c k\u00edch ho\u1ea1t", true, true);
							}
						}
						if (InputState.isDown(524288)) {
							if (flags[4] >= 100) {
								openMenu(5, 0, 0);
							} else {
								showMessage("T\u00ednh n\u0103ng n\u00e0y ch\u01b0a m\u1edf", true, true);
							}
						}
					}
					// While the transition is not done it is running and is polled.
					if (!InputState.transitionDone) {
						pollTransition();
					}
				}
			} else {
				updateActiveButton(InputState.pollKey());
			}

			// Housekeeping runs only if nothing above left state 20.
			if (GameState.currentState == 20) {
				updateWindows();
				tickCooldowns();
				updateTrails();
				updateHudButtons();
				world.update();
				if (Assets.hudAnim != null) {
					Assets.hudAnim.setFrame(-1);
				}
			}
			return;
		case 21:
			handlePauseInput();
			return;
		// Alternates each frame: a new Menu is loaded when the flag is clear, then the flag is
		// cleared on the next frame.
		case 22:
			if (!GameState.worldLoaded) {
				new Menu().load();
				GameState.worldLoaded = true;
			} else {
				GameState.worldLoaded = false;
			}
			return;
		case 23:
			updateMenu();
			updateWindows();
			tickCooldowns();
			updateTrails();
			updateHudButtons();
			world.update();
			if (Assets.hudAnim != null) {
				Assets.hudAnim.setFrame(-1);
			}
			return;
		// State 31 passes straight to state 3.
		case 31:
			GameState.setState(3);
			return;
		case 32:
			return;
		}
	}

	// Count down ability, ultimate and item cooldowns once per frame.
	private static void tickCooldowns() {
		// Cooldowns are counted in frames.
		if (player == null) {
			return;
		}
		if (player.hero.abilities != null) {
			for (int i = 0; i < player.hero.abilities.length; i++) {
				if ((player.hero.abilities[i] != null) && (player.hero.abilities[i].cooldown > 0)) {
					player.hero.abilities[i].cooldown -= 1;
				}
			}
		}
		if (player.hero.mountedAbilities != null) {
			for (int i = 0; i < player.hero.mountedAbilities.length; i++) {
				if ((player.hero.mountedAbilities[i] != null) && (player.hero.mountedAbilities[i].cooldown > 0)) {
					player.hero.mountedAbilities[i].cooldown -= 1;
				}
			}
		}
		// The ultimate counts down while between 1 and its maximum. Any other non-zero value is
		// reset to the maximum when some type-1 cost is affordable with spirit.
		if (player.hero.ultimate != null) {
			if ((player.hero.ultimate.cooldown > 0) && (player.hero.ultimate.cooldown <= player.hero.ultimate.maxCooldown)) {
				player.hero.ultimate.cooldown -= 1;
			} else if (player.hero.ultimate.cooldown != 0) {
				int count = player.hero.ultimate.costTypes.length;
				for (int i = 0; i < count; i++) {
					if ((player.hero.ultimate.costTypes[i] == 1) && (player.spirit >= player.hero.ultimate.costs[i])) {
						player.hero.ultimate.cooldown = player.hero.ultimate.maxCooldown;
					}
				}
			}
		}
		// Inventory entries whose first value (the id) is 2 look up that skill and reduce its
		// cooldown by one per frame.
		int count = player.inventory.size();
		for (int i = 0; i < count; i++) {
			short[] entry = (short[]) player.inventory.elementAt(i);
			if (entry[0] == 2) {
				Skill skill = Assets.getSkill(entry[0]);
				if ((skill != null) && (skill.cooldown > 0)) {
					skill.cooldown -= 1;
				}
			}
		}
	}

	// Move pickup trails towards the player and collect the ones that arrive.
	private static void updateTrails() {
		// Each trail is four points, with the head at index 0 and its value in [0][2].
		if (player == null) {
			return;
		}
		int count = trails.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				// Head moves are computed against the player's current position, so trails follow
				// a moving player.
				int[][] trail = (int[][]) trails.elementAt(i);
				int deltaX = player.x - trail[0][0];
				int deltaY = player.y - trail[0][1];
				int distance = (int) TextUtil.sqrt(deltaX * deltaX + deltaY * deltaY);
				// Within 8 px the value is added to spirit and zeroed, which marks the trail for
				// removal.
				if (distance <= 8) {
					player.spirit += trail[0][2];
					trail[0][2] = 0;
				} else {
					// The head steps about 8 px; a delta of (24, 32) at distance 40 gives (4, 6).
					int stepX = deltaX * 8 / distance;
					int stepY = deltaY * 8 / distance;
					// The tail shifts one slot back before the head moves, so earlier positions
					// form the trail.
					for (int j = 3; j > 0; j--) {
						trail[j][0] = trail[(j - 1)][0];
						trail[j][1] = trail[(j - 1)][1];
					}
					trail[0][0] += stepX;
					trail[0][1] += stepY;
				}
			}
			// Removal is a separate pass so the first loop's indices stay valid; a trail created
			// with value 0 is removed without adding anything.
			int i = 0;
			while (i < trails.size()) {
				int[][] trail = (int[][]) trails.elementAt(i);
				if (trail[0][2] == 0) {
					trails.removeElement(trail);
				} else {
					i++;
				}
			}
		}
	}

	// Draw the current state, the transition screen and popups.
	public final void draw(Graphics g) {
		// A transition draws a black screen, the popup, the loading line, layer 5 and any
		// conversation, then returns without drawing the state.
		if (blackout) {
			g.setClip(0, 0, 320, 240);
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			InputState.fillScreen(g, 16711680, 16777215);
			if (textMode > 0) {
				drawDialog(g);
			}
			drawStatusLine(g);
			drawLayer(g, 5);
			if (dialogOpen) {
				drawConversation(g);
			}
			return;
		}
		// Each state draws its own view; popups are drawn last so they are on top.
		switch (GameState.currentState) {
		case 20:
			drawScene(g);
			// While the transition is not done it is drawn instead of the conversation.
			if (!InputState.transitionDone) {
				drawTransition(g);
			} else if (dialogOpen) {
				drawConversation(g);
			}
			drawLayer(g, 6);
			break;
		case 21:
			drawScene(g);
			drawPaused(g);
			break;
		case 22:
			drawStatusLine(g);
			break;
		case 23:
			drawScene(g);
			drawMenu(g);
			break;
		}
		if (textMode > 0) {
			drawDialog(g);
		}
	}

	// Draw the world, every sprite layer and the HUD.
	public final void drawScene(Graphics g) {
		// Draws the world, layer 2, sorted sprites, player effects, layers 3, 1 and 4, trails,
		// cursor, HUD, bars and finally layer 5.
		InputState.drawFrame(g, 1);
		// While GameState.hideWorld is set, a fill replaces the world.
		if (GameState.hideWorld) {
			InputState.fillScreen(g, 0, 16777215);
		} else if (renderWorld) {
			world.draw(g);
			int count = WorldMap.overlays.size();
			for (int i = 0; i < count; i++) {
				Sprite overlay = (Sprite) WorldMap.overlays.elementAt(i);
				overlay.draw(g);
			}
		}
		// activeSprites is already sorted by depth, so it is drawn in list order.
		drawLayer(g, 2);

		int count = activeSprites.size();
		for (int i = 0; i < count; i++) {
			Sprite spr = (Sprite) activeSprites.elementAt(i);
			spr.draw(g);
		}

		// Player effects are drawn after the sorted sprites, so they always appear above them.
		if ((player.effects != null) && (player.effects.size() > 0)) {
			for (int i = 0; i < player.effects.size(); i++) {
				Sprite spr = (Sprite) player.effects.elementAt(i);
				spr.draw(g);
			}
		}
		drawLayer(g, 3);
		drawLayer(g, 1);
		drawLayer(g, 4);
		drawTrails(g);
		if (world.cursorSprite != null) {
			world.cursorSprite.draw(g);
		}
		drawHudButtons(g);
		drawMessages(g);
		drawMonsterBar(g);
		drawQuestLabels(g);
		drawHitCount(g);
		if (activeDialog != null) {
			activeDialog.draw(g);
		}
		if (activeButton != null) {
			activeButton.draw(g);
		}
		InputState.drawFrame(g, -1);
		g.setClip(0, 0, 320, 240);
		// The bars cover the top and bottom barHeight px of the screen.
		if (InputState.barHeight > 0) {
			g.setColor(0);
			g.fillRect(0, 0, 320, InputState.barHeight);
			g.fillRect(0, 240 - InputState.barHeight, 320, InputState.barHeight);
		}
		drawLayer(g, 5);
	}

	// Draw pickup notices and the scrolling message banner.
	private static void drawMessages(Graphics g) {
		// Notices stay for 3000 ms from notificationTimer and are then all cleared together.
		int count = notifications.size();
		if (count > 0) {
			if (System.currentTimeMillis() - notificationTimer > 3000L) {
				notificationTimer = 0L;
				notifications.removeAllElements();
			} else {
				for (int i = 0; i < count; i++) {
					short[] notice = (short[]) notifications.elementAt(i);
					// Type 1 notices stack downward from y 177 by 15 px, and type 3 notices stack
					// upward from y 162.
					switch (notice[0]) {
					case 1:
						if (notice[1] == 0) {
							Assets.heroHealAnim.setFrame(-1);
							Assets.heroHealAnim.draw(g, 273, 177 + i * 15);
						} else {
							Assets.heroHurtAnim.setFrame(-1);
							Assets.heroHurtAnim.draw(g, 273, 177 + i * 15);
						}
						TextUtil.drawNumber(g, Assets.starImage, 285, 166 + i * 15, notice[2], 7, 7);
						break;
					// Skill notices without an icon are skipped.
					case 3: {
						Skill skill = Assets.getSkill(notice[1]);
						if (skill.icon != null) {
							TextUtil.drawImage(g, skill.icon, 264, 162 - i * 15, 0, 0, skill.icon.getWidth(), skill.icon.getHeight(), 0);
							TextUtil.drawNumber(g, Assets.starImage, 285, 166 - i * 15, notice[2], 7, 7);
						}
						break;
					}
					}
				}
			}
		}
		// Only the head of the queue is shown.
		if (messages.size() > 0) {
			String msg = (String) messages.elementAt(0);
			int textWidth = GameData.font.stringWidth(msg);
			// A message narrower than the screen starts centred; a wider one starts at x 0.
			int startX = (textWidth < 320) ? (320 - textWidth >> 1) : 0;
			// textScroll is subtracted as the scroll amount, so the text moves left one pixel per frame
			// once scrolling starts.
			int offsetX = GameData.charWidth - textScroll + startX;
			g.setClip(0, 178, 320, 26);
			g.setColor(-256);
			g.fillRect(0, 178, 320, 26);
			g.setColor(-4144960);
			g.fillRect(1, 179, 318, 24);
			g.setColor(0);
			g.drawString(msg, 0 + offsetX, 180, 0);
			// The clip goes back to the whole screen, so the HUD drawn after the banner shows.
			g.setClip(0, 0, 320, 240);
			// After a 2000 ms hold, the head is removed once it has moved its full width plus one
			// character, and the timer restarts for the next message.
			if (System.currentTimeMillis() - messageTimer > 2000L) {
				if (textScroll >= GameData.charWidth + textWidth) {
					textScroll = 0;
					messageTimer = System.currentTimeMillis();
					messages.removeElementAt(0);
					return;
				}
				textScroll++;
			}
			return;
		}
		messageTimer = 0L;
	}

	// Draw the health bar of the first engaged, visible enemy.
	private static void drawMonsterBar(Graphics g) {
		// Picks the first enemy that is engaged, visible and not dying.
		Enemy target = null;
		for (int i = 0; i < enemies.size(); i++) {
			if (!(enemies.elementAt(i) instanceof Enemy)) {
				continue;
			}
			Enemy enemy = (Enemy) enemies.elementAt(i);
			if ((enemy.engaged) && (!enemy.dying) && (enemy.visible)) {
				target = enemy;
				break;
			}
		}
		// The inner bar is 298 px wide and split into four stacked quarters of health, each in its
		// own colour.
		if ((target != null) && (target.engaged) && (!target.dying) && (target.visible)) {
			g.setClip(10, 201, 300, 5);
			g.setColor(0);
			g.fillRect(10, 201, 300, 5);
			g.setClip(11, 202, 298, 3);
			int hpIndex = Assets.indexOf(Assets.powerKeys, (byte) 4);
			int health = target.powers[hpIndex];
			int maxHealth = target.config.powers[hpIndex];
			// 1192 is four times 298, so full health is four full-width layers.
			int barWidth = health * 1192 / maxHealth;
			int step = maxHealth / 4;
			// With max 400 and 250 health, quarter 2 contains it, so quarter 1's colour fills the
			// bar and quarter 2's covers 745 - 596 = 149 px. Zero health matches no quarter and
			// draws only the frame.
			for (int i = 3; i >= 0; i--) {
				if ((step * i < health) && (step * (i + 1) >= health)) {
					if (i > 0) {
						g.setColor(GameData.rankColors[(i - 1)]);
						g.fillRect(11, 202, 298, 3);
					}
					g.setColor(GameData.rankColors[i]);
					g.fillRect(11, 202, barWidth - 298 * i, 3);
					g.setClip(0, 0, 320, 240);
					return;
				}
			}
		}
	}

	// Draw the frames of every pickup trail.
	private static void drawTrails(Graphics g) {
		// Trail points are in world coordinates and are converted with the world offset.
		int count = trails.size();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				int[][] trail = (int[][]) trails.elementAt(i);
				int k = 3;
				while (k >= 0) {
					// Points with a zero or negative coordinate are skipped, so unset slots draw
					// nothing.
					if ((trail[k][0] > 0) && (trail[k][1] > 0)) {
						TextUtil.drawImage(g, Assets.hitImage, trail[k][0] - world.offsetX, trail[k][1] - world.offsetY, 18 * k, 0, 18, 17, 0);
					}
					k--;
				}
			}
		}
	}

	// Draw the quest progress labels during battle.
	private static void drawQuestLabels(Graphics g) {
		// Entry fields: [1] is the type (2 for a skill, 3 for a gem), [2] the id, [3] the target,
		// and [4] the questCounts index holding the current count.
		if (!Assets.inBattle) {
			return;
		}
		int count = quests.size();
		if (count > 0) {
			int labelColor = 0;
			for (int i = 0; i < count; i++) {
				String str = "";
				// Labels read name(current/target) and are stacked one font row apart from y 40.
				int[] data = (int[]) quests.elementAt(i);
				switch (data[1]) {
				case 2: {
					int skillCount = Assets.skillIds.length;
					for (int j = 0; j < skillCount; j++) {
						if (Assets.skillIds[j] == data[2]) {
							str = new StringBuffer().append(Assets.getSkillName(Assets.skillIds[j])).append("(").append(questCounts[data[4]]).append("/").append(data[3]).append(")").toString();
							break;
						}
					}
					labelColor = 255;
					break;
				}
				case 3: {
					Gem gem = Assets.getGem((short) data[2], false);
					str = new StringBuffer().append(gem.name).append("(").append(questCounts[data[4]]).append("/").append(data[3]).append(")").toString();
					labelColor = 16711680;
					break;
				}
				}
				// Entries of other types, and skills not found, leave the text empty and draw
				// nothing.
				if (str.length() > 0) {
					TextUtil.drawText(g, str, 5, 40 + i * GameData.fontHeight, 20, labelColor);
				}
			}
		}
	}

	// Draw the player's hit counter with image digits in the top right corner.
	private void drawHitCount(Graphics g) {
		// Draws hitCount only in battle and only when it is above 0.
		if ((Assets.inBattle) && (player.hitCount > 0)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(player.hitCount);
			int numLength = buffer.length();
			Image digitsImage;
			Image suffixImage;
			int digitY;
			// The alternate images apply for one frame, and the flag is cleared as it is read.
			if (useAltHud) {
				digitsImage = Assets.digitsImageAlt;
				suffixImage = Assets.suffixImageAlt;
				useAltHud = false;
				digitY = 70;
			} else {
				digitsImage = Assets.digitsImage;
				suffixImage = Assets.suffixImage;
				digitY = 76;
			}
			// The digit strip is 11 equal cells, and digit d is cut from cell d.
			int digitWidth = digitsImage.getWidth() / 11;
			int digitH = digitsImage.getHeight();
			// Right-aligned before the suffix; 3 digits 10 px wide with a 30 px suffix start at x
			// 260.
			int startX = 320 - suffixImage.getWidth() - numLength * digitWidth;
			for (int i = 0; i < numLength; i++) {
				TextUtil.drawImage(g, digitsImage, startX + digitWidth * i, digitY, digitWidth * (buffer.charAt(i) - '0'), 0, digitWidth, digitH, 0);
			}
			TextUtil.drawImage(g, suffixImage, 320 - suffixImage.getWidth(), digitY, 0, 0, suffixImage.getWidth(), suffixImage.getHeight(), 0);
		}
	}

	// Draw every unit that belongs to the given layer.
	private static void drawLayer(Graphics g, int index) {
		// Every unit is cast to Hero, and only those on the requested layer are drawn.
		int count = units.size();
		for (int i = 0; i < count; i++) {
			Hero hero = (Hero) units.elementAt(i);
			if (hero.layer == index) {
				hero.draw(g);
			}
		}
	}

	// Start the swap animation of the two battle buttons.
	public final void startSwap() {
		// Swap progress is driven by updateHudButtons on later frames.
		swapping = true;
		swapFrames = 1;
	}

	// Draw the HUD buttons, the swap buttons in their current order.
	private void drawHudButtons(Graphics g) {
		// Buttons 1 and 3 are hidden while the letterbox bars are showing.
		Button base = Assets.findButton(1);
		if ((base != null) && (InputState.barHeight == 0)) {
			base.draw(g);
		}
		Button extra = Assets.findButton(3);
		if ((extra != null) && (InputState.barHeight == 0)) {
			extra.draw(g);
		}
		// The order follows swapOrder, the same order updateHudButtons used.
		if (Assets.inBattle) {
			Button closeButton = Assets.findButton(2);
			if (closeButton != null) {
				closeButton.draw(g);
			}
			if (InputState.barHeight == 0) {
				switch (swapOrder) {
				case 0: {
					Button leftButton = Assets.findButton(30);
					if (leftButton != null) {
						leftButton.draw(g);
					}
					Button rightButton = Assets.findButton(31);
					if (rightButton != null) {
						rightButton.draw(g);
					}

					break;
				}
				case 1: {
					Button rightButton = Assets.findButton(31);
					if (rightButton != null) {
						rightButton.draw(g);
					}
					Button leftButton = Assets.findButton(30);
					if (leftButton != null) {
						leftButton.draw(g);
					}

					break;
				}
				}
			}
		}
	}

	// Draw the system menu and its open sub-panels.
	private void drawMenu(Graphics g) {
		// The tab button is taken from menuCursor[0], so the cursor must exist before the buttons
		// are drawn.
		if (menuCursor != null) {
			if (tabBar != null) {
				tabBar.draw(g);
			}
			if (tabPanels != null) {
				tabPanels[menuCursor[0]].draw(g);
			}
		}
		if (levelButton != null) {
			levelButton.draw(g);
		}
		if (upgradeButton != null) {
			upgradeButton.draw(g);
		}
		if (GameState.slotButton != null) {
			GameState.slotButton.draw(g);
		}
		if (GameState.optionsButton != null) {
			GameState.optionsButton.draw(g);
		}
		if (GameState.helpButton != null) {
			GameState.helpButton.draw(g);
		}
		if (activeButton != null) {
			activeButton.draw(g);
		}
	}

	// Queue a banner message; optionally skip duplicates or replace the shown message.
	public static void showMessage(String msg, boolean duplicate, boolean instant) {
		// A null message is ignored.
		if (msg == null) {
			return;
		}
		int count = messages.size();
		// The first message in an empty queue starts the hold timer.
		if (count == 0) {
			messageTimer = System.currentTimeMillis();
		}
		boolean found = false;
		// With duplicate set, a message already queued is not added again.
		if ((duplicate) && (count > 0)) {
			for (int i = 0; i < count; i++) {
				if (messages.elementAt(i).equals(msg)) {
					found = true;
					break;
				}
			}
			if (found) {
				return;
			}
		}
		// With instant set, the shown message is replaced and its scroll and hold restart.
		if ((instant) && (count > 0)) {
			textScroll = 0;
			messageTimer = System.currentTimeMillis();
			messages.setElementAt(msg, 0);
		} else {
			messages.addElement(msg);
		}
	}

	// Spawn a copy of the enemy and request a re-sort.
	public final void addEnemy(Enemy enemy) {
		// The spawned copy is appended unsorted to both lists, and the re-sort request places it
		// by depth on the next refresh.
		Enemy created = enemy.spawn();
		enemies.addElement(created);
		activeSprites.addElement(created);
		// No sprite is passed, so this only requests the refresh.
		queueSprite(true, null);
	}

	// Remove the enemy from play and clear the flag on the matching live enemy.
	public static void removeEnemy(Enemy enemy) {
		// Looks up a living enemy whose config id equals the given enemy's kind and clears its
		// spawned flag, then removes the given enemy from both lists and destroys it.
		Enemy removed = (Enemy) findUnit(enemies, enemy.kind, 2);
		removed.spawned = false;
		enemies.removeElement(enemy);
		activeSprites.removeElement(enemy);
		enemy.destroy();
	}
}
