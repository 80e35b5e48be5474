package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: codecs, roster parsing, emoticons, list scrolling, text wrapping. */
public class RulesTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Phone.start();
	}

	@Test
	public void codecs() throws Exception {
		assertEquals("aA\u00c3\u00a9", AppContext.decodeControl("a\u000141\u0001c3\u0001a9"));
		assertEquals("aA\u00e9", AppContext.decodeUtf8(AppContext.decodeControl("a\u000141\u0001c3\u0001a9")));
		assertEquals("ab\u00014", AppContext.decodeControl("ab\u00014"));
		assertEquals("Carol C.", AppContext.urlDecode("Carol%20C%2e"));
		assertEquals("%zz a%4", AppContext.urlDecode("%zz a%4"));
		assertEquals("a%20b%2f\u007f", AppContext.urlEncode("a b/\u007f"));
		assertEquals("%c3%a9", AppContext.urlEncode(AppContext.encodeUtf8("\u00e9")));
		assertEquals("Caf\u00e9", AppContext.decodeUtf8(AppContext.encodeUtf8("Caf\u00e9")));
		assertEquals("a%7fb", AppContext.replaceChar('\u007f', "%7f", "a\u007fb"));
		assertArrayEquals(new String[] { "a", "", "b" }, AppContext.splitWords("a  b"));
		assertEquals(0, AppContext.splitWords("").length);
	}

	@Test
	public void rosterParsesOkRedirectAndError() throws Exception {
		Roster roster = new Roster();
		assertNull(roster.parseResponse("ok 5 900 2 Old%20friends 2 bob@x Bob carol@x Caf%c3%a9 Work 1 bob@x Bob"));
		assertEquals(5, roster.index);
		assertEquals(900, roster.checksum);
		assertEquals(2, roster.getContactCount());
		ContactGroup friends = (ContactGroup) roster.groups.elementAt(0);
		ContactGroup work = (ContactGroup) roster.groups.elementAt(1);
		assertEquals("Old friends", friends.name);
		assertEquals("Caf\u00e9", roster.findContact("carol@x").label);
		assertSame(friends.contacts.elementAt(0), work.contacts.elementAt(0));
		assertEquals("server9.example", roster.parseResponse("redirect server9.example"));
		assertEquals(0, roster.groups.size());
		try {
			roster.parseResponse("Wrong password");
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void emoticonShortcutsBecomeIconChars() throws Exception {
		EmoticonTable table = AppContext.emoticons;
		assertEquals("hi \uFFFC \uFFFD \uFFF9", table.replaceEmoticons("hi :-) :) ;)"));
		assertEquals(4, table.uniqueCount());
		assertEquals(":(", table.getCode(1));
	}

	@Test
	public void scrollListSelectsAndScrollsPastTheView() throws Exception {
		ScrollList list = new ScrollList(false, 100);
		Panel[] rows = new Panel[10];
		for (int i = 0; i < rows.length; i++)
			list.add(rows[i] = new Panel(0, 0, 50, 20));
		for (int i = 0; i < 6; i++)
			assertTrue(list.selectNext());
		assertSame(rows[6], list.selectedItem());
		list.paintItem(Image.createImage(100, 100).getGraphics());
		// 10 px margins for the arrows leave room for 4 rows: 3 to 6
		assertEquals(10, rows[3].y);
		assertEquals(1, rows[6].selected);
		for (int i = 0; i < 4; i++)
			assertTrue(list.selectPrevious());
		list.paintItem(Image.createImage(100, 100).getGraphics());
		assertEquals(10, rows[2].y);
		while (list.selectNext())
			;
		assertSame(rows[9], list.selectedItem());
		assertFalse(list.selectNext());
	}

	@Test
	public void scrollListKeepsTheSelectionShown() throws Exception {
		ScrollList list = new ScrollList(false, 100);
		Panel first = new Panel(0, 0, 50, 20);
		list.insert(first);
		assertSame(first, list.selectedItem());
		Panel[] rows = new Panel[8];
		for (int i = 0; i < rows.length; i++)
			list.add(rows[i] = new Panel(0, 0, 50, 20));
		for (int i = 0; i < 5; i++)
			list.selectNext();
		for (int i = 0; i < 3; i++)
			list.selectPrevious();
		// rows[1] is selected and first shown; removing it selects rows[0], which must be shown
		list.removeSelected();
		list.paintItem(Image.createImage(100, 100).getGraphics());
		assertEquals(1, rows[0].selected);
		assertEquals(10, rows[0].y);
		// a row taller than the view between the margins ends up first shown
		Panel tall = new Panel(0, 0, 50, 90);
		list.add(tall);
		while (list.selectNext())
			;
		assertSame(tall, list.selectedItem());
		list.paintItem(Image.createImage(100, 100).getGraphics());
		assertEquals(10, tall.y);
	}

	@Test
	public void textViewWrapsLongWordAndKeeps35Lines() throws Exception {
		WrappedTextView view = new WrappedTextView(0, 0, 60, 100, "");
		String word = "abcdefghijklmnopqrstuvwxyz";
		view.setText(word);
		Vector<?> lines = (Vector<?>) Phone.field(view, "lines");
		StringBuilder joined = new StringBuilder();
		for (int i = 1; i < lines.size(); i++)
			joined.append(lines.elementAt(i).toString().substring(1));
		assertTrue(lines.size() > 2);
		assertEquals(word, joined.toString());
		for (int i = 0; i < 40; i++)
			view.setText("n" + i);
		lines = (Vector<?>) Phone.field(view, "lines");
		assertEquals(35, lines.size());
		assertEquals("\uFFFEn39", lines.lastElement().toString());
	}
}
