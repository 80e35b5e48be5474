package unnamed;

import javax.microedition.lcdui.Gauge;

/**
 * Progress bar-style gauge implemented by a rotating gauge.
 */
public final class ProgressGauge extends Gauge implements Runnable {
	/**
	 * Flag is true after the timeout expires
	 */
	private volatile boolean stopped = false;
	/**
	 * Nominal timeout, in milliseconds
	 */
	private int durationMs;
	/**
	 * Time when the gauge was created
	 */
	private int startMs;
	/**
	 * Last gauge setting
	 */
	private int state = 0;

	/**
	 * Create a new gauge with the given user interface label and the given
	 * minimum display time, and start animating it.
	 * 
	 * @param label user-interface label for gauge
	 * @param duration minimum display time of gauge
	 */
	public ProgressGauge(String label, int duration) {
		// The gauge is non-interactive with a range of 0 to 100 and starts at 0.
		super(label, false, 100, 0);
		durationMs = duration;
		startMs = AppContext.elapsedMillis();
		// The animation thread starts right away and ends only after finish() sets stopped.
		new Thread(this).start();
	}

	/**
	 * Runs progress bar until it is stopped.
	 */
	public final void run() {
		while (!stopped) {
			// advance gauge to next value
			this.setValue(state);
			// The value cycles 0 to 99 and wraps back to 0, so it shows activity rather than real
			// progress.
			state = (state + 1) % 100;
			// 3 movements per second
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Sleep until at least the nominal duration has passed since creation,
	 * then stop the animation.
	 */
	public final void finish() {
		// The wait is measured from creation; if the duration has already passed, this returns at
		// once. Example: startMs 1000 and duration 3000 wait until 4000.
		while (AppContext.elapsedMillis() < (startMs + durationMs)) {
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		}
		this.stopped = true;
	}
}
