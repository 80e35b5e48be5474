/*
 * Walks through the contact list after one login, with tests in name order sharing the screen and
 * roster. It opens and closes groups, shows presence icons and the online filter, adds and deletes
 * a contact, sends email after an advertisement, and sends the busy state while paused. rows and
 * selected read the screen's private list by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.valtetor.eMSNLite.Main.MSN;

/** The contact list: groups, presence, add, delete, email, advertisement and busy state. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactListTest {
	private static ContactScreen screen;

	@BeforeClass
	public static void logIn() throws Exception {
		// The login answer is index, checksum and group count. Each group follows as name, contact
		// count, then address and URL-encoded nick pairs. Empty has no contacts.
		screen = Phone.loggedIn("ok 7 3000 2 Friends 3 bob@example.com Bob carol@example.com Carol%20C "
				+ "dave@example.com Dave Empty 0");
	}

	/** The rows of the list, as it shows them; groups in brackets. */
	private static List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		for (Object row : (Vector<?>) Phone.field(Phone.field(screen, "tree"), "items"))
			rows.add(row instanceof ContactGroup ? "[" + ((ContactGroup) row).name + "]" : ((MenuItem) row).label);
		return rows;
	}

	private static Object selected() throws Exception {
		return ((ScrollList) Phone.field(screen, "tree")).selectedItem();
	}

	@Test
	public void a_groupsOpenAndClose() throws Exception {
		// The Empty group, having no contacts, gets no row.
		assertEquals(Arrays.asList("[Friends]"), rows());
		Phone.press("Open group");
		Phone.until(() -> selected() instanceof MenuItem);
		assertEquals(Arrays.asList("[Friends]", "Bob", "Carol C", "Dave"), rows());
		// Three steps up lead from the selected contact back to the group row.
		for (int i = 0; i < 3; i++)
			Phone.key(screen, Canvas.UP);
		assertTrue(selected() instanceof ContactGroup);
		Phone.press("Close group");
		Phone.until(() -> rows().size() == 1);
	}

	@Test
	public void b_presenceAndShowOnline() throws Exception {
		// ILN marks Bob and Dave online at first. NLN BSY makes Carol busy, and FLN takes Dave
		// offline; the icon indexes below are 0 online, 1 busy, 2 offline.
		Phone.deliver("6 ILN 0 NLN bob@example.com Bob 0 ", "6 ILN 0 NLN dave@example.com Dave 0 ",
				"5 NLN BSY carol@example.com Carol%20C 0 ", "2 FLN dave@example.com ");
		assertEquals(0, AppContext.roster.findContact("bob@example.com").iconIndex);
		assertEquals(1, AppContext.roster.findContact("carol@example.com").iconIndex);
		assertEquals(2, AppContext.roster.findContact("dave@example.com").iconIndex);
		Phone.press("Show online contacts");
		// The online filter lists Bob and busy Carol flat, without group rows.
		Phone.until(() -> rows().equals(Arrays.asList("Bob", "Carol C")));
		Phone.press("Show all contacts");
		Phone.until(() -> rows().equals(Arrays.asList("[Friends]")));
	}

	@Test
	public void c_addContact() throws Exception {
		Phone.press("Add MSN contact");
		((TextField) Phone.await(TextPrompt.class).get(0)).setString("eve@example.com");
		Phone.press("Ok");
		Phone.sent("add\u007feve@example.com");
		// An eADD with address and nick confirms the add. "eADD none" below reports a failure.
		Phone.deliver("3 eADD eve@example.com Eve ");
		assertEquals("Adding new contact: Eve", Phone.alert());
		Phone.until(() -> AppContext.roster.findContact("eve@example.com") != null);
		Phone.deliver("2 eADD none ");
		assertEquals("Adding new contact failed", Phone.alert());
	}

	@Test
	public void d_deleteContact() throws Exception {
		Phone.await(ContactScreen.class);
		// After the add, the list shows only the closed group again.
		Phone.until(() -> rows().size() == 1);
		Phone.press("Open group");
		Phone.until(() -> rows().contains("Eve") && selected() instanceof MenuItem);
		Phone.press("Delete MSN contact");
		assertEquals("Delete Eve?", Phone.await(ConfirmDialog.class).messageItem.getText());
		Phone.press("Yes");
		// Removing a contact sends both its address and its nick.
		Phone.sent("rem\u007feve@example.com\u007fEve");
		assertFalse(rows().contains("Eve"));
		assertNull(AppContext.roster.findContact("eve@example.com"));
	}

	@Test
	public void e_emailShowsAdvertisementThenPosts() throws Exception {
		// An "am" message carries URL-encoded advertisement text, which the next connecting form
		// shows.
		Phone.deliver("2 am Try%20this ");
		Phone.until(() -> rows().size() == 1);
		Phone.press("Open group");
		Phone.until(() -> selected() instanceof MenuItem);
		Phone.press("Email");
		EmailForm form = Phone.await(EmailForm.class);
		((TextField) form.get(1)).setString("Hello");
		((TextField) form.get(2)).setString("See you at 5");
		Phone.press("Send!");
		StringItem ad = (StringItem) Phone.await(ConnectingForm.class).get(0);
		assertEquals("Advertisement: Try this", ad.getLabel() + ad.getText());
		// The email goes to the selected contact, here Dave.
		assertTrue(Phone.sent("cmd=postemail").endsWith("&to=dave@example.com"));
		DataInputStream body = new DataInputStream(new ByteArrayInputStream(Phone.bodies.get("postemail")));
		// The POST body is an attachment flag, then subject and text as writeUTF strings.
		assertFalse(body.readBoolean());
		assertEquals("Hello", body.readUTF());
		assertEquals("See you at 5", body.readUTF());
		Phone.await(ContactScreen.class);
	}

	@Test
	public void f_busyWhilePaused() throws Exception {
		// Clearing the record makes sent() match only what the pause sends.
		Phone.requests.clear();
		((MSN) AppContext.midlet).pauseApp();
		Phone.sent("state\u007fbusy");
		Phone.requests.clear();
		((MSN) AppContext.midlet).startApp();
		Phone.sent("state\u007fonline");
	}
}
