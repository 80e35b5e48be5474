/*
 * Handles invitations from Bob after one login, with tests in name order. One invitation is
 * declined and one accepted into a chat. A photo link in a chat message is then fetched and shown,
 * and sendPhoto passes error answers back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Invitations from another user, declined and accepted, a photo received in the chat, upload errors. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvitationTest {
	@BeforeClass
	public static void logIn() throws Exception {
		Phone.loggedIn("ok 7 3000 1 Friends 1 bob@example.com Bob");
	}

	@Test
	public void a_declineInvitation() throws Exception {
		// eRNG carries the session id and the inviter's nick; the reply names that id.
		Phone.deliver("3 eRNG s5 Bob ");
		assertEquals("Bob invites you for a chat. Start chat-session?",
				Phone.await(ConfirmDialog.class).messageItem.getText());
		Phone.press("No");
		// Declining sends "is", while accepting below sends "ns".
		Phone.sent("is\u007fs5");
		Phone.await(ContactScreen.class);
	}

	@Test
	public void b_acceptInvitation() throws Exception {
		Phone.deliver("3 eRNG s6 Bob ");
		Phone.await(ConfirmDialog.class);
		Phone.press("Yes");
		Phone.sent("ns\u007fs6");
		Phone.await(SessionCanvas.class);
	}

	@Test
	public void c_receivePhoto() throws Exception {
		// Any small PNG will do; its 12-pixel width is checked once it is shown.
		Phone.photo = getClass().getResourceAsStream("/icons/online0.png").readAllBytes();
		Phone.deliver(Phone.eMSG("Bob",
				"I have sent you a photo. You can view it at http://www.photos.example/emsnphoto.php?id=9&frc=photos1"));
		assertEquals("Bob has sent you a photo, pick it up?", Phone.await(ConfirmDialog.class).messageItem.getText());
		Phone.press("Yes");
		PhotoScreen screen = Phone.await(PhotoScreen.class);
		// The link's frc and id become the getphoto host prefix and id, and the request asks for a
		// 176-by-176 image.
		assertTrue(Phone.sent("cmd=getphoto").startsWith("photos1.photos.example cmd=getphoto&id=9&width=176&height=176"));
		assertEquals(12, ((Image) Phone.field(screen, "photo")).getWidth());
		Phone.press("Back");
		Phone.await(SessionCanvas.class);
		// Returning to the chat makes the client ask for an advertisement.
		Phone.sent("\u007fgetadd");
	}

	@Test
	public void d_photoUploadErrorsAreReported() throws Exception {
		Phone.answers.put("postphoto", "error");
		// sendPhoto returns an error answer unchanged.
		assertEquals("error", AppContext.connection.sendPhoto(new byte[] { 1 }));
		Phone.answers.put("postphoto", "error too_big");
		assertEquals("error too_big", AppContext.connection.sendPhoto(new byte[] { 1 }));
	}
}
