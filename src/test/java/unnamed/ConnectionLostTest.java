/*
 * Checks that once polls to server2.example get 502 answers, the client shows the connection-lost
 * alert.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConnectionLostTest {
	@Test
	public void repeatedFailedPollsEndTheSession() throws Exception {
		Phone.loggedIn("ok 7 3000 1 Friends 1 bob@example.com Bob");
		Phone.unreachable.add("server2.example");
		assertEquals("Error: Connection with server lost. Try again later.", Phone.alert());
	}
}
