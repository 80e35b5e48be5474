package com.valtetor.eMSNLite.Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppState;
import unnamed.MsnClient;

/**
 * Simple Instant Messenger application for MSN.
 */
public class MSN extends MIDlet {
	private AppState state = new AppState();
	private MsnClient client;

	public MSN() {
		// mark for running state
		state.code = 1;
	}

	/**
	 * Constructing the client starts its event-loop thread at once, so the state code is set to 1
	 * before that thread can read it. The client is made on the first start, not in the
	 * constructor: the host serves the MIDlet's images and screens only once it has started it.
	 */
	public void startApp() {
		// mark for running state
		state.code = 1;
		// The constructor keeps these references; the client runs on its own thread.
		if (client == null)
			client = new MsnClient(this, state, Display.getDisplay(this));
	}

	public void pauseApp() {
		// mark for paused state
		state.code = 3;
		notifyPaused();
	}

	/**
	 * Setting 0 lets the busy-wait loops in the forms see the stop and return; this method does
	 * not call notifyDestroyed itself.
	 */
	public void destroyApp(boolean unconditional) {
		// mark for destroyed state
		state.code = 0;
	}
}
