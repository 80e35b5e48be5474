package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Prompt dialog that allows the user to enter a single text string. Contains
 * ok, cancel and exit commands.
 */
public final class TextPrompt extends Form implements CommandListener {
	/**
	 * TextField to contain user's entered string.
	 */
	private TextField input;
	/**
	 * Saved reference to "Cancel" command.
	 */
	private Command c_cancel = new Command("Cancel", Command.CANCEL,/* priority */1);
	/**
	 * Saved reference to "Ok" command.
	 */
	private Command c_okay = new Command("Ok", Command.OK,/* priority */1);
	/**
	 * Saved reference to "Exit" command.
	 */
	private Command c_exit = new Command("Exit", Command.EXIT,/* priority */2);
	/**
	 * The last command received. Written by the UI event thread.
	 */
	private volatile Command lastCommand = null;
	/**
	 * Displayable object that was in place before allocating this object.
	 */
	private Displayable prev_screen;

	/**
	 * Create a new text entry form with a text field of the given label,
	 * initial text, maximum size and constraints, and display it.
	 * 
	 * @param label user-interface label
	 * @param text initial text
	 * @param size maximum size for text field
	 * @param constraints keyboard constraints of text field
	 */
	public TextPrompt(String label, String text, int size, int constraints) {
		// The text field is appended before the form is shown, so it appears as the form opens.
		super("IMHereLite");
		// allocate save private fields
		this.input = new TextField(label, text, size, constraints);
		this.append(input);
		// The current screen is saved before this form is shown, so awaitInput can restore it.
		prev_screen = AppContext.display.getCurrent();
		// display the form
		AppContext.showScreen(this);
		// prepare to pick up UI events
		this.addCommand(c_okay);
		this.addCommand(c_cancel);
		this.addCommand(c_exit);
		// Commands are added only after the form is displayed, and the listener is set last.
		this.setCommandListener(this);
	}

	/**
	 * Spin-wait until the user chooses a command or the application is
	 * destroyed. This is implemented using a busy-wait loop with Thread.sleep().
	 * 
	 * @param resp receives the user-entered text on "Ok"
	 * @return 0 on exit, 1 on cancel, 2 on ok
	 */
	public final int awaitInput(StringBuffer resp) {
		int returnValue;
		while (true) {
			// A local copy reads the volatile field once, so all the checks in one pass see the
			// same command.
			Command com = lastCommand;
			// dismiss on stop code and cancel code
			if (com == c_okay) {
				// user okayed this message
				resp.append(input.getString());
				returnValue = 2;
				break;
			} else if (com == c_cancel) {
				// user cancelled; discard this message
				returnValue = 1;
				break;
			} else if ((com == c_exit) || (AppContext.state.code == 0)) {
				// user wants to exit the application now
				returnValue = 0;
				break;
			} else {
				// event not received yet; sleep and wait
				try {
					Thread.sleep(300);
				} catch (Exception e) {
				}
			}
		}
		// put back the screen we replaced
		AppContext.showScreen(prev_screen);
		return returnValue;
	}

	/**
	 * Service command callback by storing the last command object to the
	 * lastCommand field.
	 */
	public final void commandAction(Command c, Displayable d) {
		lastCommand = c;
	}
}
