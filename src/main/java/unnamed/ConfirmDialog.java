/*
 * Yes/No form that records whichever Displayable is current when it is built, then shows itself at
 * once. waitForAnswer polls the shared controller every 200 ms. It brings back the recorded screen
 * and returns true for Yes or false for No.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A modal confirmation box with the options 'Yes' and 'No'. The dialog
 * will automatically return the screen which was showing before
 * the message was displayed.
 *
 */
public final class ConfirmDialog extends Form
{

	private static final Command yesCmd = new Command("Yes", Command.OK, 1);
	private static final Command noCmd = new Command("No", Command.CANCEL, 1);

	private final Displayable returnTo;

	public StringItem messageItem;

	public ConfirmDialog(String message) throws Exception
	{
		super("IMHereLite");

		super.addCommand(yesCmd);
		super.addCommand(noCmd);
		
		messageItem = new StringItem("", message);
		super.append(messageItem);

		// Must run before showScreen(this), or returnTo would be the dialog itself.
		returnTo = AppContext.display.getCurrent();
		
		super.setCommandListener(AppContext.controller);
		AppContext.showScreen(this);
	}
	
	private void returnToPrevious()
	{
		AppContext.showScreen(returnTo);
	}
	
	public final boolean waitForAnswer() throws Exception
	{
		final MsnClient controller = AppContext.controller;
		Command cmd;
		
		// Only Yes or No ends the loop; any other result from takeCommand is ignored.
		while (true)
		{
			cmd = controller.takeCommand();
			
			if (cmd == noCmd)
			{
				returnToPrevious();
				return false;
			}
			if (cmd == yesCmd)
			{
				returnToPrevious();
				return true;
			}
			
			Thread.sleep(200);
		}
	}
	
}
