/*
 * Appends messages that could not be decoded to the "UndecodedSMS_store" record store, one record
 * each. open must run before add or close. add wraps its arguments in an UndecodedSms with id -1
 * and processed false, and serialize writes address, id, encoding byte and flag before the
 * payload.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class UndecodedSmsStore{

    public RecordStore store=null;

    public final void open(){
        try{
            store=RecordStore.openRecordStore("UndecodedSMS_store", true);  
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public final void close(){
        try{
            this.store.closeRecordStore();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public final void add(String address,byte encoding,byte[] payload){
        UndecodedSms message=new UndecodedSms();
        message.address=address;
        message.payload=payload;
        message.encoding=encoding;
        message.id=-1;
        message.processed=false;
        try{
            byte[] msgBytes=serialize(message);
            this.store.addRecord(msgBytes, 0, msgBytes.length);
        }catch (RecordStoreException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    private static byte[] serialize(final UndecodedSms message) throws IOException{
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(os);
        try{
            dos.writeUTF(message.address);
            dos.writeInt(message.id);
            dos.writeByte(message.encoding);
            dos.writeBoolean(message.processed);
            // The payload is written last with no length prefix, so a reader must take everything
            // from here to the end of the record.
            dos.write(message.payload);
            dos.close();
            return os.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
