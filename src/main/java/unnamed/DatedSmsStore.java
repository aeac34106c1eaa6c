/*
 * Stores messages, each tagged with a timestamp, as records in the "Dated_Store" record store,
 * writing every record as a fixed sequence of DataOutputStream fields. open must run before add,
 * list or delete, because all of them go through the store field. add builds a StoredMessage and
 * serialize writes it. list walks the records and load reads each one back through deserialize,
 * which reads the same fields in the same order and then replaces id with the record ID. send
 * copies a stored message into an InboxStore.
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

public final class DatedSmsStore{
    public RecordStore store=null;

    public DatedSmsStore(){
    }

    public final void open(){
        try{
            // Passing true creates the store if it is missing; on failure the exception is printed
            // and store stays null.
            this.store=RecordStore.openRecordStore("Dated_Store", true);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final void add(String address,String body,long timestamp,int msgtype){
        StoredMessage message=new StoredMessage();
        message.address=address;
        message.body=body;
        // The stored id is a placeholder, since the real record ID is only known after addRecord;
        // load swaps it in when reading.
        message.id=-1;
        message.compressed=false;
        message.timestamp=timestamp;
        message.subject="";
        message.folder="";
        // The caller's message type is kept in the flags field.
        message.flags=msgtype;
        try{
            byte[] msgBytes=serialize(message);
            this.store.addRecord(msgBytes, 0, msgBytes.length);
        }catch (RecordStoreException ex){
            ex.printStackTrace();
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Must read fields in exactly the order serialize writes them, or every existing record is
     * misread; any read failure prints the exception and returns null.
     */
    private static StoredMessage deserialize(byte[] bytes) throws java.io.IOException{
        ByteArrayInputStream is=new ByteArrayInputStream(bytes);
        DataInputStream dis=new DataInputStream(is);
        StoredMessage item=new StoredMessage();
        try{
            item.address=dis.readUTF();
            item.body=dis.readUTF();
            item.id=dis.readInt();
            item.compressed=dis.readBoolean();
            item.timestamp=dis.readLong();
            item.subject=dis.readUTF();
            item.folder=dis.readUTF();
            item.flags=dis.readInt();
            dis.close();
            return item;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * writeUTF fails for strings whose modified UTF-8 form exceeds 65535 bytes; such failures are
     * caught here and null is returned.
     */
    private static byte[] serialize(final StoredMessage message) throws IOException{
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        DataOutputStream dos=new DataOutputStream(os);
        try{
            dos.writeUTF(message.address);
            dos.writeUTF(message.body);
            dos.writeInt(message.id);
            dos.writeBoolean(message.compressed);
            dos.writeLong(message.timestamp);
            dos.writeUTF(message.subject);
            dos.writeUTF(message.folder);
            dos.writeInt(message.flags);
            dos.close();
            return os.toByteArray();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private StoredMessage load(int id){
        StoredMessage message=new StoredMessage();
        byte[] data=null;
        try{
            data=store.getRecord(id);
            message=deserialize(data);
            // The record ID becomes the message id so callers can pass it straight to delete.
            message.id=id;
        }catch (Exception e){
            e.printStackTrace();
        }

        return message;
    }

    public final StoredMessage[] list(){
        try{
            // With no filter and no comparator the enumeration covers every record in no defined
            // order; true keeps it in step with store changes.
            RecordEnumeration re=store.enumerateRecords(null, null, true);
            int count=re.numRecords();
            StoredMessage[] list=new StoredMessage[count];
            int index=0;
            while (re.hasNextElement()){
                int id=re.nextRecordId();
                StoredMessage newItem=load(id);
                // Fills the array from the back, reversing enumeration order; with count 3 the
                // first record lands at index 2 and the third at index 0.
                list[count - index - 1]=newItem;
                index++;
            }
            re.destroy();
            return list;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public final void delete(int id){
        try{
            store.deleteRecord(id);
        }catch (Exception e){
           e.printStackTrace();
        }
    }

    /**
     * Copies only address, body and timestamp into the inbox, with 0 as type and last argument;
     * the record here is left in place.
     */
    public static void send(StoredMessage mess){
        InboxStore s=new InboxStore();
        s.open();
        s.addMessage(mess.address, mess.body, mess.timestamp, 0, 0L);
        s.close();
    }

}
