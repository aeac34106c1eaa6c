/*
 * Keeps message drafts in the RMS record store named Draft_Store, one record per draft, serialized
 * by writeDraft and parsed by readDraft in the same field order: address, body, index, language
 * byte, message type. openStore must run before the other calls, which use the shared store field,
 * and checked exceptions are printed rather than thrown. moveToTrash hands a draft to TrashManager
 * and then deletes its record.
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

public final class DraftStore {
	public RecordStore store = null;
	
	/**
	 * A closed store counts as empty.
	 */
	public boolean isEmpty(){
		try {
			if (store.getNumRecords() > 0) {
				return false;	
			} else {
				return true;
			}
		} catch (RecordStoreNotOpenException e) {
			return true;
		}
	}
	
	public void openStore() {
		try {
			store = RecordStore.openRecordStore("Draft_Store", true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void closeStore() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Holder fields are reused: name holds the address, value the body, flag the language and
	 * count the message type; index -1 is a placeholder that loadDraft replaces with the record
	 * ID.
	 */
	public void addDraft(String address, String body, byte language, int messageType) {
		Holder holder = new Holder();
		holder.name = address;
		holder.value = body;
		holder.index = -1;
		holder.flag = language;
		holder.count = messageType;
		try {
			byte[] data = writeDraft(holder);
			store.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addDraftWithNewId(String address, String body, byte language, int messageType) {try {
		Holder holder = new Holder();
		holder.name = address;
		holder.value = body;
		// Stores the ID the next addRecord will receive, so the saved index matches the record's
		// own ID.
		holder.index = store.getNextRecordID();
		holder.flag = language;
		holder.count = messageType;
		byte[] data = writeDraft(holder);
		store.addRecord(data, 0, data.length);
	} catch (RecordStoreException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
}

	/**
	 * Must read fields in exactly the order writeDraft writes them; any exception is printed and
	 * null returned.
	 */
	private static Holder readDraft(final byte[] data) throws IOException {
		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(bais);
		Holder holder;
		try {
			holder = new Holder();
			holder.name = dis.readUTF();
			holder.value = dis.readUTF();
			holder.index = dis.readInt();
			holder.flag = dis.readByte();
			holder.count = dis.readInt();
			
			dis.close();
			return holder;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;	
	}

	/**
	 * writeUTF puts a two-byte length before each string, so address and body are each limited to
	 * 65535 encoded bytes.
	 */
	private static byte[] writeDraft(final Holder holder)
			throws IOException {
		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(os);
		
		try {
			dos.writeUTF(holder.name);
			dos.writeUTF(holder.value);
			dos.writeInt(holder.index);
			dos.writeByte(holder.flag);
			dos.writeInt(holder.count);
			
			dos.close();
			return os.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Overwrites the record with ID index; holder.index is written as given and not checked
	 * against it.
	 */
	public void updateDraft(final int index, final Holder holder) {
		try {
			final byte[] data = writeDraft(holder);
			store.setRecord(index, data, 0, data.length);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index read from the record body is replaced by the record ID, so callers can pass it to
	 * updateDraft or deleteDraft.
	 */
	private Holder loadDraft(final int index) {
		Holder holder = new Holder();
		byte[] data = null;
		try {
			data = store.getRecord(index);
			holder = readDraft(data);
			holder.index = index;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return holder;
	}
	
	public Holder[] loadAllDrafts() {
		Holder[] drafts = new Holder[0];
		try {
			RecordEnumeration recEnum = store.enumerateRecords(null, null, true);
			drafts = new Holder[recEnum.numRecords()];
			int numberOfRecords = drafts.length;
			int i = 0;
			while (recEnum.hasNextElement()) {
				int record = recEnum.nextRecordId();
				Holder draft = loadDraft(record);
				// Fills the array from the end, so the first enumerated record lands last; with
				// three records they go to slots 2, 1, 0.
				drafts[numberOfRecords-i-1] = draft;
				i++;
			}
			recEnum.destroy();

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a store not opened, yields null rather than a partial array.
			return null;
		}
		return drafts;

	}
	
	private void deleteDraft(int index){
		try{
			store.deleteRecord(index);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public void moveToTrash(Holder draftHolder){		
		// Maps draft fields onto a mail item filed under drafts, with the message type as its
		// status.
		MailItem item = new MailItem();
		item.timestamp = draftHolder.timestamp;
		item.address = draftHolder.name;
		item.text = draftHolder.value;
		item.name = "";
		item.group = "";
		item.folder = "drafts";
		item.status = draftHolder.count;
		TrashManager trash = new TrashManager();
		trash.open();
		boolean saved = trash.save(item);
		trash.close();
		// The draft record is removed only once the item stands in the trash.
		if (saved) deleteDraft(draftHolder.index);
		
	}
	
}
