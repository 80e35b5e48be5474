/*
 * Canvas that centres a photo on black and offers Send or Add photo according to menuToShow (1 or
 * 2; other values give neither), plus Back and Exit. The constructor shows the screen at once.
 * waitForChoice maps commands to 1 for back, 2 after sending, and 3 for add photo. It returns 0 on
 * Exit or when AppContext.state.code is 0.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhotoScreen extends Canvas {

	private static final Command sendCmd = new Command("Send!", Command.OK, 1);
	private static final Command addPhotoCmd = new Command("Add photo", Command.OK, 1);

	private static final Command backCmd = new Command("Back", Command.CANCEL, 2);
	
	private static final Command exitCmd = new Command("Exit", Command.EXIT, 3);

	private Image photo;
	private byte[] photoData;

	public PhotoScreen(final Image photo, final byte[] photoData, final int menuToShow) {
		this.photo = photo;
		this.photoData = photoData;
		
		super.setCommandListener(AppContext.controller);
		
		switch (menuToShow) {
		case 1: super.addCommand(sendCmd); break;
		case 2: super.addCommand(addPhotoCmd); break;
		}

		super.addCommand(backCmd);
		super.addCommand(exitCmd);

		AppContext.showScreen(this);
	}

	public final void paint(Graphics g) {
		/* Clear the canvas */
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// Centred offset, e.g. a 176-pixel-wide canvas and 100-pixel photo give x = 38; a photo
		// larger than the canvas gets a negative offset and is cropped equally on both sides.
		g.drawImage(photo, (getWidth() - photo.getWidth()) / 2,
				(getHeight() - photo.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}
	
	/** @return one of: CANCEL, SENT, ADD_PHOTO, or 0 on exit */
	public final int waitForChoice()
	{
		Command cmd;

		while ((cmd = AppContext.controller.takeCommand()) != exitCmd && AppContext.state.code != 0) {
			if (cmd == backCmd) return 1; // CANCEL
			// The photo is sent before 2 is returned, so the caller sees the result only after the
			// upload attempt.
			if (cmd == sendCmd) { sendPhoto(); return 2; } // SENT
			if (cmd == addPhotoCmd) return 3; // ADD_PHOTO
		}

		return 0; // exit
	}

	private void sendPhoto() {
		// Progress form shown while the blocking send runs.
		final ConnectingForm status = new ConnectingForm("Sending photo", 0);
				
		String errMsg = AppContext.connection.sendPhoto(photoData);
		
		status.dismiss();
		// A null result from sendPhoto means success; otherwise it is the error text shown to the
		// user.
		if (errMsg != null)
			AppContext.showError("Not able to send photo: "+errMsg);
		
		status.dismiss();
	}
}
