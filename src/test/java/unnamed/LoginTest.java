/*
 * Takes one MIDlet start through login and beyond, in name order. A rejected password comes first,
 * then server failover and a redirect, then the saved settings, and finally the logout sent on
 * exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, log in (wrong password, failover, redirect), settings and exit, in that order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	@BeforeClass
	public static void startMidlet() throws Exception {
		Phone.start();
	}

	@Test
	public void a_wrongPasswordShowsLoginErrorThenNewForm() throws Exception {
		LoginForm first = Phone.await(LoginForm.class);
		// An answer that is neither ok nor redirect is shown URL-decoded as a login error.
		Phone.answers.put("login", "Wrong%20password");
		Phone.login("alice@example.com", "bad");
		assertEquals("Login error: Wrong password", Phone.alert());
		LoginForm second = Phone.await(LoginForm.class);
		// A fresh form replaces the old one but keeps the account typed before.
		assertNotSame(first, second);
		assertEquals("alice@example.com", second.tf_mail.getString());
	}

	@Test
	public void b_unreachableFirstServerThenRedirect() throws Exception {
		Phone.requests.clear();
		// server2 answers 502, so the client moves on to server1. server1 redirects it to server3.
		Phone.unreachable.add("server2.example");
		Phone.answers.put("server1.example login", "redirect server3.example");
		Phone.answers.put("server3.example login", "ok 42 777 1 Friends 1 bob@example.com Bob");
		Phone.login("alice@example.com", "alice1");
		Phone.await(ContactScreen.class);
		String poll = Phone.sent("cmd=get");
		assertEquals("server2.example", Phone.requests.get(0).split(" ")[0]);
		assertEquals("server1.example", Phone.requests.get(1).split(" ")[0]);
		assertTrue(Phone.requests.get(2).startsWith("server3.example cmd=login"));
		// Polls carry the index and checksum from server3's login answer and start at f_nr 0.
		assertTrue(poll, poll.startsWith("server3.example cmd=get&index=42&checksum=777&f_nr=0&sb="));
		assertTrue(AppContext.canvasWidth > 0 && AppContext.canvasHeight > 0);
	}

	@Test
	public void c_settingsAreSavedAndReadBack() throws Exception {
		// A new store reads what the successful login saved.
		SessionStore store = new SessionStore();
		store.load();
		assertEquals("alice@example.com", store.ownAccount);
		assertEquals("alice1", store.password);
	}

	@Test
	public void d_exitSendsLogout() throws Exception {
		Phone.press("Exit");
		// Logout carries the same index and checksum as the polls.
		assertTrue(Phone.sent("cmd=logout").startsWith("server3.example cmd=logout&index=42&checksum=777"));
	}
}
