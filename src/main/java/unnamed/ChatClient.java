package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Sends commands to the chat bridge server by polling it over HTTP
 * and reads the responses.
 * Handles messages from other users.
 */
public final class ChatClient implements Runnable {
    private int serverIndex = 0;
    /**
     * Changed by login on failover and redirect; every later request goes there.
     */
    private String host = AppContext.servers[serverIndex];
    private int lastActivity = 0; // last chat message time in ms since program started
    private Object lock = new Object();
    private Image photo; // TODO can this be local to methods
    // Photo messages received, waiting to be picked up by the user.
    private Vector pendingMessages = new Vector(); //  String

    private boolean idle = true;
    private boolean sessionPending;
    private volatile boolean sessionOpen = false;
    private boolean inviting = false;
    private boolean stopped = false;
    private volatile int pollInterval = 10000; // milliseconds
    private volatile int lastPoll = AppContext.elapsedMillis(); // milliseconds since program start
    private int messageNumber = 0;

    // How many subsequent polls failed; volatile since accessed from many threads
    private volatile int failCount = 0;
    private volatile boolean sessionSignal = false;
    public SessionCanvas chatWindow = null;

    /**
     * Who invites us to start a session and the id of the session
     */
    private Invite pendingInvite = new Invite(this, null, null);
    private Object inviteLock = new Object();

    /**
     * this is the id of the current session we are talking about
     * null means there is no session at the moment.
     * "dummy" means we have a session without a session id.
     */
    public volatile String sessionId = null;

    //Commands that are to be sent to the server.
    private StringBuffer outgoing = new StringBuffer();
    /**
     * Number of entries in outgoing; both change only under outgoing's lock.
     */
    private int outgoingCount = 0;
    private int sequence = 0; // sequence number of the next command

    //  the query is appended to the bridge URL of the current host;
    //  overrideUrl, if given, is used as the whole URL instead
    private synchronized String sendRequest(String query, byte[] post,
            boolean isPhoto, String overrideUrl) {
        return httpRequest(query, post, isPhoto, overrideUrl);
    }

    //  the query is appended to the bridge URL of the current host;
    //  overrideUrl, if given, is used as the whole URL instead
    private synchronized String httpRequest(String query, byte[] post,
            boolean isPhoto, String overrideUrl) {
        // Both this monitor and lock are held for the whole request, so only one request runs at a
        // time. notify() in updateActivity and sendCommand needs the same monitor, so it waits for
        // a request in flight to finish.
        synchronized(lock) {
            // Failures come back as text rather than exceptions, and callers test for the
            // "connection-problem" prefix. A read that fails before ret is reassigned returns this
            // value.
            String ret = "connection-problem write";
            try {
                HttpConnection conn = null;
                DataInputStream din = null;
                OutputStream os = null;

                // Send request
                try {
                    // The 0x7f command separator is written as %7f, since a raw control character
                    // cannot stand in a URL.
                    String url = AppContext.replaceChar('\u007f', "%7f", overrideUrl != null ? overrideUrl : "http://"
                            + host + "/frc_bridge/frc_bridge?" + query);
                    // the query may hold the password, so it is not logged
                    int queryStart = url.indexOf('?');
                    System.out.println("url0=" + (queryStart == -1 ? url : url.substring(0, queryStart)));
                    conn = (HttpConnection) Connector.open(url);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Cache-Control", "max-age=0");
                    conn.setRequestProperty("Pragma", "no-cache");
                    conn.setRequestProperty("Content-type","application/x-emsn");
                    if (post==null) {
                        conn.setRequestMethod(HttpConnection.GET);
                    } else {
                        conn.setRequestMethod(HttpConnection.POST);
                    }
                } catch(Exception e) {
                    if (conn != null) {
                        conn.close();
                    }
                    return ret;
                }
                if (post != null) {
                    try {
                        os = conn.openOutputStream();
                        os.write(post);
                    } catch (Exception e) {
                        if (os != null) {
                            os.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                        return "connection-problem postwrite";
                    }
                }
                // Read response
                try {
                    Thread.sleep(100);
                    // Sends the request and reads the headers, so getLength has the header value.
                    conn.getResponseCode();
                    // getLength gives -1 when the header is missing; the body is then read to end
                    // of stream.
                    int length= (int)conn.getLength();

                    din = conn.openDataInputStream();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    if (isPhoto) {
                        ret="error reading photo";
                        byte[] data;
                        if (length<=0) {
                            int ch;
                            while ((ch = din.read()) != -1) {
                                bos.write((byte)ch);
                            }
                            bos.flush();
                            data= bos.toByteArray();
                            bos.close();
                        } else {
                            data= new byte[length];
                            din.readFully(data);
                        }
                        try {
                            photo= Image.createImage(data, 0, data.length);
                            ret= "ok ";
                        } catch(Exception e) {
                            //  assume it was an error
                            ret= new String(data);
                            // The bytes that failed to decode are kept as text in ret. The rethrow
                            // lands in the empty catch below, so that text is returned to the
                            // caller as the error.
                            throw(e);
                        }
                    } else {
                        if (length<=0) {
                            StringBuffer sb= new StringBuffer();
                            int ch;
                            while ((ch = din.read()) != -1) {
                                // Each byte becomes one char; multi-byte text is left for
                                // decodeUtf8 in the callers.
                                sb.append((char)ch);
                            }
                            ret= new String(sb);
                        } else {
                            //  the header gives a definite length
                            byte[] data= new byte[length];
                            din.readFully(data);
                            ret= new String(data);
                        }
                    }
                } catch(Exception e) {
                }
                if (os != null) {
                    os.close();
                }
                if (din != null) {
                    din.close();
                }
                if (conn != null) {
                    conn.close();
                }
                ret = AppContext.decodeControl(ret);
                System.out.println(ret);
                return ret;
            } catch(IOException e) {
            }
        }
        // Reached only when closing a stream or the connection throws.
        return "connection-problem read";
    }

    // log in with the given account and start polling the server
    public final void login(String email, String password)
            throws Exception {
        // Every login starts from the first server in the list.
        serverIndex= 0;
        host = AppContext.servers[serverIndex];
        boolean redirect = true;
        String msg = null;
        while (redirect) {
            boolean retry = false;
            // The inner loop ends once a reply other than a connection problem arrives, or the
            // last server failed too. A connection problem with servers left moves to the next
            // one.
            while (!retry) {
                //  get platform, encoded to url safe string
                String platform;
                try {
                    platform = AppContext.urlEncode(System.getProperty("microedition.platform"));
                } catch(Exception e) {
                    platform = "j2me";
                }
                if (platform==null) {
                    platform = "j2me";
                }

                msg = sendRequest("cmd=login"
                    + "&version=606"
                    + "&email=" + email
                    + "&password=" + password
                    + "&phone=" + platform, null, false,null);
                String[] tokens = AppContext.splitWords(msg);
                if (tokens[0].startsWith("connection-problem")) {
                    // Cant connect, try next server
                    if (serverIndex<AppContext.servers.length-1) {
                        serverIndex++;
                        host = AppContext.servers[serverIndex];
                        continue;
                    }
                }
                retry = true;
            }
            // A non-null result is a host to repeat the login on; null ends the loop.
            if (msg.startsWith("ok ") || msg.startsWith("redirect ")) {
                String redirectServer = AppContext.roster.parseResponse(msg);
                if (redirectServer == null) {
                    redirect = false;
                } else {
                    host = redirectServer;
                }
            } else {
                String[] tokens = AppContext.splitWords(msg);
                if (tokens[0].startsWith("connection-problem")) {
                    // Cant connect, try next server
                    if (serverIndex<AppContext.servers.length-1) {
                        serverIndex++;
                        host = AppContext.servers[serverIndex];
                        // Restarts the outer loop with redirect still set, so the next server is
                        // asked.
                        continue;
                    }
                }
                // Reached when the last server failed too, or the reply is neither ok nor
                // redirect. Its decoded text becomes the exception message.
                throw new Exception(AppContext.urlDecode(msg));
            }
        }
        // The polling thread is started only after a successful login.
        startThread(); // poll server
    }

    //  logout the current user
    public final void logout() {
        // Set before the request, so the poller leaves its loop after its current wait. It is not
        // woken.
        stopped = true;
        try {
            sendRequest("cmd=logout"
            + "&index=" + AppContext.roster.index
            + "&checksum=" + AppContext.roster.checksum, null, false, null);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //  remove the given contact from the contact list
    public final void removeContact(MenuItem contact) {
        String command =
            "rem\u007f" + contact.name + '\u007f' + AppContext.encodeUtf8(contact.value);
        // Queued without waking the poller, so it goes out with the next regular poll. The local
        // list changes at once.
        queueCommand(command);
        AppContext.roster.removeContact(contact);
    }

    //  send the current user's busy or online state if it changed
    public final void toggleBusy() {
        // idle records which state was last sent, true for busy, so repeated calls send nothing.
        // Starting true, a busy state at login is not sent. Busy is only queued, while online
        // wakes the poller.
        if (AppContext.state.code == 3) { // busy
            if (idle) {
                return; // busy state already sent
            }
            String command = "state\u007fbusy";
            queueCommand(command);
            idle = true;
        } else {
            if (!idle) {
                return; // online state already sent
            }
            String command = "state\u007fonline";
            sendCommand(command);
            idle = false;
        }
    }

    // add new contact, the name could be invalid.
    public final void addContact(String name) {
        String command = "add\u007f" + name;
        sendCommand(command);
    }

    //  request a new chat-session;
    //  client is responsible for terminating session:
    //  done in endSession()
    public final boolean requestNewSession() throws Exception {
        // Kept false while waiting, so an rnso reply marks the session with the dummy id.
        sessionOpen = false;
        // greater than zero when the user canceled waiting
        int canceled = 0;
        sessionPending = true;
        String command = "rns";
        sendCommand(command);
        lastActivity = AppContext.elapsedMillis();

        ConnectingForm conn =
            new ConnectingForm("Waiting for new chat-session", 3000);
        // The poller ends the wait by clearing sessionPending on rnso or rnse; the user can cancel
        // instead.
        while (sessionPending && canceled==0) {
            // show Cancel-cmd
            canceled = ConnectingForm.pollCommand();
            Thread.sleep(300);
        }

        if (canceled > 0) {
            // Setting sessionOpen stops a late rnso from setting sessionId, and the dummy id lets
            // endSession send the close. endSession then clears sessionId, so a canceled request
            // returns false.
            sessionOpen = true;
            sessionId = "dummy";
            endSession(); // close the session on the server
        }

        conn.dismiss();
        if (sessionId != null) {
            return true;
        }
        return false;
    }

    //  invite a contact via its email
    public final boolean inviteContact(MenuItem contact) throws Exception {
        int canceled = 0;
        inviting = true;
        String com = "ic\u007f"+ contact.name;
        sendCommand(com);
        lastActivity = AppContext.elapsedMillis();
        ConnectingForm conn = new ConnectingForm("Waiting for invitation", 0);
        // Ends when the poller clears inviting on ice or ico, or when the user cancels. True means
        // the wait was not canceled, whatever the server answered.
        while (inviting && canceled==0) {
            // wait for invitation
            // show Cancel-command
            canceled = ConnectingForm.pollCommand();
            Thread.sleep(300);
        }
        conn.dismiss();
        if (canceled == 0) {
            return true;
        }
        return false;
    }

    /**
     * Indicates activity of the user.
     * If polling has a long interval, wake up right away.
     */
    private void updateActivity() {
        // lastPoll is set only here and at start, so the back-off measures time since the last
        // user activity, and the next interval drops to 3 seconds.
        lastPoll = AppContext.elapsedMillis();
        // At the shortest interval the next poll comes soon anyway, so the poller is only woken
        // for longer ones.
        if (pollInterval > 3000) { //  normal is 3 secunds
            synchronized(this) {
                notify(); // poll server
            }
        }
    }

    //  start thread which polls the server
    private void startThread() {
        Thread t = new Thread(this);
        t.start();
    }

    //  implements back-off algorithm for polling
    private void adjustPollInterval() {
        // For example, 45 seconds since the last activity gives a 10-second interval, and 2
        // minutes gives 30 seconds.
        int delta = AppContext.elapsedMillis() - lastPoll;
        if (delta < 20000) {
            pollInterval = 3000;
        } else if (delta < 60000) {
            pollInterval = 10000;
        } else {
            pollInterval = 30000;
        }
    }

    //  parse the next/first token
    private Token parseToken(String s, int start) {
        // A word counts only if a space follows it. The last word of a text with no trailing space
        // gives text null and position -1. For example, in "ok 12  ILN", start 0 gives "ok" and 3,
        // and start 3 gives "12" and 7. A space at start gives empty text.
        Token t = new Token();
        t.text = null;
        t.position = s.indexOf(' ', start);
        if (t.position != -1) {
            t.text = s.substring(start, t.position);
            //  skip over space(s);
            boolean skipping= true;
            while (skipping && t.position<s.length()-1) {
                if (s.charAt(t.position+1)==' ') {
                    t.position++;
                } else {
                    skipping= false;
                }
            }
            t.position++;
        }
        return t;
    }

    private int
    processMessage(final String msg, int start) throws Exception {
        // A message is a word count followed by that many words, the first being its type. Unknown
        // types are skipped. Returns the position after the message, or -1 when no count follows.
        Token token = parseToken(msg, start);
        if (token.position == -1) {
            // no more messages
            return -1;
        }

        int count = Integer.parseInt(token.text);
        // A count of 0 makes parameters[0] throw, which handleResponse turns into a failed poll.
        String[] parameters = new String[count];
        for (int i = 0; i < count; ++i) {
            token = parseToken(msg, token.position);
            parameters[i] = token.text;
        }

        if (parameters[0].compareTo("ILN") == 0) { // contact is online
            handleContactOnline(parameters);
        } else if (parameters[0].compareTo( "FLN") == 0) { // contact offline
            handleContactOffline(parameters);
        } else if (parameters[0].compareTo( "NLN") == 0) { // share status
            handleContactStatus(parameters);
        } else if (parameters[0].compareTo( "eRNG") == 0) { // chat Invite
            handleInvite(parameters);
        } else if (parameters[0].compareTo( "ice") == 0) { // cant Invite
            AppContext.showError("Invitation failed");
            inviting = false;
        } else if (parameters[0].compareTo( "ico") == 0) { // client Offline
            inviting = false;
        } else if (parameters[0].compareTo( "ss") == 0) { // session Signal
            sessionSignal = true;
        } else if (parameters[0].compareTo( "BYE") == 0) { //  contact left
            MenuItem contact;
            if (parameters.length >= 2 &&
                    (contact =
                            AppContext.roster.findContact(parameters[1])) != null) {
                // chatWindow must already be set when BYE, JOI, file_send_cancelled or eMSG
                // arrive, and before endSession or an accepted invite.
                chatWindow.showMessage(contact.label + " has left.");
            }
        } else if (parameters[0].compareTo( "JOI") == 0) { // contact joins
            if (parameters.length >= 3) {
                chatWindow.showMessage(AppContext.decodeUtf8(AppContext.urlDecode(parameters[2]))
                    + " joins");
            }
        } else if (parameters[0].compareTo( "eADD") == 0) { // add contact
            handleContactAdded(parameters);
        } else if (parameters[0].compareTo( "rnso") == 0) { // session resume
            if (!sessionOpen) {
                 sessionId = "dummy";
            }
            sessionPending = false;
        } else if (parameters[0].compareTo( "rnse") == 0) { // session info
            sessionId = null;
            sessionPending = false;
        } else if (parameters[0].compareTo( "am") == 0) { //  message
            AppContext.session.enqueue(AppContext.decodeUtf8(AppContext.urlDecode(parameters[1])));

        } else if (parameters[0].compareTo( "file_send_cancelled") == 0) {
            chatWindow.showMessage("Sending photo cancelled");
        } else if (parameters[0].compareTo( "eMSG") == 0) { // text-message
            lastActivity = AppContext.elapsedMillis();
            // An incoming message counts as activity for both the idle session timeout and the
            // back-off.
            updateActivity();
            String sender = parameters[1];
            int length = Integer.parseInt(parameters[2]);
            // The body is read by length, not as words, so spaces inside it survive. It starts one
            // char after token.position and one more char follows it: with position 40 and length
            // 5 the body is chars 41 to 45 and parsing resumes at 47.
            int offset = token.position + 1; // skip one space
            token.position += 2 + length;
            String message = msg.substring(offset, offset+length);

            //Convert utf8 to platform format
            sender = AppContext.decodeUtf8(AppContext.urlDecode(sender));

            //  photo messages are queued instead of being shown
            //  as normal text messages
            if (!queuePhotoMessage(message,sender)) {
                message=
                    ">>" + sender + ": " + '\uFFFF'
                    + AppContext.decodeUtf8(message) + '\uFFFE';

                chatWindow.showMessage(message);
            }
        }
        return token.position;
    }

    //  handle a newly added contact
    private static void handleContactAdded(final String[] parameters) {
        // A parameters[1] of none marks a failed add; otherwise parameters[2] holds the encoded
        // email.
        if (parameters[1].compareTo("none") == 0) {
            AppContext.showError("Adding new contact failed");
        } else {
            String email= AppContext.decodeUtf8(AppContext.urlDecode(parameters[2]));
            AppContext.showError("Adding new contact: "+email);
            AppContext.roster.addContactToGroup(parameters[1], email,0);
            AppContext.roster.needsRedraw = true;
        }
    }

    //  handle an invitation from another user
    private void handleInvite(final String[] parameters) {
        // A newer invite replaces one not yet answered; checkInvites reads it under the same lock.
        String nick = AppContext.decodeUtf8(AppContext.urlDecode(parameters[2]));
        synchronized(inviteLock) {
            pendingInvite=
                new Invite(this, parameters[1], nick);
        }
    }

    //  check for a pending invitation;
    //  returns true if a new session was accepted
    public final boolean checkInvites() throws Exception {
        // An ss message from the poller takes effect here, clearing the session before invites are
        // checked.
        if (sessionSignal) {
            sessionId = null;
            sessionSignal = false;
        }
        Invite invite;
        Invite answered;
        synchronized(inviteLock) {
            answered = pendingInvite;
            // A copy is read, so the dialogs below see fixed values while the poller may replace
            // pendingInvite.
            invite=new Invite(this, pendingInvite);
        }
        boolean accepted = false;
        if (invite.sessionId != null) {
            if (sessionId == null) {
                if (AppContext.confirm(invite.inviterName+
                                       " invites you for a chat. "
                                   + "Start chat-session?")) {
                    //  start new session
                    //  but first indicate we're doing something
                    ConnectingForm progress= new ConnectingForm("Starting new session", 3000);
                    progress.dismiss();
                    updateActivity();
                    sessionId = invite.sessionId;
                    sendCommand("ns\u007f" + sessionId);
                    lastActivity = AppContext.elapsedMillis();
                    accepted = true;
                } else {
                    //  decline invitation
                    updateActivity();
                    sendCommand("is\u007f"+invite.sessionId);
                }
            } else {
                //  we already have a session
                //  offer to kill existing session and start new
                if (AppContext.confirm(invite.inviterName+
                                       " invites you for a chat. "
                                   + "Start chat-session?"+
                                       " (Current chat session will be closed)"
                                   )) {
                    //  abandon current session and accept invitation
                    //  but first indicate we're doing something
                    ConnectingForm progress= new ConnectingForm("Starting new session", 3000);
                    progress.dismiss();
                    updateActivity();
                    // Queued ahead of ns, so the server gets the close of the old session first.
                    queueCommand("cs\u007f" + sessionId);
                    chatWindow.resetSession();
                    sessionId = invite.sessionId;
                    sendCommand("ns\u007f" + sessionId);
                    lastActivity = AppContext.elapsedMillis();
                    accepted = true;
                } else {
                    //  decline invitation
                    updateActivity();
                    sendCommand("is\u007f"+invite.sessionId);
                }
            }
            synchronized(inviteLock) {
                answered.sessionId = null; // an invitation that came in meanwhile stays pending
            }
        }
        return(accepted);
    }

    //  terminate the chat-session
    public final void endSession() {
        // Does nothing without a session.
        if (sessionId != null) {
            updateActivity();
            sendCommand("cs\u007f" + sessionId);
            sessionId = null;
            chatWindow.resetSession();
        }
    }

    //  handle a user going online
    private static void handleContactOnline(final String[] parameters) throws Exception {
        Assert.check(parameters.length >= 6, "Incorrect ILN message");
        // User becomes online
        MenuItem contact = AppContext.roster.findContact(parameters[3]);
        if (contact != null) {
            contact.iconIndex = Roster.statusCode(parameters[2]);
            contact.setValue(AppContext.decodeUtf8(AppContext.urlDecode(parameters[4])));
        }
        AppContext.roster.needsRebuild = true;
    }

    //  handle a user going offline
    private static void handleContactOffline(final String[] parameters) throws Exception {
        Assert.check(parameters.length >= 2, "Incorrect FLN message");
        // User becomes offline
        MenuItem contact = AppContext.roster.findContact(parameters[1]);
        if (contact != null) {
            contact.iconIndex = 2; // offline
        }
        AppContext.roster.needsRebuild = true;
    }

    //  handle user status change; e.g. contact has change his details
    private static void handleContactStatus(final String[] parameters) throws Exception {
        Assert.check(parameters.length >= 5, "Incorrect NLN message");
        MenuItem contact = AppContext.roster.findContact(parameters[2]);
        if (contact != null) {
            contact.iconIndex = Roster.statusCode(parameters[1]);
            contact.setValue(AppContext.decodeUtf8(AppContext.urlDecode(parameters[3])));

        }
        AppContext.roster.needsRebuild = true;
    }

    /**
     * An accepted reply is "ok", the message number, one more word, then the messages. Any other
     * first word, or an exception, counts as a failed poll. A reply without a space gives null
     * text and lands in the catch.
     */
    private boolean handleResponse(final String response) throws Exception {
        try {
            Token token = parseToken(response, 0);
            if (token.text.compareTo("error") == 0) {
                token = parseToken(response, token.position);
                return false;
            } else if (token.text.compareTo("ok") == 0) {
                //  get sequence number
                token = parseToken(response, token.position);
                // Sent back as f_nr on the next poll.
                messageNumber= Integer.parseInt(token.text);

                token = parseToken(response, token.position);

                int i = token.position;
                while (i != -1) {
                    i = processMessage(response, i);
                }
                return true;
            } else {
                return false;
            }
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public final void checkConnection() throws Exception {
        // Throws once seven polls in a row have failed.
        Assert.check(failCount<=6, "Connection with server lost. Try again later.");
        if (sessionId != null) {
            // A session with no chat activity for 10 minutes (600000 ms) is closed.
            if (AppContext.elapsedMillis() - lastActivity > (10 * 60 * 1000)) {
                endSession();
            }
        }
    }

    private void queueCommand(String command) {
        if (command == null) {
            return;
        }
        //  prefix the sequence number and the length
        command = sequence + "\u007f" + command;
        // The length counts the chars of sequence, 0x7f separator and command before URL encoding.
        // For example, sequence 4 and "rns" give a 5-char text, sent as 0x7f, "5", 0x7f and the
        // encoded text.
        command = '\u007f' + Integer.toString(command.length())
            + '\u007f' + AppContext.urlEncode(command);
        synchronized(outgoing) {
            outgoing.append(command);
            outgoingCount++;
        }
        // Sequence numbers grow by one per queued command, starting at 0.
        sequence++;
    }

    /**
     * Unlike queueCommand, this also counts as activity and wakes the poller.
     */
    private void sendCommand(String command) {
        updateActivity();
        queueCommand(command);
        synchronized(this) {
            notify(); // poll server
        }
    }

    public final void sendMessage(final String s) {
        lastActivity = AppContext.elapsedMillis();
        sendCommand("msgu\u007f" + AppContext.encodeUtf8(s));
    }

    private String takeOutgoing() {
        String send;
        synchronized(outgoing) {
            // Each entry starts with 0x7f, so the count and the first entry stay apart. Two
            // commands give "sb=2" followed by both entries.
            send =
                "sb=" + outgoingCount + outgoing;
        }
        return send;
    }

    public final void sendEmail(String xTo, String xSubject, String xMessage,
            byte[] bAttachment) throws Exception {
        ConnectingForm progress= new ConnectingForm("Sending email", 3000);
        String send;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos= new DataOutputStream(bos);
        // Body layout: a flag for an attachment, then subject and message in writeUTF form
        // (two-byte length, at most 65535 encoded bytes, or it throws), then the attachment bytes
        // with no length, running to the end.
        dos.writeBoolean(bAttachment != null);
        dos.writeUTF(xSubject);
        dos.writeUTF(xMessage);
        if (bAttachment != null) {
            for (int i=0; i<bAttachment.length; i++) {
                dos.writeByte(bAttachment[i]);
            }
        }
        dos.flush();
        bos.flush();
        send = "cmd=postemail"
            + "&index=" + AppContext.roster.index
            + "&checksum=" + AppContext.roster.checksum
            + "&to=" + xTo;
        String ret= sendRequest(send, bos.toByteArray(), false,null);
        System.out.println("sendEmail ret=" + ret);
        if (!ret.startsWith("ok")) {
            AppContext.showError(ret);
        }
        progress.dismiss();
        return;
    }

    public final String sendPhoto(byte[] bPhoto) {
        ConnectingForm progress= new ConnectingForm("Sending photo", 3000);
        String send;
        send = "cmd=postphoto"
            + "&index=" + AppContext.roster.index
            + "&checksum=" + AppContext.roster.checksum;
        String ret= sendRequest(send, bPhoto, false,null);
        progress.dismiss();
        // A good reply is "ok", the photo id and a host label. Both go into the link, which the
        // receiver reads back with getParam.
        Token t= parseToken(ret, 0);
        String id, frc;
        if ("ok".equals(t.text)) {
            t= parseToken(ret, t.position);
            id= t.text;
            t= parseToken(ret, t.position);
            frc= t.text;
            id += "&frc="+frc;

            // This text must match the prefix in queuePhotoMessage for the receiving client to
            // queue it.
            sendMessage("I have sent you a photo. You can view it at "
                    + "http://www.photos.example/emsnphoto.php?id="
                    + id);
            return(null);
        } else {
            //  result was an error; the whole reply if it has no second word
            t= parseToken(ret, t.position);
            return(t.text != null ? t.text : ret);
        }
    }

    //  checks the message to see if this is a "photo message";
    //  if it is, queue it up for later processing if needed;
    //  returns true if this is a photo message and has been
    //  queued; false otherwise
    private boolean queuePhotoMessage(String message, String from) throws Exception {
        final String pmsg=
            "I have sent you a photo. You can view it at "
            + "http://www.photos.example/emsnphoto.php?id=";
        // The sender is added so receivePhoto can name it. The check runs on the body before UTF-8
        // decoding.
        if (message.startsWith(pmsg)) {
            message += "&from="+from;
            synchronized(pendingMessages) {
                pendingMessages.addElement(message);
            }
            return(true);
        } else {
            return(false);
        }
    }

    //  receive a photo
    public final boolean receivePhoto() throws Exception {
        // The message is removed before asking, so a declined or failed photo is not offered
        // again.
        String message= null;
        synchronized(pendingMessages) {
            if (pendingMessages.size()>0) {
                message= (String)pendingMessages.firstElement();
                pendingMessages.removeElementAt(0);
            }
        }
        // True also covers nothing pending, and a skipped, declined or failed photo. False comes
        // only when the photo screen returns choice 0.
        if (message==null) {
            return(true);
        }

        String from= getParam("from",message);
        String frc= getParam("frc",message);
        String prefix;
        // Without frc, the photo is fetched from localhost.
        if (frc==null) {
            prefix= "http://localhost";
        } else if (isHostLabel(frc)) {
            prefix= "http://"+frc+".photos.example";
        } else {
            return(true);
        }
        String id= getParam("id", message);
        if (AppContext.confirm(from+" has sent you a photo"+", pick it up?")) {
            ConnectingForm progress= new ConnectingForm("Receiving photo", 3000);
            //  query the server for it
            String overrideUrl= prefix+"/frc_bridge/frc_bridge?cmd=getphoto"+
                "&id="+id+
                "&width="+AppContext.canvasWidth+
                "&height="+AppContext.canvasHeight;
            String ret= sendRequest(null, null, true,overrideUrl);
            progress.dismiss();
            // Queued whatever the download gave.
            queueCommand("getadd");
            if (ret.startsWith("ok ")) {
                Displayable lastScreen = AppContext.display.getCurrent();
                // photo was set by the getphoto request above.
                PhotoScreen screen= new PhotoScreen(photo, null, 0);
                boolean ok= screen.waitForChoice()!=0;
                AppContext.showScreen(lastScreen);
                return(ok);
            } else {
                //  there was an error downloading the image
                AppContext.showError(ret);
            }
        }
        return(true);
    }

    //  true if the text is a single host name label (letters, digits, '-')
    private static boolean isHostLabel(String s) {
        if (s.length() == 0) {
            return(false);
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '-')) {
                return(false);
            }
        }
        return(true);
    }

    //  get the value corresponding to a parameter from the query string
    private static String getParam(String name, String params) {
        // The added & ends the last value. The first name= anywhere is taken: for
        // "php?id=42&frc=ab" and "frc", the result is "ab".
        params+="&";
        name+="=";
        final int len= name.length();
        int start= params.indexOf(name);
        if (start==-1) {
            return(null);
        }
        int end= params.indexOf('&', start);
        return(params.substring(start+len, end));
    }

    //  polls the server for new messages
    private void pollServer() {
        String pending;
        String tmp;
        int tmpCount;
        synchronized(outgoing) {
            // The queue is copied and cleared under one lock, so commands queued during the
            // request wait for the next poll.
            pending= new String(outgoing);
            tmp= takeOutgoing();
            outgoing.setLength(0);
            tmpCount= outgoingCount;
            outgoingCount=0;
        }
        String send= "cmd=get"
            + "&index=" + AppContext.roster.index
            + "&checksum=" + AppContext.roster.checksum
            + "&f_nr=" + messageNumber
            + "&" + tmp;
        String ret= sendRequest(send, null, false,null);

        if (ret.startsWith("connection-problem ")) {
            //  remember them for the next poll
            synchronized(outgoing) {
                outgoingCount+= tmpCount;
                // A failed poll puts the commands back in front of any queued during the request,
                // so the server still receives them in sequence order, and their count is added
                // back.
                outgoing.insert(0, pending);
            }
            // Connection problems and rejected replies both add to failCount; an accepted reply
            // resets it.
            failCount++;
        } else {
            try {
                // Any reply that is not a connection problem drops the sent commands, even one
                // that is rejected.
                boolean ok= handleResponse(ret);
                failCount= ok ? 0 : failCount+1;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    //  this is the thread that continuously polls the
    //  server for new messages
    public final void run() {
        while (!stopped) {
            try {
                pollServer();
                adjustPollInterval();
                // Server is polled with growing interval
                synchronized(this) {
                    try {
                        // wait releases the monitor. A notify from sendCommand or updateActivity
                        // ends it early, and a notify while no wait is running has no effect.
                        wait(pollInterval);
                    } catch(Exception e) {
                    }
                }
            } catch(Error e) {
            }
        }
    }
}
