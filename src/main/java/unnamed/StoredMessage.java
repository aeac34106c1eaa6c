/*
 * Holds one stored message as plain public fields, with no behaviour or checks.
 */
package unnamed;

public final class StoredMessage {
    public int id;
    public String address;
    public String body;
    public String subject;
    public long sentDate;
    public long timestamp;
    public boolean compressed;
    public int flags;
    public String folder;
}
