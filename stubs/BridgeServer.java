/*
 * Stand-in for the chat bridge server that the MIDlet polls over HTTP; it is not part of the app.
 * It speaks the bridge protocol as ChatClient and Roster read and write it, and keeps the
 * accounts (from a data file), presence, chat sessions, mails and photos in memory. It listens on
 * 127.0.0.1 only; the emulator reaches it through its JVM's HTTP proxy setting, so requests come
 * in proxy form for any host name, and it answers them all.
 *
 * Run: java stubs/BridgeServer.java PORT stubs/accounts.txt
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BridgeServer {
    static final String DEL = "\u007f";
    static final int POLL_CHECKSUM = 3000;
    static final String PHOTO_HOST = "photos1"; // answered as <frc>, the photo host label

    static class Account {
        String address, password, nick;
        Map<String, List<String>> groups = new LinkedHashMap<>();
        String status; // NLN or BSY while logged in, null while offline
        int index; // index handed out at login
        int lastSeq = -1, lastNumber;
        TreeMap<Integer, String> inbox = new TreeMap<>(); // message number -> message
        Session session;

        boolean lists(String other) {
            for (List<String> members : groups.values())
                if (members.contains(other)) return true;
            return false;
        }
    }

    static class Session {
        String id;
        List<Account> members = new ArrayList<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, byte[]> photos = new HashMap<>();
    final List<String> ads = new ArrayList<>();
    int nextIndex = 1000, nextSession = 1, nextPhoto = 1, nextAd = 0;

    BridgeServer(List<String> lines) {
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("ad ")) { ads.add(line.substring(3)); continue; }
            String[] f = line.split("\\s+");
            Account a = new Account();
            a.address = f[0];
            a.password = f[1];
            a.nick = f[2].replace('_', ' ');
            for (int i = 3; i < f.length; i++) {
                String[] g = f[i].split("=", 2);
                List<String> members = new ArrayList<>();
                if (g.length > 1 && !g[1].isEmpty())
                    for (String m : g[1].split(",")) members.add(m);
                a.groups.put(g[0].replace('_', ' '), members);
            }
            accounts.put(a.address, a);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        BridgeServer bridge = new BridgeServer(Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", bridge::handle);
        server.start();
        System.out.println("bridge server on 127.0.0.1:" + port + ", " + bridge.accounts.size() + " accounts");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String cmd = q.getOrDefault("cmd", "");
        System.out.println(ex.getRequestURI().getHost() + " " + cmd);
        byte[] answer;
        if (cmd.equals("getphoto")) {
            byte[] photo = photos.get(q.get("id"));
            answer = photo != null ? photo : escape("error unknown photo");
        } else {
            answer = escape(answer(cmd, q, body));
        }
        ex.sendResponseHeaders(200, answer.length);
        ex.getResponseBody().write(answer);
        ex.close();
    }

    String answer(String cmd, Map<String, String> q, byte[] body) throws IOException {
        if (cmd.equals("login")) return login(q.get("email"), q.get("password"));
        Account me = null;
        for (Account a : accounts.values())
            if (a.status != null && String.valueOf(a.index).equals(q.get("index"))
                    && String.valueOf(POLL_CHECKSUM).equals(q.get("checksum"))) me = a;
        if (me == null) return "error not logged in";
        switch (cmd) {
            case "get": return get(me, q);
            case "logout": logout(me); return "ok";
            case "postemail": return email(me, q.get("to"), body);
            case "postphoto":
                String id = String.valueOf(nextPhoto++);
                photos.put(id, body);
                return "ok " + id + " " + PHOTO_HOST + " ";
            default: return "error unknown command";
        }
    }

    String login(String address, String password) {
        Account a = accounts.get(address);
        if (a == null || !a.password.equals(password)) return "Wrong address or password";
        if (a.status != null) logout(a); // an earlier login of this account ends
        a.index = nextIndex++;
        a.status = "NLN";
        a.lastSeq = -1;
        a.lastNumber = 0;
        a.inbox.clear();
        StringBuilder sb = new StringBuilder("ok " + a.index + " " + POLL_CHECKSUM + " " + a.groups.size());
        for (Map.Entry<String, List<String>> g : a.groups.entrySet()) {
            sb.append(' ').append(urlEncode(g.getKey())).append(' ').append(g.getValue().size());
            for (String c : g.getValue()) {
                Account o = accounts.get(c);
                sb.append(' ').append(c).append(' ').append(urlEncode(o != null ? o.nick : c));
                if (o != null && o.status != null && !a.inbox.containsValue(iln(o)))
                    queue(a, iln(o));
            }
        }
        presence(a);
        return sb.toString();
    }

    void logout(Account a) {
        leave(a);
        a.status = null;
        presence(a);
    }

    String get(Account me, Map<String, String> q) {
        me.inbox.headMap(Integer.parseInt(q.getOrDefault("f_nr", "0")), true).clear();
        String sb = q.get("sb");
        if (sb != null && sb.indexOf(DEL) > 0) {
            // <n> then n times DEL <len> DEL <seq> DEL <command>, len counting "<seq> DEL <command>"
            int n = Integer.parseInt(sb.substring(0, sb.indexOf(DEL)));
            int pos = sb.indexOf(DEL);
            for (int i = 0; i < n; i++) {
                int lenEnd = sb.indexOf(DEL, pos + 1);
                int len = Integer.parseInt(sb.substring(pos + 1, lenEnd));
                String c = sb.substring(lenEnd + 1, lenEnd + 1 + len);
                pos = lenEnd + 1 + len;
                int seq = Integer.parseInt(c.substring(0, c.indexOf(DEL)));
                if (seq <= me.lastSeq) continue; // sent again after a lost answer
                me.lastSeq = seq;
                command(me, c.substring(c.indexOf(DEL) + 1));
            }
        }
        StringBuilder out = new StringBuilder("ok " + me.lastNumber + " " + me.inbox.size() + " ");
        for (String m : me.inbox.values()) out.append(m);
        return out.toString();
    }

    void command(Account me, String command) {
        String[] p = command.split(DEL, 2);
        String arg = p.length > 1 ? p[1] : "";
        String first = arg.split(DEL)[0];
        System.out.println("  " + me.address + ": " + p[0]);
        switch (p[0]) {
            case "state":
                me.status = arg.equals("busy") ? "BSY" : "NLN";
                presence(me);
                break;
            case "add": {
                Account o = accounts.get(first);
                if (o == null) { queue(me, message("eADD", "none")); break; }
                if (me.groups.isEmpty()) me.groups.put("Contacts", new ArrayList<>());
                List<String> group = me.groups.values().iterator().next();
                if (!group.contains(o.address)) group.add(o.address);
                queue(me, message("eADD", o.address, urlEncode(o.nick)));
                if (o.status != null) queue(me, iln(o));
                break;
            }
            case "rem":
                for (List<String> members : me.groups.values()) members.remove(first);
                break;
            case "rns": {
                leave(me);
                Session s = new Session();
                s.id = "s" + nextSession++;
                s.members.add(me);
                sessions.put(s.id, s);
                me.session = s;
                queue(me, message("rnso"));
                break;
            }
            case "ic": {
                Account o = accounts.get(first);
                if (o == null || o.status == null || me.session == null) { queue(me, message("ice")); break; }
                queue(o, message("eRNG", me.session.id, urlEncode(me.nick)));
                queue(me, message("ico"));
                break;
            }
            case "ns": {
                Session s = sessions.get(first);
                if (s == null || s == me.session) break;
                leave(me);
                for (Account o : s.members) queue(o, message("JOI", me.address, urlEncode(me.nick)));
                s.members.add(me);
                me.session = s;
                break;
            }
            case "is":
                break; // declined: the inviter's session goes on without this user
            case "cs":
                leave(me);
                break;
            case "msgu":
                if (me.session == null) break;
                for (Account o : me.session.members)
                    if (o != me)
                        // eMSG <sender> <len>, then a separator char, the text and one more char
                        queue(o, message("eMSG", urlEncode(me.nick), String.valueOf(arg.length())) + "|" + arg + " ");
                break;
            case "getadd":
                if (!ads.isEmpty()) queue(me, message("am", urlEncode(ads.get(nextAd++ % ads.size()))));
                break;
            default:
                System.out.println("  unknown command " + p[0]);
        }
    }

    void leave(Account a) {
        Session s = a.session;
        if (s == null) return;
        s.members.remove(a);
        a.session = null;
        for (Account o : s.members) queue(o, message("BYE", a.address));
        if (s.members.isEmpty()) sessions.remove(s.id);
    }

    // tells every online account that lists a of a's status
    void presence(Account a) {
        for (Account o : accounts.values()) {
            if (o == a || o.status == null || !o.lists(a.address)) continue;
            queue(o, a.status == null ? message("FLN", a.address) : message("NLN", a.status, a.address, urlEncode(a.nick), "0"));
        }
    }

    String email(Account me, String to, byte[] body) throws IOException {
        if (to == null || to.isEmpty()) return "error no recipient";
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        boolean attachment = in.readBoolean();
        String subject = in.readUTF();
        String text = in.readUTF();
        System.out.println("mail from " + me.address + " to " + to + (attachment ? " with " + in.available() + " bytes attached" : "")
                + "\n  Subject: " + subject + "\n  " + text);
        return "ok";
    }

    static String iln(Account o) {
        return message("ILN", "0", o.status, o.address, urlEncode(o.nick), "0");
    }

    static void queue(Account to, String message) {
        if (to.status == null) return;
        to.inbox.put(++to.lastNumber, message);
    }

    // <n> <p1> ... <pn>, every token followed by a space
    static String message(String... parts) {
        StringBuilder sb = new StringBuilder(parts.length + " ");
        for (String p : parts) sb.append(p).append(' ');
        return sb.toString();
    }

    // control chars and chars >= 0x7f (here all one byte each) go out as char 1 + two hex digits
    static byte[] escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c >= 0x7f) sb.append('\u0001').append(String.format("%02x", c & 0xff));
            else sb.append(c);
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // UTF-8 bytes; letters and digits kept, every other byte as % and two hex digits
    static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) sb.append(c);
            else sb.append(String.format("%%%02x", b & 0xff));
        }
        return sb.toString();
    }

    // parameters of a query; each value decoded to one char a byte
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.ISO_8859_1));
        }
        return q;
    }
}
