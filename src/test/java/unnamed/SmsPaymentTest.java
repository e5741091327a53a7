/*
 * Tests SmsPayment.createPayment on the shipped /dcn.bin, which is in short-code mode: the filled
 * request, the messages of bad arguments, and the rules it rests on (the amount match over the
 * code list, the base-62 packing of the ids, the #MONEY# prompt).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;

import org.junit.Test;

public class SmsPaymentTest {

	// Call createPayment.
	private static PaymentInfo pay(String cp, String game, String chan, String model, int amount) {
		return SmsPayment.createPayment(cp, game, chan, model, amount);
	}

	// Assert that createPayment throws IllegalArgumentException with the message.
	private static void assertRefused(String message, String cp, String game, String chan, String model, int amount) {
		try {
			pay(cp, game, chan, model, amount);
			fail("accepted " + cp + " " + game + " " + chan + " " + model + " " + amount);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	// The shipped file gives a filled request: numbers, body, price, prompt, one message.
	@Test
	public void shippedFileGivesFilledPayment() {
		PaymentInfo info = pay("101", "202", "01", "001", 10);
		assertEquals("8700", info.phoneNumber);
		String body = info.contentInsuranceFee;
		assertTrue(body, body.matches("901[01]0gSj3"));
		assertEquals(10, info.price);
		assertTrue(info.promptFee.indexOf("10.000") >= 0);
		assertEquals(1, info.fee);
		assertEquals("8000", info.freePhoneNumber);
		assertEquals(body, info.freeContent);
		assertTrue(info.isFree);
	}

	// Bad ids and an odd, zero or too large amount are refused with the code's messages.
	@Test
	public void badArgumentsAreRefused() {
		String ids = "Nhà sản xuất, ID tro\u0300 chơi không hơ\u0323p lê\u0323 !";
		assertRefused(ids, "10", "202", "01", "001", 10);
		assertRefused(ids, "101", "2x2", "01", "001", 10);
		assertRefused("ID không hơ\u0323p lê\u0323!", "101", "202", "1", "001", 10);
		assertRefused("ID mô hình không hợp lệ!", "101", "202", "01", "0a1", 10);
		String amount = "Số tiền thanh toán không hợp lệ!";
		assertRefused(amount, "101", "202", "01", "001", 11);
		assertRefused(amount, "101", "202", "01", "001", 0);
		assertRefused(amount, "101", "202", "01", "001", 32);
	}

	// Only the codes listed for the amount are picked, each of them; no listed code is refused.
	@Test
	public void codeIsPickedAmongThoseOfTheAmount() {
		boolean first = false, second = false;
		for (int i = 0; i < 60; i++) {
			String code = pay("101", "202", "01", "001", 10).contentInsuranceFee.substring(0, 4);
			assertTrue(code, code.equals("9010") || code.equals("9011"));
			first |= code.equals("9010");
			second |= code.equals("9011");
			assertTrue(pay("101", "202", "01", "001", 20).contentInsuranceFee.startsWith("9020"));
		}
		assertTrue(first && second);
		assertRefused("Phải cung cấp ít nhất một mã phí", "101", "202", "01", "001", 4);
	}

	// In short-code mode cpId, gameId and the file's channel are packed into five base-62
	// characters, zero-padded; the channel and model settings do not enter the body.
	@Test
	public void idsArePackedInFiveBase62Characters() {
		assertEquals("9020" + "0pneb", pay("123", "456", null, null, 20).contentInsuranceFee);
		assertEquals("9020" + "00001", pay("000", "000", "99", "999", 20).contentInsuranceFee);
	}

	// The prompt is the file's DJSMSDesc3 line, not shifted, with #MONEY# replaced by the amount.
	@Test
	public void promptReplacesMoneyMark() throws Exception {
		InputStream in = SmsPaymentTest.class.getResourceAsStream("/dcn.bin");
		String file = new String(in.readAllBytes(), "UTF-8");
		in.close();
		int start = file.indexOf("DJSMSDesc3:") + 11;
		String desc = file.substring(start, file.indexOf('\n', start));
		assertTrue(desc.indexOf("#MONEY#") >= 0);
		assertEquals(desc.replace("#MONEY#", "20"), pay("101", "202", "01", "001", 20).promptFee);
	}
}
