package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that allows a user to compose an email and send it through the
 * connection.
 */
public final class EmailForm extends Form {
	/**
	 * Command object for send.
	 */
	private final static Command c_send = new Command("Send!", Command.SCREEN,
			1);
	/**
	 * Command object for cancel.
	 */
	private final static Command c_cancel;
	/**
	 * Command object for exit.
	 */
	private final static Command c_exit;
	/**
	 * Text fields for user to enter subject line and body.
	 */
	private TextField t_subject, t_body;
	/**
	 * Text for attachment.
	 */
	private StringItem t_attachment;
	/**
	 * Attachment data, if any (null if none)
	 */
	private byte[] attachment = null;
	/**
	 * Email address of recipient.
	 */
	private String recipient;

	static {
		// This command object is created but never stored or added to the form.
		new Command("Add photo", Command.SCREEN, 3);
		c_cancel = new Command("Cancel", Command.SCREEN, 4);
		c_exit = new Command("Exit", Command.EXIT, 7);
	}

	/**
	 * Initialize the email form with the given recipient. Throws an exception if
	 * an error occurs.
	 * 
	 * @param emailName email address of recipient
	 */
	public EmailForm(final String emailName) throws Exception {
		super("eMSN");
		recipient = emailName;
		this.addCommand(c_send);
		StringItem recip = new StringItem("Email to", recipient);
		t_subject = new TextField("Subject", "", 200, TextField.ANY);
		t_body = new TextField("Body", "", 500, TextField.ANY);
		this.append(recip);
		this.append(t_subject);
		this.append(t_body);
		t_attachment = new StringItem("Attachment", "No");
		this.append(t_attachment);
		this.addCommand(c_cancel);
		this.addCommand(c_exit);
		// Commands go to the shared controller, so awaitSend reads them through takeCommand.
		this.setCommandListener(AppContext.controller);
		// display the form
		AppContext.showScreen(this);
	}

	/**
	 * Waits until the user has entered a message, then sends it. Waits
	 * passively, so this method will return only when:
	 * <ul>
	 * <li>The email has been sent.
	 * <li>The user exits or the application is destroyed.
	 * <li>The user cancels.
	 * </ul>
	 * 
	 * @return true after sending email or on cancel, false on exit
	 */
	public final boolean awaitSend() throws Exception {
		// get a reference to the main controller
		MsnClient c = AppContext.controller;
		while (true) {
			// leave if user exited
			Command command = c.takeCommand();
			// takeCommand clears the pending command, so a command for another screen that is
			// taken here is lost.
			if ((AppContext.state.code == 0) || (command == c_exit))
				return false;
			// stop if user cancelled form
			if (command == c_cancel)
				return true;
			// send on command receipt
			if (command == c_send) {
				// A send that throws passes the exception up to the caller instead of returning.
				AppContext.connection.sendEmail(recipient, t_subject.getString(),
						t_body.getString(), attachment);
				return true;
			}
			// The loop polls every 200 ms, so a command may wait up to that long before it is
			// acted on.
			Thread.sleep(200);
		}
	}
}
