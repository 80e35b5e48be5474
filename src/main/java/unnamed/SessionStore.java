/*
 * Keeps the account name, password, last-seen time and up to three pending messages in one record
 * of the IMHereLite1 record store. load reads the first enumerated record and remembers its id. If
 * anything fails, it resets the fields to defaults and flags that the next save must add a record
 * instead of overwriting one. save writes the same fields in the same order, so load and save must
 * change together. enqueue saves at once, but dequeue changes memory only, so a later save is
 * needed to drop the message from storage.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * 
 * Purpose - Handle persistent data kept in a record store, including a small
 * queue of pending messages
 * 
 */
public final class SessionStore  {
    public String ownAccount;
    public String password;

    private Vector pending = new Vector();

    public long lastSeen;

    /**
     * True when no record id is known and save must call addRecord.
     */
    private boolean needsInsert;

    private int recordId;

    public final synchronized void enqueue(String message) {
        // A fourth and later message is dropped, though save still runs.
        if (pending.size() < 3) {
        	pending.addElement(message);
        }
        
        this.save();
    }

    public final synchronized String dequeue() {
        String message = null;
        if (pending.size() > 0) {
            message = (String) pending.firstElement();
            pending.removeElementAt(0);
        }
        return message;
    }

    public final synchronized void load() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("IMHereLite1", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            // On an empty store this throws, which leads to the defaults in the catch block.
            recordId = re.nextRecordId();

            byte[] data = rs.getRecord(recordId);
            // Buffer of data in bytes
            ByteArrayInputStream b_in = new ByteArrayInputStream(data);
            // Data stream
            DataInputStream info = new DataInputStream(b_in);
            // Read data

            ownAccount = info.readUTF();
            password = info.readUTF();
            lastSeen = info.readLong();

            // Cleared first so a repeated load doesn't append duplicates.
            pending.removeAllElements();
            int pendingSize = info.readInt();
            for (int i = 0; i < pendingSize; i++) {
                pending.addElement(info.readUTF());
            }
            
            rs.closeRecordStore();

            needsInsert = false;
        }
        catch (Exception e) {
        	// On failure lastSeen becomes the current time and the credentials become empty
        	// strings.
        	ownAccount = ""; password = ""; lastSeen = System.currentTimeMillis();
            needsInsert = true; // Store probably didn't exist => Create!
            close(rs);
        }
    }

    public final synchronized void save() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("IMHereLite1", true);
            // Buffer of data in bytes
            ByteArrayOutputStream b_out = new ByteArrayOutputStream();
            // Data stream
            DataOutputStream info = new DataOutputStream(b_out);

            // Write data
            info.writeUTF(ownAccount);
            info.writeUTF(password);
            info.writeLong(lastSeen);

            info.writeInt(pending.size());
            for (int i = 0; i < pending.size(); i++) {
                info.writeUTF((String) (pending.elementAt(i)));
            }

            byte[] data = b_out.toByteArray();
            // The first save after a failed load adds the record and keeps its id, so later saves
            // overwrite it via setRecord.
            if (needsInsert) {
                recordId = rs.addRecord(data, 0, data.length);
                needsInsert = false;
            }
            else {
                rs.setRecord(recordId, data, 0, data.length);
            }

            rs.closeRecordStore();
        }
        catch (Exception e) {
            // Failures are only printed; the in-memory fields remain as they were.
            e.printStackTrace();
            close(rs);
        }
    }

    //  closes a record store left open by an error, if it was opened
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
