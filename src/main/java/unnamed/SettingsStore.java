/*
 * Keeps one SmsSettings object as record 1 of the "Settings_Store" record store, written and read
 * as a fixed sequence of DataOutput fields. open must run first: it creates the store if needed
 * and inserts default settings when it holds no records, so save and load afterwards find record 1
 * in place. save overwrites that record and load reads it back. Errors are printed rather than
 * thrown.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore {
	
	public RecordStore store = null;
	
	/**
	 * Returns true when the store is not open, since the caught exception leaves b unchanged.
	 */
	private boolean isEmpty() {
		boolean b = true;
		try {
			if (store.getNumRecords() > 0) b = false;
		}
		catch (RecordStoreNotOpenException ex ) {
			ex.printStackTrace();
		}
		return b;
	}

	public SettingsStore() {
		super();
	}
	
	public final void open() {
		try {
			store = RecordStore.openRecordStore("Settings_Store",true);
			// The first record added to a new store gets id 1, which save and load address
			// directly.
			if (isEmpty()) insert(new SmsSettings());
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
		
	private void insert(SmsSettings record) {
		try {
			byte[] bs = serialize(record);
			store.addRecord(bs,0,bs.length);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Reads fields in exactly the order serialize writes them, so a change to one needs the same
     * change in the other or saved settings will be misread. Returns null if reading fails.
     */
    private static SmsSettings deserialize(byte[] bs) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bais);
        SmsSettings sr = new SmsSettings();
        try {
            sr.sourceLanguage = dis.readUTF();
            sr.targetLanguage = dis.readUTF();
            sr.euroSign = dis.readUTF();
            sr.maxSmsLength = dis.readInt();
            sr.threshold = dis.readDouble();
            sr.deliveryReport = dis.readBoolean();
            sr.unicodeAllowed = dis.readBoolean();
            sr.mask = dis.readUTF();
            sr.ready = dis.readBoolean();
            sr.dirty = dis.readBoolean();
            
            dis.close();
            return sr;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        }
	}

    private static byte[] serialize(SmsSettings sr) throws IOException {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeUTF(sr.sourceLanguage);
            dos.writeUTF(sr.targetLanguage);
            dos.writeUTF(sr.euroSign);
            dos.writeInt(sr.maxSmsLength);
            dos.writeDouble(sr.threshold);
            dos.writeBoolean(sr.deliveryReport);
            dos.writeBoolean(sr.unicodeAllowed);
            dos.writeUTF(sr.mask);
            dos.writeBoolean(sr.ready);
            dos.writeBoolean(sr.dirty);
           
            dos.close();
            return baos.toByteArray();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        }
	}
 
    /**
     * An empty store gets the settings as its first record, id 1; otherwise record 1 is replaced
     * in place.
     */
    public final void save(SmsSettings sr) {
    	if (isEmpty()) {
    		insert(sr);
    		return;
    	}
    	try {
    		byte[] bs = serialize(sr);
    		store.setRecord(1,bs,0,bs.length);
    	} catch (RecordStoreException ex) {
    		ex.printStackTrace();
    	} catch (IOException ex) {
    		ex.printStackTrace();
    	}
    }
    
    public final SmsSettings load() {
    	SmsSettings sr = new SmsSettings();
    	byte[] bs = null;
    	try {
    		// If getRecord fails, the freshly built default settings are returned; if parsing
    		// fails, deserialize yields null.
    		bs = store.getRecord(1);
    		sr = deserialize(bs);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return sr;
    }
}
