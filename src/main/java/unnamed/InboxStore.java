/*
 * Persists SMS messages as records in the "SMS_Store" record store and hands them back as
 * StoredMessage objects. open must run before any other call, since every method works through the
 * shared rs field, and close releases it. writeRecord encodes a message and readRecord decodes it,
 * both in one fixed field order. loadAll walks every record through loadRecord, and archive moves
 * a message into a TrashManager before deleting it here. Errors are printed rather than thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class InboxStore {
	public RecordStore rs = null;
	
	public final boolean isEmpty() {
		try {
			return rs.getNumRecords() <= 0;
		} catch (RecordStoreNotOpenException e) {
			e.printStackTrace();
			
			return true;
		}
	}
	
	public final void open() {
		try {
			this.rs = RecordStore.openRecordStore("SMS_Store", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void close() {
		try {
			this.rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the message with compressed false and empty subject and folder; id is written as -1
	 * and loadRecord replaces it with the record store's own id on reading.
	 */
	public final void addMessage(final String name, final String message, final long timestamp, final int status, final long sent) {
		final StoredMessage m = new StoredMessage();
		m.address = name;
		m.body = message;
		m.id = -1;
		m.compressed = false;
		m.timestamp = timestamp;
		m.subject = "";
		m.folder = "";
		m.flags = status;
		m.sentDate = sent;
		try {
			final byte[] rec = writeRecord(m);
			this.rs.addRecord(rec, 0, rec.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same as the shorter overload, but marks the message compressed and keeps the given subject
	 * and folder.
	 */
	public final void addMessage(final String name, final String message, final long timestamp,
			final String subject, final String folder, final int status, final long sent) {
		final StoredMessage m = new StoredMessage();
		m.address = name;
		m.body = message;
		m.id = -1;
		m.compressed = true;
		m.timestamp = timestamp;
		m.subject = subject;
		m.folder = folder;
		m.flags = status;
		m.sentDate = sent;
		try {
			final byte[] rec = writeRecord(m);
			this.rs.addRecord(rec, 0, rec.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads fields in exactly the order writeRecord writes them: address, body, id, compressed,
	 * timestamp, subject, folder, flags, sentDate. A change to one method must be mirrored in the
	 * other, or existing records decode wrongly. On any read error it prints the error and returns
	 * null.
	 */
	private static StoredMessage readRecord(final byte[] data) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(bais);
		try {
			final StoredMessage im = new StoredMessage();
			im.address = dis.readUTF();
			im.body = dis.readUTF();
			im.id = dis.readInt();
			im.compressed = dis.readBoolean();
			im.timestamp = dis.readLong();
			im.subject = dis.readUTF();
			im.folder = dis.readUTF();
			im.flags = dis.readInt();
			im.sentDate = dis.readLong();
			dis.close();
			return im;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static byte[] writeRecord(final StoredMessage v) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(v.address);
			dos.writeUTF(v.body);
			dos.writeInt(v.id);
			dos.writeBoolean(v.compressed);
			dos.writeLong(v.timestamp);
			dos.writeUTF(v.subject);
			dos.writeUTF(v.folder);
			dos.writeInt(v.flags);
			dos.writeLong(v.sentDate);
			dos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Overwrites the record at recId with the re-encoded message; v.id is written into the bytes
	 * but does not choose which record is replaced.
	 */
	public final void replaceRecord(final int recId, final StoredMessage v) {
		try {
			final byte[] rec = writeRecord(v);
			this.rs.setRecord(recId, rec, 0, rec.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets id to recId, the record store's own id. If decoding returns null, setting id throws,
	 * the catch runs, and null is returned.
	 */
	private StoredMessage loadRecord(final int recId) {
		StoredMessage record = new StoredMessage();
		try {
			final byte[] data = this.rs.getRecord(recId);
			record = readRecord(data);
			record.id = recId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public final StoredMessage[] loadAll() {
		StoredMessage[] ret = new StoredMessage[0];
		try {
			// With no filter and no comparator the enumeration order is left to the platform;
			// keepUpdated true keeps the enumeration in step with changes to the store.
			RecordEnumeration en = this.rs.enumerateRecords(null, null, true);
			ret = new StoredMessage[en.numRecords()];
			int i = 0;
			while (en.hasNextElement()) {
				// Fills from the end, reversing the enumeration order: with three records, the
				// first id enumerated lands in index 2 and the last in index 0.
				ret[ret.length - i - 1] = loadRecord(en.nextRecordId());
				i++;
			}
			en.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			// Returns null, not a partial array, when the store cannot be enumerated or walked.
			return null;
		}
		return ret;
	}
	
	public final void deleteRecord(final int recId) {
		try {
			this.rs.deleteRecord(recId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/* archive a record */
	public final void archive(final StoredMessage msg) {
		/* create mail item instance */
		MailItem item = new MailItem();
		
		/* store attributes */
		item.timestamp = msg.timestamp;
		item.address = msg.address;
		item.text = msg.body;
		item.name = msg.subject;
		item.group = msg.folder;
		item.folder = "inbox";
		item.status = msg.flags;
		
		/* store message */
		/* open the trash */
		TrashManager trash = new TrashManager();
		trash.open();
		
		// The message is removed from the inbox only when save reports true, so a failed save
		// leaves it in place.
		boolean saved = trash.save(item);
		
		/* close the trash */
		trash.close();
		
		/* delete record, once it stands in the trash */
		if (saved) deleteRecord(msg.id);
	}

}
