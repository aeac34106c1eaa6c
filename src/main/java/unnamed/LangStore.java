/*
 * Keeps a single language name in record 1 of the "Lang_store" record store, encoded with
 * writeUTF. open must come before isEmpty, save or load. save adds a record while the store is
 * empty and overwrites record 1 after that. load reads record 1 back and falls back to an empty
 * string when it cannot.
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

public final class LangStore{
    public RecordStore store=null;

    public final boolean isEmpty(){
        try{
            // A store with no records counts as empty, which is what makes save choose add over
            // setRecord.
            return store.getNumRecords() <= 0;
        }catch (RecordStoreNotOpenException ex){
            ex.printStackTrace();
            // A store that is not open is also reported as empty.
            return true;
        }
    }

    public final void open(){
        try{
            store=RecordStore.openRecordStore("Lang_store", true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void close(){
        try{
            store.closeRecordStore();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public final void add(String language){
        try{
            byte[] payload=encode(language);
            store.addRecord(payload, 0, payload.length);
        }catch (RecordStoreException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reverses encode; returns null if the bytes are not a valid writeUTF string.
     */
    private static String decode(final byte[] bytes) throws java.io.IOException{
        ByteArrayInputStream is=new ByteArrayInputStream(bytes);
        DataInputStream dis=new DataInputStream(is);
        String item;
        try{
            item=dis.readUTF();
            dis.close();
            return item;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private static byte[] encode(String language) throws java.io.IOException{
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(os);
        try{
            dos.writeUTF(language);
            dos.close();
            return os.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public final void save(String language){
        try{
            if (isEmpty()){
                add(language);
            }else{//update
                byte[] record=encode(language);
                // Relies on the first record added to a new record store getting ID 1, which is
                // how MIDP numbers records.
                store.setRecord(1, record, 0, record.length);
            }
        }catch (RecordStoreException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    public final String load(){
        // Returned unchanged when record 1 is missing or reading it fails.
        String lang="";
        byte[] data=null;
        try{
             data=store.getRecord(1);
             // decode may return null, and that null is what the caller then gets.
             lang=decode(data);//language is at 1
        }catch (Exception e){
            e.printStackTrace();
        }
        return lang;
    }
}
