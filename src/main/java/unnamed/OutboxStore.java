/*
 * Keeps outgoing messages in the "Outbox_Store" record store. It follows the same open, add, load,
 * delete and archive flow as the inbox store, but its record is shorter and has no sent date. open
 * must be called first because all methods go through rs, and errors are printed, not thrown.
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

public final class OutboxStore {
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
			this.rs = RecordStore.openRecordStore("Outbox_Store", true);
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
	 * Writes subject and folder as empty strings and id as -1; loadRecord later puts the record
	 * store's id into id.
	 */
	public final void addMessage(final String name, final String message, final long timestamp, final int status) {
		final StoredMessage m = new StoredMessage();
		m.address = name;
		m.body = message;
		m.id = -1;
		m.compressed = false;
		m.timestamp = timestamp;
		m.subject = "";
		m.folder = "";
		m.flags = status;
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
	 * Field order must match writeRecord: address, body, id, compressed, timestamp, subject,
	 * folder, flags. The format stops there, so sentDate is never read from this store.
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
			dos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null when decoding fails, since setting id on the null result throws into the catch.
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
			// Order follows the platform's enumeration; keepUpdated is true.
			RecordEnumeration en = this.rs.enumerateRecords(null, null, true);
			ret = new StoredMessage[en.numRecords()];
			int i = 0;
			while (en.hasNextElement()) {
				// Reverses the enumeration order: of three records, the first one enumerated goes
				// to index 2.
				ret[ret.length - i - 1] = loadRecord(en.nextRecordId());
				i++;
			}
			en.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			// Any store error yields null, so callers must check the result before using the
			// array.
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
		// The record's subject and folder are not copied; the archived item gets an empty name and
		// group and the folder tag "outbox".
		item.name = "";
		item.group = "";
		item.folder = "outbox";
		item.status = msg.flags;
		
		/* store message */
		/* open the trash */
		TrashManager trash = new TrashManager();
		trash.open();
		
		// The deletion below depends on this result, so the message stays in the outbox when
		// saving to the trash fails.
		boolean saved = trash.save(item);
		
		/* close the trash */
		trash.close();
		
		/* delete record, once it stands in the trash */
		if (saved) deleteRecord(msg.id);
	}

}
