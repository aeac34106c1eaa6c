/*
 * Keeps deleted MailItem objects in the "Trash_Store" record store, one serialized item per
 * record, and can list, purge or restore them. open must be called before the other methods, which
 * all use the shared store field. save stamps each item with the record id it is about to get,
 * readRecord reloads an item under its id, and restore hands the item back to the store matching
 * its folder before deleting it from the trash. Failures are printed and mostly swallowed, with
 * null or false as the result where a value is returned.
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

import smszipper.main.Main;

public final class TrashManager {
	
	public RecordStore store = null;
	
	public TrashManager() {
		super();
	}
	
	/**
	 * Reports true when the store is not open, because the caught exception leaves b at true.
	 */
	public final boolean isEmpty() {
		boolean b = true;
		try {
			if (store.getNumRecords() > 0) b = false;
		}
		catch (RecordStoreNotOpenException ex ) {
			ex.printStackTrace();
		}
		return b;
	}

	public final void open() {
		try {
			store = RecordStore.openRecordStore("Trash_Store",true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public final void close() {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Field order must match serialize exactly; returns null if the bytes cannot be read.
	 */
	private static MailItem deserialize(byte[] bs) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bais);
        MailItem si = new MailItem();
        try {
            si.address = dis.readUTF();
            si.text = dis.readUTF();
            si.recordId = dis.readInt();
            si.timestamp = dis.readLong();
            si.name = dis.readUTF();
            si.group = dis.readUTF();
            si.folder = dis.readUTF();
            si.status = dis.readInt();
           
            dis.close();
            return si;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        }
	}
	
    private static byte[] serialize(MailItem si) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(si.address);
            dos.writeUTF(si.text);
            dos.writeInt(si.recordId);
            dos.writeLong(si.timestamp);
            dos.writeUTF(si.name);
            dos.writeUTF(si.group);
            dos.writeUTF(si.folder);
            dos.writeInt(si.status);
           
            dos.close();
            return baos.toByteArray();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        }
    }
    
    /**
     * The stored recordId is replaced by the id actually read. If parsing gives null, the
     * assignment below throws, is caught, and null is returned.
     */
    private MailItem readRecord(int id) {
    	MailItem si = new MailItem();
    	byte[] bs = null;
    	try {
    		bs = store.getRecord(id);
    		si = deserialize(bs);
    		si.recordId = id;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return si;
    }
    
    public final void deleteAll() {
    	try {
    		// Each enumerated id is deleted in turn; failures inside deleteRecord are printed and
    		// the loop goes on.
    		RecordEnumeration re = store.enumerateRecords(null,null,false);
    		while (re.hasNextElement()) {
    			int recordId = re.nextRecordId();
    			deleteRecord(recordId);
    		}
    		re.destroy();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
 
    public final MailItem[] getAll() {
    	MailItem[] sia = null;
    	RecordEnumeration re = null;
    	
    	try {
    		re = store.enumerateRecords(null,null,true);
    		sia = new MailItem[re.numRecords()];
    		int counter = 0;
    		while (re.hasNextElement()) {
    				int id = re.nextRecordId();
    				// Filling from the last slot backward stores items in the reverse of the
    				// enumeration's order; for example, three records go to slots 2, 1 and 0.
    				sia[sia.length - counter - 1] = readRecord(id);
    				counter++;
    		}
    		re.destroy();
	    	return sia;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return null;
    	}
    }
    
    public final void deleteRecord(int id) {
    	try {
    		store.deleteRecord(id);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    /** Returns whether the item was added. */
    public final boolean save(MailItem si) {
    	try {
			// Taking the next id before addRecord lets the serialized item carry the id it will be
			// stored under.
			int id = store.getNextRecordID();
    		si.recordId = id;
    		byte[] bs = serialize(si);
    		store.addRecord(bs,0,bs.length);
    		return true;
    	} catch (RecordStoreException ex) {
    		ex.printStackTrace();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    	return false;
    }

	public final void restore(int id) {
		MailItem si = readRecord(id);
		
		// Folder names are matched ignoring case; an item with any other folder is not re-added
		// but is still deleted below.
		if (si.folder.equalsIgnoreCase("drafts"))
			Main.Draft_Store.addDraft(si.address, si.text, (byte) 0, si.status);
		else if (si.folder.equalsIgnoreCase("sentItems"))
			Main.SentItems_Store.addMessage(si.address, si.text, (byte) 0, si.timestamp, si.status);
		else if (si.folder.equalsIgnoreCase("outbox"))
			Main.Outbox_Store.addMessage(si.address, si.text, si.timestamp, si.status);
		else if (si.folder.equalsIgnoreCase("inbox"))
			Main.SMS_Store.addMessage(si.address, si.text, si.timestamp, si.name, si.group, si.status, 0L);
		
		deleteRecord(id);
	}
}
