package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form that allows the user to enter in his username and password and push
 * the 'Connect' button. The fields are prefilled from the session settings.
 * Shows a Connecting Form as part of performing the connection.
 */
public final class LoginForm extends Form
{
	/** Command object for connect command */
	private static final Command c_connect = new Command
		( "Connect"
		, Command.OK
		, 1
		);
	/** Command object for exiting */
	private static final Command c_exit = new Command
		( "Exit"
		, Command.EXIT
		, 2
		);
	/** E-mail text field */
	public TextField tf_mail;
	/** Password text field */
	public TextField tf_password;
	/** Session configuration and settings */
	private SessionStore session;
	
	/**
	 * Allocate a new login form that sends its commands to the given
	 * controller, and display it.
	 */
	public LoginForm(MsnClient controller, SessionStore session) throws Exception
	{
		super("IMHereLite");
		// remember session config
		this.session = session;
		// allocate all the commands
		this.addCommand(c_connect);
		this.addCommand(c_exit);
		
		// allocate and add TextField objects
		tf_mail = new TextField
			( "MSN email address"
			, session.ownAccount
			, 40, TextField.URL
			);
		// The password field is filled from session.password, and awaitLogin writes the password
		// back into it.
		tf_password = new TextField
			( "MSN password"
			, session.password
			, 40, TextField.PASSWORD
			);
		this.append(tf_mail);
		this.append(tf_password);
		
		// route commands to the controller
		this.setCommandListener(controller);
		
		// display the form
		AppContext.showScreen(this);
	}

	/**
	 * Waits for the user to press the "Connect" command button, then attempts
	 * to perform the connection, showing a ConnectingForm while it operates.
	 * This method blocks in a busy wait loop until it completes.
	 * @return true if successfully connected, false if user exited.
	 */
	public final boolean awaitLogin() throws Exception
	{
		// get a reference to the main controller
		MsnClient controller = AppContext.controller;
		// wait for connect signal
		boolean exit = false;
		while (!exit)
		{
			// leave if application is destroyed or user exited
			Command command = controller.takeCommand();
			if 
				( (AppContext.state.code == 0) 
				|| (command == c_exit) 
				)
				return false;
			// connect on command receipt
			if (command == c_connect)
				exit = true;
			// Sleeping even after Connect avoids a second poll; exit is checked again at the top
			// of the loop.
			Thread.sleep(200);
		}
		// begin connecting sub-form
		session.ownAccount = tf_mail.getString();
		// Both values are stored in the session before connecting, so they persist even if the
		// login fails.
		session.password = tf_password.getString();
		// The form is shown at least 3000 ms, and dismiss blocks for that long even if the
		// connection is faster.
		ConnectingForm cf = new ConnectingForm("Connecting", 3000);
		// save changes to password, email before connecting
		session.save();
		// try connecting
		AppContext.connection.login(tf_mail.getString(), tf_password.getString());
		// restore form before returning
		cf.dismiss();
		// If login throws, dismiss is skipped; runSession catches the exception and builds a new
		// LoginForm.
		return true;
	}
}
