/*
 * Shows a chat session's message log on a canvas and drives the session from a polling loop. The
 * constructor wires the menu commands to the MsnClient listener and registers the canvas as the
 * connection's chat window. runMenuLoop then repeatedly takes a command, reads the last key stored
 * by the key callbacks, runs the connection's periodic checks and repaints, pausing 200 ms per
 * pass. Text goes through showMessage into a WrappedTextView, and a flag guarded by that view's
 * monitor tells the loop when a repaint is due.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class SessionCanvas extends Canvas {
    /**
     * Lower priority values mark more important commands, so Send message (1) ranks first and Exit
     * (5) last.
     */
    private final static Command closeCommand = new Command(
            "Close session", Command.SCREEN, 4);
    private final static Command inviteCommand = new Command(
            "Invite", Command.SCREEN, 3);
    private final static Command snapCommand = new Command(
            "Snap photo", Command.SCREEN, 2);
    private final static Command sendCommand = new Command(
            "Send message", Command.SCREEN, 1);
    private final static Command exitCommand = new Command(
            "Exit", Command.EXIT, 5);

    private MsnClient listener;

    private WrappedTextView log;
    /**
     * Set by showMessage and cleared by repaintIfDirty, both of which touch it under the log
     * object's monitor.
     */
    private boolean repaintPending = true;

    /**
     * Holds the last raw key code, written by the key callbacks and consumed by the loop; 9999
     * means no key is waiting, and a newer press overwrites one not yet read.
     */
    private volatile int pendingKey = 9999;

    private ComposeScreen composer;

    public SessionCanvas(MsnClient listener) throws Exception {
        this.listener = listener;
        this.log = new WrappedTextView(0, 0, AppContext.canvasWidth, AppContext.canvasHeight,
                "");
        AppContext.connection.chatWindow = this;
        setCommandListener(listener);
        addCommand(sendCommand);
        addCommand(closeCommand);
        addCommand(inviteCommand);
        addCommand(exitCommand);
        showMessage("See the menu for sending messages...");
        this.composer = new ComposeScreen(this, listener);
        setCommandListener(listener);
    }

    public void resetSession() {
        this.log.reset();
        try {
            showMessage("See the menu for sending messages...");
        } catch (Exception ex) {
            // If we can't display a message, then just ignore it
        }
    }

    public void showLatest() {
        this.log.scrollToBottom();
    }

    public void keyPressed(int key) {
        pendingKey = key;
    }

    public void keyRepeated(int key) {
        pendingKey = key;
    }

    private int toGameAction(int key) {
        int action = 0;
        try {
            // getGameAction throws for key codes that are not valid, so 0 is returned instead,
            // which matches neither UP nor DOWN and the key is ignored.
            action = getGameAction(key);
        } catch (Exception ex) {
            // Ignore
        }
        return action;
    }

    private int pollKey() {
        // If there is no key, then bail
        if (pendingKey == 9999) {
            return 9999;
        }

        // Otherwise pull the key and clean up
        int action = toGameAction(pendingKey);
        // Clearing the slot after reading means each press is handled only once.
        pendingKey = 9999;
        return action;
    }

    public boolean runMenuLoop() throws Exception {
        Command choice;
        // The loop ends with false on Exit or when AppContext.state.code is 0. Inside it, a close,
        // a missing session id or Invite return true, while a false result from the composer loop
        // or receivePhoto returns false.
        while ((choice = listener.takeCommand()) != exitCommand &&
                AppContext.state.code != 0) {
            if (choice == closeCommand) {
                AppContext.connection.endSession();
                return true;
            }

            // If there is no active session, escape
            if (AppContext.connection.sessionId == null) {
                return true;
            }

            if (choice == inviteCommand) {
                return true;
            }

            if (choice == sendCommand) {
                // The composer is shown and cleared before its loop runs, and this canvas is shown
                // again afterwards even when that loop reports false.
                AppContext.showScreen(composer);
                composer.clearInput();
                boolean running = composer.runLoop();
                AppContext.showScreen(this);
                if (!running) {
                    return running;
                }
            }

            int key = pollKey();
            // UP scrolls back one line and turns auto-scroll off; DOWN jumps to the newest lines
            // and turns it back on.
            if (key == Canvas.UP) {
                log.scrollUp();
                repaint();
            }
            if (key == Canvas.DOWN) {
                log.scrollToBottom();
                repaint();
            }

            AppContext.connection.toggleBusy();
            AppContext.connection.checkConnection();
            AppContext.connection.checkInvites();
            if (!AppContext.connection.receivePhoto()) {
                return false;
            }

            repaintIfDirty();
            // Each pass runs about five times a second, so a key pressed in between is read on the
            // next pass.
            Thread.sleep(200);
        }
        return false;
    }

    private void repaintIfDirty() {
        synchronized (log) {
            if (repaintPending) {
                repaint();
            }
            repaintPending = false;
        }
    }

    public void showMessage(String message) throws Exception {
        log.setText(message);
        // The flag uses the log object's monitor, the same one its synchronized methods hold, so
        // the loop sees it only after the text has been wrapped.
        synchronized (log) {
            repaintPending = true;
        }
    }

    public void paint(Graphics g) {
        log.paintItem(g);
    }

}
