/*
 * Tests SmsPayment.createPayment on the shipped /dcn.bin, which is in short-code mode: the filled
 * request, the messages of bad arguments, and the rules it rests on (the amount match over the
 * code list, the base-62 packing of the ids, the #MONEY# prompt). SmsPayment reads /dcn.bin
 * through Object's class, which on Java 9 and later looks only inside java.base; MicroEmulator's
 * MIDlet class loader rewrites that lookup to the MIDlet's resources, so SmsPayment is loaded
 * through it, as the emulator runs the game, and PaymentInfo is read by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

public class SmsPaymentTest {

	private static Method createPayment;

	// Load SmsPayment through MicroEmulator's MIDlet class loader, which leaves to its parent
	// the emulator's Injected and the JDK's base of generated reflection accessors.
	@BeforeClass
	public static void loadAsMidlet() throws Exception {
		MIDletClassLoader loader = new MIDletClassLoader(SmsPaymentTest.class.getClassLoader());
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
		loader.addURL(PaymentInfo.class.getProtectionDomain().getCodeSource().getLocation());
		MIDletResourceLoader.classLoader = loader;
		createPayment = loader.loadClass("unnamed.SmsPayment").getMethod("createPayment",
				String.class, String.class, String.class, String.class, int.class);
	}

	// Call createPayment and return the PaymentInfo, rethrowing what it throws.
	private static Object pay(String cp, String game, String chan, String model, int amount) throws Exception {
		try {
			return createPayment.invoke(null, cp, game, chan, model, amount);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	// Read a field of a PaymentInfo.
	private static Object get(Object info, String name) throws Exception {
		return info.getClass().getField(name).get(info);
	}

	// Assert that createPayment throws IllegalArgumentException with the message.
	private static void assertRefused(String message, String cp, String game, String chan, String model, int amount) throws Exception {
		try {
			pay(cp, game, chan, model, amount);
			fail("accepted " + cp + " " + game + " " + chan + " " + model + " " + amount);
		} catch (IllegalArgumentException e) {
			assertEquals(message, e.getMessage());
		}
	}

	// The shipped file gives a filled request: numbers, body, price, prompt, one message.
	@Test
	public void shippedFileGivesFilledPayment() throws Exception {
		Object info = pay("101", "202", "01", "001", 10);
		assertEquals("8700", get(info, "phoneNumber"));
		String body = (String) get(info, "contentInsuranceFee");
		assertTrue(body, body.matches("901[01]0gSj3"));
		assertEquals(Integer.valueOf(10), get(info, "price"));
		assertTrue(((String) get(info, "promptFee")).indexOf("10.000") >= 0);
		assertEquals(Integer.valueOf(1), get(info, "fee"));
		assertEquals("8000", get(info, "freePhoneNumber"));
		assertEquals(body, get(info, "freeContent"));
		assertEquals(Boolean.TRUE, get(info, "isFree"));
	}

	// Bad ids and an odd, zero or too large amount are refused with the code's messages.
	@Test
	public void badArgumentsAreRefused() throws Exception {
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
	public void codeIsPickedAmongThoseOfTheAmount() throws Exception {
		boolean first = false, second = false;
		for (int i = 0; i < 60; i++) {
			String code = ((String) get(pay("101", "202", "01", "001", 10), "contentInsuranceFee")).substring(0, 4);
			assertTrue(code, code.equals("9010") || code.equals("9011"));
			first |= code.equals("9010");
			second |= code.equals("9011");
			assertTrue(((String) get(pay("101", "202", "01", "001", 20), "contentInsuranceFee")).startsWith("9020"));
		}
		assertTrue(first && second);
		assertRefused("Phải cung cấp ít nhất một mã phí", "101", "202", "01", "001", 4);
	}

	// In short-code mode cpId, gameId and the file's channel are packed into five base-62
	// characters, zero-padded; the channel and model settings do not enter the body.
	@Test
	public void idsArePackedInFiveBase62Characters() throws Exception {
		assertEquals("9020" + "0pneb", get(pay("123", "456", null, null, 20), "contentInsuranceFee"));
		assertEquals("9020" + "00001", get(pay("000", "000", "99", "999", 20), "contentInsuranceFee"));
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
		assertEquals(desc.replace("#MONEY#", "20"), get(pay("101", "202", "01", "001", 20), "promptFee"));
	}
}
