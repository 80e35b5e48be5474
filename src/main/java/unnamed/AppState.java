package unnamed;

/**
 * Program-wide state shared by the MIDlet and the client thread.
 */
public final class AppState {
	/**
	 * Set by the MIDlet: 1 running, 3 paused, 0 destroyed.
	 */
	public volatile int code;
}
