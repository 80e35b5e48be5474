package unnamed;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Test helper: starts the MIDlet headless in this JVM, its HTTP sent to a scripted bridge server
 * on 127.0.0.1 that answers what a test says and records what the client sent, and presses
 * commands on the current screen as the emulator does.
 */
final class Phone {
	/** Requests received, each as "host query" with the query URL-decoded (one char a byte). */
	static final List<String> requests = new CopyOnWriteArrayList<>();
	/** POST bodies, by cmd. */
	static final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	/** Answers, by "cmd" or by "host cmd"; a get is answered with the delivered messages. */
	static final Map<String, String> answers = new ConcurrentHashMap<>();
	/** Hosts answered with 502, as a proxy answers for a host it can't reach. */
	static final Set<String> unreachable = ConcurrentHashMap.newKeySet();
	static volatile byte[] photo;
	private static final List<String> messages = new ArrayList<>();
	private static int messageNumber;

	static void start() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String host = ex.getRequestURI().getHost();
			String raw = ex.getRequestURI().getRawQuery();
			String query = URLDecoder.decode(raw == null ? "" : raw, StandardCharsets.ISO_8859_1);
			String cmd = query.replaceAll("^cmd=([^&]*).*", "$1");
			requests.add(host + " " + query);
			bodies.put(cmd, ex.getRequestBody().readAllBytes());
			byte[] answer;
			if (unreachable.contains(host)) {
				ex.sendResponseHeaders(502, -1);
				ex.close();
				return;
			} else if (cmd.equals("getphoto")) {
				answer = photo;
			} else {
				String text = answers.getOrDefault(host + " " + cmd, answers.getOrDefault(cmd, "ok"));
				answer = escape(cmd.equals("get") ? takeMessages() : text).getBytes(StandardCharsets.ISO_8859_1);
			}
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		new Thread(() -> org.microemu.app.Headless.main(
				new String[] { "--usesystemclassloader", "com.valtetor.eMSNLite.Main.MSN" })).start();
		for (int i = 0; i < 300 && AppContext.display == null; i++)
			Thread.sleep(100);
		await(LoginForm.class);
	}

	/** Starts the MIDlet and logs in with the given login answer; returns at the contact list. */
	static ContactScreen loggedIn(String loginAnswer) throws Exception {
		start();
		answers.put("login", loginAnswer);
		login("alice@example.com", "alice1");
		return await(ContactScreen.class);
	}

	static void login(String account, String password) throws Exception {
		LoginForm form = await(LoginForm.class);
		form.tf_mail.setString(account);
		form.tf_password.setString(password);
		press("Connect");
	}

	/** Hands the client these messages, each "<n> <p1> ... <pn> ", in the next get answer. */
	static void deliver(String... msgs) throws Exception {
		synchronized (Phone.class) {
			for (String m : msgs)
				messages.add(m);
		}
		until(() -> {
			synchronized (Phone.class) {
				return messages.isEmpty();
			}
		});
		Thread.sleep(300);
	}

	private static synchronized String takeMessages() {
		String answer = "ok " + (messageNumber += messages.size()) + " " + messages.size() + " " + String.join("", messages);
		messages.clear();
		return answer;
	}

	/** An eMSG message as the bridge frames it; len counts the UTF-8 bytes of the text. */
	static String eMSG(String sender, String text) {
		String bytes = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		return "3 eMSG " + sender + " " + bytes.length() + " |" + bytes + " ";
	}

	/** Control chars and chars >= 0x7f as char 1 and two hex digits. */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
			sb.append(c < 0x20 || c >= 0x7f ? String.format("\u0001%02x", (int) c) : String.valueOf(c));
		return sb.toString();
	}

	/** Waits for a request that contains the given text and returns it. */
	static String sent(String part) throws Exception {
		for (int i = 0; i < 600; i++) {
			for (String r : requests)
				if (r.contains(part))
					return r;
			Thread.sleep(100);
		}
		fail("never sent: " + part + " in " + requests);
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T await(Class<T> kind) throws Exception {
		for (int i = 0; i < 600; i++) {
			Displayable d = AppContext.display.getCurrent();
			if (kind.isInstance(d))
				return (T) d;
			Thread.sleep(100);
		}
		fail("no " + kind.getSimpleName() + " shown, but " + AppContext.display.getCurrent());
		return null;
	}

	/** Waits for an alert, dismisses it and returns its text. */
	static String alert() throws Exception {
		String text = await(Alert.class).getString();
		press("OK");
		return text;
	}

	/**
	 * Hands the command with the given label to the current screen's command listener, half a
	 * second after the screen shows, as a person would (the app's showScreen waits to see it).
	 */
	static void press(String label) throws Exception {
		Thread.sleep(500);
		press(command(label));
	}

	static void press(Command command) throws Exception {
		Displayable d = AppContext.display.getCurrent();
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener) listener.invoke(d)).commandAction(command, d);
	}

	/** The command with the given label that the current screen offers. */
	static Command command(String label) throws Exception {
		Displayable d = AppContext.display.getCurrent();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(d))
			if (((Command) c).getLabel().equals(label))
				return (Command) c;
		fail("no command " + label + " on " + d);
		return null;
	}

	/** Presses a key of the given game action on a canvas. */
	static void key(Canvas canvas, int gameAction) throws Exception {
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, canvas.getKeyCode(gameAction));
		Thread.sleep(500);
	}

	interface Condition {
		boolean met() throws Exception;
	}

	static void until(Condition condition) throws Exception {
		for (int i = 0; i < 600 && !condition.met(); i++)
			Thread.sleep(100);
		if (!condition.met())
			fail("condition never met");
	}

	/** A private field of the given object, read as the screens hold it. */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
