/*
 * Text, number and image helpers shared by the screens, plus the two record-store helpers that
 * keep an int array in one record of a store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TextUtil {

	private static final Random random = new Random();

	// Wrap text into lines no wider than width; '|' and '\n' force a line break.
	public static String[] wrap(Font font, String text, int width) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int lastSpace = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if ((c == '|') || (c == '\n')) {
				lines.addElement(line.toString());
				line.setLength(0);
				lastSpace = -1;
				continue;
			}
			line.append(c);
			if (c == ' ') {
				lastSpace = line.length() - 1;
			}
			if ((font.stringWidth(line.toString()) > width) && (line.length() > 1)) {
				// Break at the last space of the line, or before this character when there is none.
				int cut = (lastSpace > 0) ? lastSpace : line.length() - 1;
				lines.addElement(line.toString().substring(0, cut));
				String rest = line.toString().substring(cut);
				line.setLength(0);
				line.append(rest.trim());
				lastSpace = -1;
			}
		}
		if ((line.length() > 0) || (lines.size() == 0)) {
			lines.addElement(line.toString());
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Split text at every separator; the pieces between separators may be empty.
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int at;
		while ((at = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, at));
			start = at + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// Draw a string in a colour; anchor 0 is the top left corner.
	public static void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
		g.setColor(color);
		g.drawString(s, x, y, (anchor == 0) ? (Graphics.TOP | Graphics.LEFT) : anchor);
	}

	// Draw a region of an image with a transform, its top left corner at x, y.
	public static void drawImage(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
		g.drawRegion(image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draw a number with a strip of digit cells, digit d cut from cell d.
	public static void drawNumber(Graphics g, Image digits, int x, int y, int value, int cellW, int cellH) {
		String text = String.valueOf(value);
		for (int i = 0; i < text.length(); i++) {
			int d = text.charAt(i) - '0';
			if ((d >= 0) && (d <= 9)) {
				drawImage(g, digits, x + i * cellW, y, d * cellW, 0, cellW, cellH, 0);
			}
		}
	}

	// Integer square root: the largest r with r * r <= value.
	public static long sqrt(long value) {
		if (value <= 0) {
			return 0;
		}
		long r = value;
		long next = (r + 1) >> 1;
		while (next < r) {
			r = next;
			next = (r + value / r) >> 1;
		}
		return r;
	}

	// A random number from min up to but not including max.
	public static int randomInt(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	// Write the values into record recordId of a record store, adding records up to it as needed.
	public static void saveValue(int[] values, String record, int recordId) {
		RecordStore store = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.length);
			for (int i = 0; i < values.length; i++) {
				out.writeInt(values[i]);
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(record, true);
			while (store.getNextRecordID() <= recordId) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(recordId, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(store);
		}
	}

	// Read the values saved by saveValue back into the array; false when nothing was saved there.
	public static boolean loadValue(int[] values, String record, int recordId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(record, false);
			byte[] data = store.getRecord(recordId);
			if (data == null) {
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int count = in.readInt();
			for (int i = 0; (i < count) && (i < values.length); i++) {
				values[i] = in.readInt();
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			close(store);
		}
	}

	// Close a record store, ignoring a null one.
	static void close(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	// Format a time in milliseconds as day/month hour:minute.
	public static String formatTime(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		StringBuffer sb = new StringBuffer();
		sb.append(twoDigits(c.get(Calendar.DAY_OF_MONTH))).append('/').append(twoDigits(c.get(Calendar.MONTH) + 1));
		sb.append(' ').append(twoDigits(c.get(Calendar.HOUR_OF_DAY))).append(':').append(twoDigits(c.get(Calendar.MINUTE)));
		return sb.toString();
	}

	// A number below 100 as two digits.
	private static String twoDigits(int n) {
		return (n < 10) ? "0" + n : String.valueOf(n);
	}
}
