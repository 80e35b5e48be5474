package unnamed;

/**
 * Only holds data about invites from users.
 */
public final class Invite {
    public Invite(@SuppressWarnings("unused") ChatClient parent, String id, String inviter) {
        sessionId = id;
        inviterName = inviter;
    }

    public Invite(@SuppressWarnings("unused") ChatClient parent, Invite p) {
        sessionId = p.sessionId;
        inviterName = p.inviterName;
    }

    /**
     * null means no invitation is waiting; checkInvites clears it on the answered instance.
     */
    public String sessionId;
    public String inviterName; //  shown when asking the user to accept
}
