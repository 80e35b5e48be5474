package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Messaging client controller; handles UI command events and runs the main
 * event loop.
 */
public final class MsnClient
		implements CommandListener, Runnable {
	/**
	 * Forces synchronization for access of pendingCommand field between UI
	 * event thread and main event loop thread.
	 */
	private Object lock = new Object();
	/**
	 * This field is written by the UI command listener event thread, and read
	 * by the event loop thread.
	 */
	private Command pendingCommand = null;
	/**
	 * Reference to display object, passed on to AppContext at start.
	 */
	private Display display;
	/**
	 * Shared program state object.
	 */
	private AppState state;
	/**
	 * Application object reference, passed on to AppContext at start.
	 */
	private MIDlet midlet;
	/**
	 * Configuration and settings for program; retrieved from store. 
	 */
	private SessionStore session = null;

	/**
	 * Create a new messaging client. Stores the given references and launches
	 * the main event loop in a new thread.
	 * 
	 * @param midlet Midlet object reference for this client
	 * @param state Shared program-wide state
	 * @param display Display object reference
	 */
	public MsnClient(MIDlet midlet, AppState state, Display display) {
		// All three references must be stored before the thread starts, because run() reads them
		// on the new thread.
		this.midlet = midlet;
		this.state = state;
		this.display = display;
		// launch main session event loop
		Thread st = new Thread(this);
		st.start();
	}

	/**
	 * Main program event loop. Loads the session settings, initializes the
	 * application, runs the session until the user quits, then saves the
	 * settings, logs out and destroys the application.
	 */
	public final void run() {
		try {
			// allocate store for session
			session = new SessionStore();
			// Settings are loaded before AppContext.start, which stores this session for other
			// screens to read.
			session.load();
			// initialize application
			AppContext.start(midlet, display, state, this, session);
			// run an open session
			runSession();
			// save settings
			session.save();
			// close connection
			AppContext.connection.logout();
		} catch (Exception e) {
			// Any failure, including login or logout, ends up here, and the application is still
			// destroyed after the alert.
			e.printStackTrace();
			AppContext.showError("Error: " + e.getMessage());
		}
		// signal application destroyed, quitting
		AppContext.midlet.notifyDestroyed();
	}

	/**
	 * Service for a running session until the user quits. Put up a LoginForm,
	 * then a ContactScreen, then the SessionCanvas until the user quits.
	 * 
	 * @throws Exception
	 */
	private void runSession() throws Exception {
		// put up login form
		boolean try_again = true;
		// The login form is rebuilt on every pass so each attempt starts with the latest session
		// values.
		while (try_again) {
			LoginForm lf = new LoginForm(this, session);
			try {
				// allow the user again the chance of connecting
				if (!lf.awaitLogin()) {
					// exit now if the user cancelled out
					session.save();
					return;
				}
				// leave loop if logged in ok
				try_again = false;
			} catch (Exception e) {
				// tell the user and allow chance to try again on error
				AppContext.showError("Login error: " + e.getMessage());
				// A failed login can leave the connection and roster half set up, so fresh empty
				// ones are made before retrying.
				e.printStackTrace();
				// previous connection and roster object are void; reset them
				AppContext.initServices();
			}
		}
		// allocate a new ContactScreen and SessionCanvas objects
		ContactScreen cf = new ContactScreen(this);
		// Both screens are built once and reused on every pass of the loop below.
		SessionCanvas sv = new SessionCanvas(this);
		// loop back and forth between contact screen and session canvas
		for (;;) {
			// put up contact form and wait for it to finish
			AppContext.showScreen(cf);
			// A false result from either screen means the user quit, which ends the session.
			if (!cf.runLoop())
				break;
			// put up session canvas and wait for it to finish
			AppContext.showScreen(sv);
			// The latest messages are shown before the menu loop begins to wait for input.
			sv.showLatest();
			if (!sv.runMenuLoop())
				break;
		}
	}

	/**
	 * Service command callback by storing the last command object to the
	 * pendingCommand field. The command will be serviced when the event loop
	 * finds it.
	 */
	public final void commandAction(Command c, Displayable d) {
		// Only the newest command is kept; a second command arriving before takeCommand is called
		// overwrites the first.
		synchronized (lock) {
			pendingCommand = c;
		}
	}

	/**
	 * Retrieves a pending command, i.e., one that has been received from the
	 * commandAction() callback but not yet serviced, and clears the field to null
	 * so that it will not be read twice. Safe for any thread.
	 * 
	 * @return the last user action command received, or null if none received
	 */
	public final Command takeCommand() {
		// Reading and clearing under one lock means each command is returned at most once.
		Command c;
		synchronized (lock) {
			c = pendingCommand;
			pendingCommand = null;
		}
		return c;
	}
}
