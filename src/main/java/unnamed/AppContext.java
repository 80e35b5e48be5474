package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Central holder for variables and helper methods used throughout the
 * application.
 */
public final class AppContext {
	/**
	 * List of server addresses.
	 */
	public static final String[] servers = new String[] { "server2.example",
			"server1.example"};
	/**
	 * Global display object; set once and then read-only.
	 */
	public static Display display;
	/**
	 * Established connection object, if any.
	 */
	public static ChatClient connection;
	/**
	 * Own contact list reference.
	 */
	public static Roster roster;
	/**
	 * Session settings and storage.
	 */
	public static SessionStore session;
	/**
	 * Global application state. Should never be accessed other than to read for
	 * shutdown/pause/resume.
	 */
	public static AppState state;
	/**
	 * Application object reference, used to call notifyDestroyed().
	 */
	public static MIDlet midlet;
	/**
	 * Global controller reference
	 */
	public static MsnClient controller;
	/**
	 * Screen dimensions for canvas display.
	 */
	public static int canvasWidth, canvasHeight;
	/**
	 * Emoticon table, loaded by start(...).
	 */
	public static EmoticonTable emoticons;
	/**
	 * Online status icons.
	 */
	public static Image[] onlineIcons = new Image[7];
	/**
	 * Group open/closed icons.
	 */
	public static Image[] groupIcons = new Image[2];
	/**
	 * Time when application was started. Used by elapsedMillis() to keep the
	 * startTime variable private.
	 */
	private static long startTime;
	/**
	 * Global initialized flag, initially false.
	 */
	public static boolean initialized = false;
	/**
	 * Escape character used to represent control characters in protocol.
	 */
	public static char escapeChar = 1;

	/**
	 * Start up the application. This method is called after the session store
	 * has been loaded.
	 * 
	 * @param midlet Application object reference, used to call notifyDestroyed()
	 * @param display Display object related to state
	 * @param state Global application state
	 * @param controller Reference to main controller
	 * @param session Loaded session store
	 */
	public static void start(MIDlet midlet, Display display, AppState state,
			MsnClient controller, SessionStore session) throws Exception {
		// The start time is marked first so that elapsedMillis is valid for anything created
		// during startup.
		AppContext.markStartTime();
		// load default empty services
		AppContext.initServices();
		AppContext.session = session;
		AppContext.display = display;
		AppContext.state = state;
		AppContext.midlet = midlet;
		AppContext.controller = controller;
		loadIcons();
		emoticons = new EmoticonTable();
		// start up a ScreenCanvas to get screen dimensions
		ScreenCanvas sc = new ScreenCanvas();
		// showScreen needs the display field set above; calling it before that assignment would
		// fail.
		AppContext.showScreen(sc);
		// wait until it gets painted
		while (!sc.painted)
			Thread.sleep(500);
		// retrieve data from ScreenCanvas object
		canvasWidth = sc.width;
		// The sleep loop above blocks startup until the canvas has painted, so these values are
		// real sizes rather than zero.
		canvasHeight = sc.height;
	}

	/**
	 * Initialize the connection and roster to new empty objects. Called as part
	 * of start(...).
	 */
	public static void initServices() {
		// The connection and roster are always replaced together, so neither can survive a reset
		// tied to the other.
		connection = new ChatClient();
		roster = new Roster();
	}

	/**
	 * Record the current time in the startTime variable.
	 */
	private static void markStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Get the number of milliseconds since the startTime marked by
	 * markStartTime().
	 */
	public static int elapsedMillis() {
		// The difference is cast to int, which wraps after about 24.8 days of running (2^31 ms).
		return (int) (System.currentTimeMillis() - startTime);
	}

	/**
	 * Present the given displayable object to the user. Does not return until
	 * the display has actually switched to given screen.
	 * 
	 * @param d displayable object to show
	 */
	public static void showScreen(final Displayable d) {
		// make the given displayable object current
		display.setCurrent(d);
		// wait until the display actually shows this displayable object
		while (display.getCurrent() != d) {
			// The wait has no timeout; if the display never shows d, this loop never ends.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Show a warning message, e.g., an exception or error description.
	 * 
	 * @param text warning text to show user
	 */
	public static void showError(String text) {
		// Alert.FOREVER keeps the alert up until the user dismisses it, so this call blocks until
		// then.
		showAlert(text, "Warning", AlertType.ERROR, Alert.FOREVER);
	}

	private static void showAlert(String text, String title, AlertType type,
			int time) {
		// remember where we were
		Displayable prevScreen = display.getCurrent();
		Alert a = new Alert(title, text, null, type);
		a.setTimeout(time);
		AppContext.showScreen(a);
		// Waits until the user dismisses the alert before the old screen is put back.
		while (display.getCurrent() == a) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		}
		AppContext.showScreen(prevScreen);
	}

	/**
	 * Show the given question to the user in a confirmation dialog and wait
	 * for the answer.
	 * 
	 * @param question question to confirm
	 * @return the answer of the confirmation dialog
	 */
	public static boolean confirm(String question) throws Exception {
		ConfirmDialog cd = new ConfirmDialog(question);
		return cd.waitForAnswer();
	}

	/**
	 * Given an MSN message text in fixed format, replace all escape codes with
	 * the appropriate Unicode codes. Returns the given string unchanged if it
	 * contains a malformed escape.
	 * 
	 * @param s string to interpret
	 * @return decoded text
	 */
	public static String decodeControl(String s) {
		return decodeEscapes(escapeChar, s);
	}

	/**
	 * Given a URL-encoded message text, replace all % escape codes with the
	 * appropriate character codes. Returns the given string unchanged if it
	 * contains a malformed escape.
	 * 
	 * @param s string to interpret
	 * @return decoded text
	 */
	public static String urlDecode(String s) {
		return decodeEscapes('%', s);
	}

	/**
	 * Given an escape character, translate all escape sequences (escape
	 * character followed by two hex digits) in the given string into the
	 * corresponding characters. Aborts and returns the given string on a
	 * malformed escape.
	 * 
	 * @param escapeChar escape character to expect in the given string; for
	 *          example, % for URL
	 * @param s string to decode
	 * @return decoded string object
	 */
	private static String decodeEscapes(char escapeChar, String s) {
		final int NORMAL = 0;
		final int ESCAPED = 1;
		int state = NORMAL;
		StringBuffer buf = new StringBuffer();
		int i = 0;
		// Example with escapeChar '%': "a%41b" gives "aAb", while "a%4" makes substring throw and
		// returns "a%4" unchanged, as does "a%" at the end.
		while (i < s.length()) {
			if (state == NORMAL) {
				char c = s.charAt(i);
				if (c == escapeChar) {
					state = ESCAPED;
				} else {
					buf.append(c);
				}
			} else { // state is ESCAPED
				try {
					// Exactly two hex digits are read; a code such as "FF" becomes the single char
					// U+00FF.
					String hex = s.substring(i, i + 2 /* hex */);
					int code = Integer.parseInt(hex, 16);
					buf.append((char) code);
					state = NORMAL;
					// skip the last character
					i++;
				} catch (Exception e) {
					// error: stop and return given string
					return s;
				}
			}
			// Together with the i++ in the escaped branch, this moves past both hex digits.
			i++;
		}
		return state == NORMAL ? buf.toString() : s;
	}

	/**
	 * Search the given string and replace any occurrences of the given char
	 * with the given replacement string.
	 * 
	 * @param c character to replace
	 * @param replaceWith replacement string
	 * @param text string to search and replace
	 * @return new string with the replacements made
	 */
	public static String replaceChar(char c, String replaceWith, String text) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == c) {
				buf.append(replaceWith);
			} else {
				buf.append(text.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Helper function that splits a string into a series of sub strings
	 * delimited by a <i>space</i> character.
	 * 
	 * @param text string to split
	 * @return array of words; left-most item is at position 0
	 */
	public static String[] splitWords(String text) throws Exception {
		// scan input string
		int count = 0;
		int startpos = 0;
		Vector words = new Vector(10, 10);
		// An empty string gives an empty array; two spaces in a row give an empty word, so "a  b"
		// yields "a", "", "b".
		while (startpos < text.length()) {
			// search for next space char
			String txt;
			int stopspace = text.indexOf(" ", startpos);
			// no more spaces means this is the last word
			if (stopspace == -1) {
				txt = text.substring(startpos, text.length());
				startpos = text.length();
			} else { // add the word to the list
				txt = text.substring(startpos, stopspace);
				startpos = stopspace + 1;
			}
			// add string object as an element
			words.addElement(txt);
			// we counted a word
			count++;
		}
		String a[] = new String[count];
		for (int i = 0; i < count; i++)
			a[i] = (String) words.elementAt(i);
		return a;
	}

	/**
	 * Loads the online status and group icons from the application resources.
	 */
	private static void loadIcons() throws Exception {
		try {
			// Icon files are numbered online0 to online6 to match the array of length 7.
			for (int i = 0; i < onlineIcons.length; i++) {
				String iconFilename = ("/icons/online" + i + ".png");
				onlineIcons[i] = Image.createImage(iconFilename);
			}
			groupIcons[0] = Image.createImage("/icons/g_open.png");
			groupIcons[1] = Image.createImage("/icons/g_closed.png");
		} catch (Exception e) {
			// unable to load any resources
			Assert.check(false, "Failed to load resources");
		}
	}

	/**
	 * Encode the given Unicode string into UTF-8, and stick it into a String
	 * object. Ensure that each byte in the UTF-8 corresponds to one char of the
	 * output String object, so that length() matches length in bytes. Does not
	 * throw exceptions; may return the unchanged string object if UTF-8 encoding
	 * failed.
	 */
	public static String encodeUtf8(String s) {
		// .getBytes("UTF-8") throws the exception; catch it and return original
		byte b[];
		try {
			b = s.getBytes("UTF-8");
		} catch (Exception e) {
			// encoding failure; return original string
			return s;
		}
		// make a copy
		String output = new String();
		// Each signed byte is cast to char, so bytes of 0x80 and above become chars from U+FF80 to
		// U+FFFF rather than 0x80 to 0xFF.
		for (int i = 0; i < b.length; i++)
			output += (char) b[i];
		return output;
	}

	/**
	 * Decode the given String, which is assumed to be UTF-8 data encoded into
	 * 1-character bytes, and decode into the Unicode characters. If decoding
	 * failed, the string is returned unchanged.
	 */
	public static String decodeUtf8(String s) {
		// convert the given string to a byte array of the same length
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < s.length(); i++)
			bytes[i] = (byte) s.charAt(i);
		// create and return a new string object by decoding from the byte array
		String output;
		try {
			output = new String(bytes, "UTF-8");
		} catch (Exception e) {
			// error: just return the original string
			output = s;
		}
		return output;
	}

	/**
	 * Encode the given string object using URL-encoding, and return the encoded
	 * String object. Digits, letters and DEL are kept; every other character is
	 * written as % followed by the hex code of its low byte.
	 */
	public static String urlEncode(String txt) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < txt.length(); i++) {
			// Only ASCII letters, digits and char 127 are copied; a space, for example, becomes
			// "%20".
			if (((txt.charAt(i) >= '0') && (txt.charAt(i) <= '9'))
					|| ((txt.charAt(i) >= 'A') && (txt.charAt(i) <= 'Z'))
					|| ((txt.charAt(i) >= 'a') && (txt.charAt(i) <= 'z'))
					|| (txt.charAt(i) == /* DEL */(char) 127)) {
				buf.append(txt.charAt(i));
			} else {
				// Only the low byte is encoded, so chars above 0xFF lose their high byte;
				// single-digit hex gets a leading zero below.
				String code = Integer.toHexString(toUnsigned((byte) txt.charAt(i)));
				if (code.length() == 1)
					code = "0" + code;
				buf.append("%" + code);
			}
		}
		return buf.toString();
	}

	/**
	 * Converts the given byte to an unsigned integer. For example, given 0xff,
	 * this function returns 255 = 0xff.
	 * 
	 * @param b byte to interpret as unsigned integer
	 * @return unsigned integer value
	 */
	private static int toUnsigned(byte b) {
		return b & 0xff;
	}
}
