/*
 * Stores sent messages in the "SentItems_Store" record store as Holder objects. It follows the
 * open, add, load, delete and archive flow of the other stores, with its own record layout. rs
 * must be opened first. Unlike the other stores, isEmpty reports an unopened store as empty
 * without printing anything.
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

public final class SentItemsStore {
	public RecordStore rs = null;
	
	public final boolean isEmpty() {
		try {
			return rs.getNumRecords() <= 0;
		} catch (RecordStoreNotOpenException e) {
			return true;
		}
	}
	
	public final void open() {
		try {
			this.rs = RecordStore.openRecordStore("SentItems_Store", true);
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
	 * Maps name to name, message to value, state to flag and status to count; index is stored as
	 * -1 and replaced by the record id on loading.
	 */
	public final void addMessage(final String name, final String message, final byte state, final long timestamp, final int status) {
		final Holder m = new Holder();
		m.name = name;
		m.value = message;
		m.index = -1;
		m.flag = state;
		m.timestamp = timestamp;
		m.count = status;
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
	 * Reads name, value, index, flag as a single byte, timestamp and count, in the same order
	 * writeRecord writes them, and returns null on any read error.
	 */
	private static Holder readRecord(final byte[] data) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(bais);
		try {
			final Holder im = new Holder();
			im.name = dis.readUTF();
			im.value = dis.readUTF();
			im.index = dis.readInt();
			im.flag = dis.readByte();
			im.timestamp = dis.readLong();
			im.count = dis.readInt();
			dis.close();
			return im;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private static byte[] writeRecord(final Holder v) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeUTF(v.name);
			dos.writeUTF(v.value);
			dos.writeInt(v.index);
			dos.writeByte(v.flag);
			dos.writeLong(v.timestamp);
			dos.writeInt(v.count);
			dos.close();
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sets index to the record store's id. A failed decode leaves null, which makes the index
	 * assignment throw into the catch, so null is returned.
	 */
	private Holder loadRecord(final int recId) {
		Holder record = new Holder();
		try {
			final byte[] data = this.rs.getRecord(recId);
			record = readRecord(data);
			record.index = recId;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return record;
	}
	
	public final Holder[] loadAll() {
		Holder[] ret = new Holder[0];
		try {
			RecordEnumeration en = this.rs.enumerateRecords(null, null, true);
			ret = new Holder[en.numRecords()];
			int i = 0;
			while (en.hasNextElement()) {
				// Reverses the enumeration order: with three records, the first one enumerated
				// goes to index 2.
				ret[ret.length - i - 1] = loadRecord(en.nextRecordId());
				i++;
			}
			en.destroy();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the caller gets null, not an empty array.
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
	public final void archive(final Holder holder) {
		/* create mail item instance */
		MailItem item = new MailItem();
		
		/* store attributes */
		item.timestamp = holder.timestamp;
		// The holder's name becomes the item's address and its count becomes the item's status;
		// name and group stay empty, and folder is "sentItems".
		item.address = holder.name;
		item.text = holder.value;
		item.name = "";
		item.group = "";
		item.folder = "sentItems";
		item.status = holder.count;
		
		/* store message */
		/* open the trash */
		TrashManager trash = new TrashManager();
		trash.open();
		
		// The deletion below uses holder.index, which loadRecord set to the record id, and runs
		// only after the trash reports a successful save.
		boolean saved = trash.save(item);
		
		/* close the trash */
		trash.close();
		
		/* delete record, once it stands in the trash */
		if (saved) deleteRecord(holder.index);
	}

}
