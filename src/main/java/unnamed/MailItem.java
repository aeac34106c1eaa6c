/*
 * Plain data carrier that the store archive methods fill for TrashManager.
 */
package unnamed;

public final class MailItem {

	public String name, group, folder, address, text;

	public long timestamp;

	/**
	 * Record id
	 */
	public int recordId;

	/**
	 * Message flags
	 */
	public int status;
}
