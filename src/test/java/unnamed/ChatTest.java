/*
 * Drives one chat with Bob through the headless MIDlet and Phone's scripted bridge. JUnit runs the
 * tests in name order, and each test starts on the screen and session the one before left. An
 * invite to an offline contact fails. An invite to an online contact opens a session. A message
 * with an emoticon is sent, Bob's messages and departure arrive, the contact list is visited and
 * left, and the session is closed. All of this rests on the one login in logIn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A chat started by inviting a contact: send, receive, back and forth, close. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	@BeforeClass
	public static void logIn() throws Exception {
		// The login answer gives one group, Friends, holding one contact; the ILN message then
		// marks Bob online.
		ContactScreen screen = Phone.loggedIn("ok 7 3000 1 Friends 1 bob@example.com Bob");
		Phone.deliver("6 ILN 0 NLN bob@example.com Bob 0 ");
		Phone.press("Open group");
		// Waiting for a MenuItem makes later presses act on a contact row rather than the group
		// row.
		Phone.until(() -> ((ScrollList) Phone.field(screen, "tree")).selectedItem() instanceof MenuItem);
	}

	/** The chat log as shown, lines joined by a space, colour chars left out. */
	static String log(SessionCanvas chat) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The screen's private log view is read by reflection; joining its lines with spaces lets
		// a phrase that wraps over two lines still match.
		for (Object line : (Vector<?>) Phone.field(Phone.field(chat, "log"), "lines"))
			sb.append(line.toString().replaceAll("[\uFFFE\uFFFF]", "")).append(' ');
		return sb.toString();
	}

	@Test
	public void a_inviteOfflineContact() throws Exception {
		// The command is taken from the screen before the FLN arrives, so it is pressed even if
		// the screen changes after Bob goes offline.
		Command invite = Phone.command("Invite");
		// deliver returns only after a get has taken the message, plus 300 ms.
		Phone.deliver("2 FLN bob@example.com ");
		Phone.press(invite);
		assertEquals("Bob is offline.", Phone.alert());
	}

	@Test
	public void b_inviteOnlineContact() throws Exception {
		Phone.deliver("6 ILN 0 NLN bob@example.com Bob 0 ");
		Phone.press("Invite");
		Phone.sent("\u007frns");
		Phone.deliver("1 rnso ");
		Phone.sent("ic\u007fbob@example.com");
		Phone.deliver("1 ico ");
		Phone.await(SessionCanvas.class);
	}

	@Test
	public void c_sendMessageWithEmoticon() throws Exception {
		SessionCanvas chat = Phone.await(SessionCanvas.class);
		Phone.press("Send message");
		ComposeScreen compose = Phone.await(ComposeScreen.class);
		Phone.press("Emoticons");
		GridPicker picker = Phone.await(GridPicker.class);
		// One step right picks the second emoticon, which inserts ":(".
		Phone.key(picker, Canvas.RIGHT);
		Phone.press("Select");
		Phone.await(ComposeScreen.class);
		TextField input = (TextField) compose.get(0);
		assertEquals(":(", input.getString());
		// The é checks the UTF-8 encoding of the sent text.
		input.setString("Caf\u00e9 :(");
		Phone.press("Send!");
		// 3rd command after "state online", "rns" and "ic"; its length counts the UTF-8 bytes
		String text = "3\u007fmsgu\u007fCaf\u00c3\u00a9 :(";
		// The request is URL-decoded one char a byte, so é shows as two chars. The length counts
		// all of "3", DEL, "msgu", DEL and the encoded text: 1+1+4+1+3+2+3 = 15.
		Phone.sent("sb=1\u007f" + text.length() + "\u007f" + text);
		Phone.await(SessionCanvas.class);
		// The log echoes the text with ":(" replaced by an icon char.
		assertTrue(log(chat), log(chat).contains(">>I say: Caf\u00e9 \uFFFB"));
	}

	@Test
	public void d_receiveMessages() throws Exception {
		SessionCanvas chat = Phone.await(SessionCanvas.class);
		// Bob's two spaces are expected to collapse to one in the log, and ":)" to become an icon
		// char.
		Phone.deliver("3 JOI bob@example.com Bob ", Phone.eMSG("Bob", "a  b \u00e9"), Phone.eMSG("Bob", "next :)"),
				"2 BYE bob@example.com ");
		Phone.until(() -> log(chat).contains("Bob has left."));
		assertTrue(log(chat), log(chat).contains("Bob joins >>Bob: a b \u00e9 >>Bob: next \uFFFD Bob has left."));
	}

	@Test
	public void e_toContactsAndBackToChat() throws Exception {
		Phone.press("Invite");
		Phone.await(ContactScreen.class);
		Phone.press("Back to chat");
		Phone.await(SessionCanvas.class);
	}

	@Test
	public void f_closeSession() throws Exception {
		Phone.press("Close session");
		Phone.sent("cs\u007fdummy");
		Phone.await(ContactScreen.class);
		assertEquals(null, AppContext.connection.sessionId);
	}
}
