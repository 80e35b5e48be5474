package unnamed;

import java.util.Vector;

/**
 * Contact-list
 * 
 */
public final class Roster {

    /**
     * Unknown codes map to 2, the same as IDL.
     */
    public static int statusCode(String status) {
        if (status.equals("NLN"))
            return 0;
        if (status.equals("BSY"))
            return 1;
        if (status.equals("IDL"))
            return 2;
        if (status.equals("BRB"))
            return 3;
        if (status.equals("AWY"))
            return 4;
        if (status.equals("PHN"))
            return 5;
        if (status.equals("LUN"))
            return 6;

        return 2; // If no hit, return 'idle'-icon
    }

    /**
     * All contacts that we have
     */
    private Vector contacts = new Vector(10, 10);

    public Vector groups = new Vector(10, 10);

    public int index;
    public int checksum;

    public volatile boolean needsRedraw = false;
    public volatile boolean needsRebuild = false;

    public final synchronized int getContactCount() {
        return contacts.size();
    }

    public final synchronized MenuItem getContact(int i) {
        return (MenuItem) contacts.elementAt(i);
    }

    /* Adds a new group to the model */
    private synchronized void addGroup(String groupName) {
        ContactGroup g = new ContactGroup(groupName);
        groups.addElement(g);
    }

    private synchronized void addContactToNamedGroup(String contactName,
            String contactNick, String groupName) {
        // findGroup can return null. Callers must add the group first, as parseResponse does.
        ContactGroup g = findGroup(groupName);
        MenuItem c = findContact(contactName);

        // A contact in several groups shares one MenuItem object.
        if (c == null) { // No hit? Then create new c
            c = new MenuItem(contactName, contactNick);
            contacts.addElement(c);
        }

        g.contacts.addElement(c);
    }

    public final synchronized void addContactToGroup(String contactName,
            String contactNick, int groupId) {
        // groupId is an index into groups and must be within range.
        ContactGroup g = (ContactGroup) groups.elementAt(groupId);
        MenuItem c = findContact(contactName);

        if (c == null) { // No hit? Then create new c
            c = new MenuItem(contactName, contactNick);
            contacts.addElement(c);
        }

        g.contacts.addElement(c);
    }

    /**
     * Return MenuItem-contact with the given name as identifier, or null if
     * no hit is found.
     */
    public final synchronized MenuItem findContact(String name) {
        MenuItem c;
        // Search for corresponding contact
        for (int i = 0; i < contacts.size(); i++) {
            c = (MenuItem) contacts.elementAt(i);
            if (c.name.equals(name))
                return c;
        }

        // if no hit is found, return null
        return null;
    }

    public final synchronized void removeContact(MenuItem c) {
        // Remove from ContactList
        contacts.removeElement(c);

        // Remove from all groups
        for (int i = 0; i < groups.size(); i++) {
            ((ContactGroup) groups.elementAt(i)).contacts.removeElement(c);
        }

        needsRedraw = true;
    }

    private synchronized ContactGroup findGroup(String name) {
        ContactGroup g;
        for (int i = 0; i < groups.size(); i++) {
            g = (ContactGroup) groups.elementAt(i);
            if (g.name.compareTo(name) == 0)
                return g;
        }

        return null;
    }

    /**
     * Parses raw roster-data received from server and feeds it into the
     * in-memory groups and contact-lists.
     * 
     * @return null if no redirect is found, otherwise the redirect target
     */
    public final String parseResponse(String rawData) throws Exception {
        String tokens[];
        int groupCount;
        int contactCount;
        String groupName;
        // The lists are cleared first, so a redirect or an error leaves them empty.
        groups.removeAllElements();
        contacts.removeAllElements();

        tokens = AppContext.splitWords(rawData);
        if (tokens[0].compareTo("ok") == 0) { // Good response, the command is
            // OK
            index = Integer.parseInt(tokens[1]);
            checksum = Integer.parseInt(tokens[2]);
            groupCount = Integer.parseInt(tokens[3]);
            int arrayIndex = 4;
            for (int p = 0; p < groupCount; p++) { // Each group
                groupName = AppContext.decodeUtf8(AppContext.urlDecode(tokens[arrayIndex++]));
                addGroup(groupName);

                // Tokens are read in sequence, so a short response throws
                // ArrayIndexOutOfBoundsException.
                contactCount = Integer.parseInt(tokens[arrayIndex++]);
                for (int q = 0; q < contactCount; q++) { // Each contact in group
                    addContactToNamedGroup(tokens[arrayIndex++], // Name
                            AppContext.decodeUtf8(AppContext.urlDecode(tokens[arrayIndex++])), // Nick
                            groupName); // Add to group
                }
            }
        } else if (tokens[0].compareTo("redirect") == 0) {
            return tokens[1];
        } else { // Not good, something's wrong
            throw new Exception("undefined");
        }
        return null;
    }
}
