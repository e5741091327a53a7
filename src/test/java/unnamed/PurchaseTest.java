package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

// The unlocks (panel 15's is in ShopTest) build the payment from /dcn.bin and the JAD,
// the emulator refuses the SMS, the player is told and the flag stays 0; a set flag only says so.
public class PurchaseTest {

	static final String REFUSED = "Kh\u00f4ng g\u1eedi \u0111\u01b0\u1ee3c tin nh\u1eafn";

	private static final String ON = "T\u00ednh n\u0103ng \u0111\u01b0\u1ee3c b\u1eadt";

	@Before
	public void start() {
		newGame();
		atFrame(() -> {
			GameScreen.flags[4] = 100;
			GameState.saveData.flags[1] = 0;
			GameState.saveData.flags[3] = 0;
		});
	}

	// Assert that the shown popup starts with the text, then close it.
	private static void assertPopup(String text) {
		String shown = popup();
		assertNotNull("a popup is shown", shown);
		assertTrue(shown, shown.startsWith(text));
		press(FIRE);
		assertNull(popup());
	}

	@Test
	public void heroTabOptionFiveIsRefusedUnpaid() {
		press(LEFT_SOFT);
		press(DOWN);
		press(DOWN);
		press(RIGHT);
		assertEquals(5, GameScreen.menuCursor[1]);
		press(FIRE);
		assertPopup(REFUSED);
		assertEquals(0, GameState.saveData.flags[1]);
		atFrame(() -> GameState.saveData.flags[1] = 1);
		press(FIRE);
		assertPopup(ON);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
	}

	@Test
	public void exchangeTabOptionZeroIsRefusedUnpaid() {
		press(RIGHT_SOFT);
		assertEquals(23, GameState.currentState);
		assertEquals(5, GameScreen.menuCursor[0]);
		press(DOWN);
		press(FIRE);
		assertPopup(REFUSED);
		assertEquals(0, GameState.saveData.flags[3]);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
	}
}
