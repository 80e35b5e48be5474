/*
 * Form with one message text field plus Send, Emoticons, Cancel and Exit commands. Commands go to
 * the listener passed in, while runLoop reads them from AppContext.controller every 100 ms.
 * Sending echoes the text into the chat canvas, passes it to the connection and empties the field.
 * The emoticon command switches to the picker screen and back. Each idle pass also runs the
 * connection's busy, connection and invite checks.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Message compositor.
 * 
 */
public final class ComposeScreen extends Form {
	private static final Command sendCmd = new Command("Send!", Command.SCREEN, 1);
	private static final Command emoticonsCmd = new Command("Emoticons", Command.SCREEN, 2);
	private static final Command cancelCmd = new Command("Cancel", Command.SCREEN, 4);
	private static final Command exitCmd = new Command("Exit", Command.EXIT, 5);
	private TextField input;
	private SessionCanvas chat;
	private GridPicker emoticons = new GridPicker();

	public ComposeScreen(final SessionCanvas chat, MsnClient listener) throws Exception {
		super("IMHereLite");
		
		this.chat = chat;
		
		// Up to 1000 characters with no input constraint.
		this.input = new TextField("Message...", "", 1000, TextField.ANY);
		
		super.addCommand(sendCmd);
		super.addCommand(emoticonsCmd);
		super.addCommand(cancelCmd);
		super.addCommand(exitCmd);
		
		super.append(input);
		
		super.setCommandListener(listener); 
	}
	
	public final void clearInput() {
		input.setString("");
	}

	/**
	 * Returns true when the caller should leave this screen and carry on, after Cancel or a send.
	 * Returns false to exit: on Exit, when AppContext.state.code becomes 0, or when the emoticon
	 * picker yields nothing.
	 */
	public final boolean runLoop() throws Exception {
		final MsnClient controller = AppContext.controller;
		Command command;

		while ((command = controller.takeCommand()) != exitCmd && AppContext.state.code != 0) {
			if (command == cancelCmd) return true;
			if (command == sendCmd) {
				// The echo is shown before sending, and the field is cleared only after
				// sendMessage, because both calls read the field's current text.
				chat.showMessage(">>I say: \uFFFF"+input.getString()+'\uFFFE');
				AppContext.connection.sendMessage(input.getString());
				input.setString("");
				return true;
			}
			// A cancelled picker (null) makes the whole loop return false, the same result as
			// Exit.
			if (command == emoticonsCmd) if (insertEmoticon() == false) return false;

			// Runs on every pass without a command, so the connection is serviced while the user
			// types.
			AppContext.connection.toggleBusy();
			AppContext.connection.checkConnection();
			AppContext.connection.checkInvites();

			Thread.sleep(100);
		}
		
		return false; // If we got here, exit...
	}

	/**
	 * Inserts the picked text at the caret and returns this form to the display whether or not
	 * something was picked.
	 */
	private boolean insertEmoticon() throws Exception {
		boolean added = false;
		
		AppContext.showScreen(emoticons);
		final String emoticon = emoticons.runPicker();

		if (emoticon != null) {
			input.insert(emoticon, input.getCaretPosition());
			added = true;
		}
		
		AppContext.showScreen(this);

		return added;
	}
}
