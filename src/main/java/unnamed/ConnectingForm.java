package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Form that displays some kind of visual feedback to the user while a
 * connection opens.
 */
public final class ConnectingForm extends Form
{
	/** Command object for cancel command */
	private static final Command c_cancel = new Command
		( "Cancel"
		, Command.CANCEL
		, 1
		);
	/** Command object for exit command */
	private static final Command c_exit = new Command
		( "Exit"
		, Command.EXIT
		, 2
		);
	/** Animated progress gauge */
	private ProgressGauge pbar;
	/** Value of displayable object before we constructed */
	public Displayable previous;
	
	/**
	 * Allocate a new connecting dialog with the given user interface label and
	 * the given minimum display time, and display it. If the duration is
	 * positive and the session has an advertisement, it is shown as well.
	 * @param label user-interface label for gauge
	 * @param duration minimum display time of gauge
	 */
	public ConnectingForm(String label, int duration)
	{
		super("IMHereLite");
		// display an advertisement, if one exists
		String ad;
		// The advertisement is taken from the session queue only when a positive duration is
		// given; dequeue is not called otherwise.
		if ((duration > 0) && ((ad = AppContext.session.dequeue()) != null))
		{
			StringItem ad_msg = new StringItem("Advertisement: ", ad);
			StringItem temp = new StringItem("", " ");
			this.append(ad_msg);
			this.append(temp);
		}
		// create gauge
		pbar = new ProgressGauge(label, duration);
		this.append(pbar);
		// add command
		this.addCommand(c_cancel);
		this.addCommand(c_exit);
		// The previous screen must be captured before showScreen, or it would point to this form
		// itself.
		previous = AppContext.display.getCurrent();
		AppContext.showScreen(this);
		// route commands to controller so we can detect app state and
		// command input
		this.setCommandListener(AppContext.controller);
	}

	/**
	 * Attempts to pick up the last command entered. If there is none, this
	 * method returns 0; if there is a "cancel" command, return value is 2; and
	 * if the user exited, the return value is 1. This method does not block.
	 */
	public static int pollCommand()
	{
		// get a reference to the main controller
		MsnClient c = AppContext.controller;
		int returnValue = 0;
		// This takes and clears the controller's pending command even when it is not meant for
		// this form.
		Command command = c.takeCommand();
		// leave if user exited
		if ((command == c_exit) || (AppContext.state.code == 0))
		{
			// Exit is written into the global state, so other wait loops see it and stop as well.
			AppContext.state.code = 0;
			returnValue = 1;
		}
		// close if user cancelled form
		if (command == c_cancel)
			returnValue = 2;
		return returnValue;
	}
	
	/**
	 * Waits for the gauge's minimum display time, then returns to the
	 * previous screen.
	 */
	public final void dismiss()
	{
		// finish() blocks until the minimum display time has passed since the form was created.
		pbar.finish();
		AppContext.showScreen(previous);
	}
}
