package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import smszipper.main.Main;

public final class SmsReceiver implements Runnable,MessageListener{
    public String address;
    public String port;
    public Thread thread;
    public MessageConnection connection;
    public Message message;
    public Display display;
    public static boolean running = false;
    /**
     * Set by readType for each binary message and read by run when storing; it keeps its last
     * value between messages.
     */
    public int messageType;

    public SmsReceiver(String port,Display display){
        this.port=port;
        this.display=display;
        this.messageType=0;
    }

    public final void start(){
        // A URL with no host opens a server-mode connection that receives on the given port.
        String msgConn = "sms://:"+this.port;
        // The connection is opened only once; later calls just register the listener again on the
        // existing one.
        if (this.connection == null){
            try{
                this.connection=(MessageConnection) Connector.open(msgConn);
                this.connection.setMessageListener(this);
            }catch (IOException e){
                showError("receiver 1: " + e.toString());
            }
        }else{
            try{
                this.connection.setMessageListener(this);
            }catch (IOException e){
                showError(" R-1 : " + e.toString());
            }
        }
        
        PushRegistry.listConnections(true);
        // Each call starts a fresh thread, and that thread performs exactly one receive in run.
        this.thread=new Thread(this);
        this.thread.start();
    }


    /**
     * Starts a receiving thread only when start has never created one; otherwise the thread
     * launched by start is expected to pick up the message.
     */
    public final void notifyIncomingMessage(MessageConnection conn){
        if (this.thread == null){
            this.thread=new Thread(this);
            this.thread.start();
        }
    }

    
    /**
     * True when toLanguageName(language) returns anything other than the "" constant.
     */
    private static boolean isDecodable(byte language){
        if (LanguageUtils.toLanguageName(language) != ""){
            return true;
        }else return false;
    }


    /**
     * Reads the header byte. Values 100, 101 and 110 are kept whole as the type; any other value
     * has 20 subtracted while it exceeds 20. For example 43 becomes 23, then 3, giving type 40 and
     * language 3. Negative bytes skip the loop and give type 0. An empty payload ends in the catch
     * and returns -1.
     */
    private byte readType(byte[] bytes){
        ByteArrayInputStream is=new ByteArrayInputStream(bytes);
        DataInputStream dis=new DataInputStream(is);
        byte item;
        try{
            item=dis.readByte();
            dis.close();
            // 100, 101 and 110 mark license messages
            if(item==100){
                this.messageType=100;
            }else if(item==101){
                this.messageType=101;
            }else if(item==110){
                this.messageType=110;
            }else{// the type is a multiple of 20 added to the language byte
                int c=0;
                while (item>20){
                    item=(byte)(item - 20);
                    c++;
                }
                this.messageType=(c*20);
            }
            return item;
        }catch (Exception e){
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Drops the header byte; an empty payload makes the array size negative, which shows an error
     * and returns null.
     */
    private byte[] stripHeader(byte[] bytes){
        try{
            byte[] temp=new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, temp, 0, bytes.length - 1);
            return temp;
        }catch (Exception e){
            showError(" R-2: " + e.toString());
        }
        return null;
    }

    /**
     * Keeps everything before the first colon, so "a:b" becomes "a".
     */
    private static String stripPort(String msg){
        if (msg.indexOf(":") != -1){
            int port=msg.indexOf(":");
            return msg.substring(0, port);
        }else{
            return msg;
        }
    }
    
    public final void run(){

        try{
            // Blocks until a message arrives on this connection.
            this.message=this.connection.receive();
            if(this.message==null) return;

            if(this.message instanceof TextMessage){
                this.address=this.message.getAddress().substring("sms://".length(), this.message.getAddress().length());
                this.address=stripPort(this.address);
                String text=((TextMessage) this.message).getPayloadText();
                Main.SMS_Store.addMessage(this.address, text, System.currentTimeMillis(), this.messageType, 0L);
                Alert alert=AlertHelper.createAlert(Main.lang.translate("new_received"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                this.display.setCurrent(alert);
                this.display.vibrate(2000);
                // Re-arms the receiver for the next message.
                this.start();
            }else{
                this.address=this.message.getAddress().substring("sms://".length(), this.message.getAddress().length());
                this.address=stripPort(this.address);
                 byte[] payload=((BinaryMessage) this.message).getPayloadData();
                 byte language=readType(payload);
                 byte[] data=stripHeader(payload);
                 // Messages in an unknown language keep their raw data in the undecoded store, and
                 // a notice naming the language byte goes to the inbox.
                 if (!isDecodable(language)){
                     Main.UndecodedSMS_Store.add(this.address,language, data);
                     Main.SMS_Store.addMessage(this.address, "This SMS was encoded in "+String.valueOf(language)+ ". Download the full version of SMSzipper", System.currentTimeMillis(),this.messageType, 0L);
                     this.start();
                     Alert alert=AlertHelper.createAlert(Main.lang.translate("new_received"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                     this.display.setCurrent(alert);
                     this.display.vibrate(2000);
                     return;
                 } else if(this.messageType == 100 || this.messageType == 101 || this.messageType==110){
                     Alert alert = null;
                     RecordStore licStore;
                     try {
                         licStore = RecordStore.openRecordStore("LicenseStore", true);
                         String asString = null;
                         asString = new String(data);
                         String starMeta = asString.substring(asString.indexOf(";") + 1);
                         String s = ArithmeticDecoder.create(LanguageUtils.codebookPath("English"), 2, 32768).
                                                                                                         decode(starMeta.getBytes());
                         asString = String.valueOf(messageType) + ";" + s;

                         licStore.setRecord(1, asString.getBytes(), 0, asString.getBytes().length);
                         
                         this.start();
                     } catch (Exception ex) {}
                     this.start();
                     alert = AlertHelper.createAlert(Main.lang.translate("new_license"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());

                     this.display.setCurrent(alert);
                     this.display.vibrate(2000);
                 }else if (this.messageType==60){
                     try{
                         String msgBody=new String(data);
                         Main.SMS_Store.addMessage(this.address, msgBody, System.currentTimeMillis(),this.messageType, 0L);
                         this.start();
                         Alert alert=AlertHelper.createAlert(Main.lang.translate("new_received"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                         this.display.setCurrent(alert);
                         this.display.vibrate(2000);
                         
                     } catch(Exception e){
                         this.start();
                         Alert alert=AlertHelper.createAlert(e.toString(), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                         this.display.setCurrent(alert);
                         this.display.vibrate(2000);
                     }
                 }else if(messageType==40){
                     try {
                         ArithmeticDecoder decoder=ArithmeticDecoder.create(LanguageUtils.codebookPath(LanguageUtils.toLanguageName(language)), Main.Compr_level, LanguageUtils.initHashTableSize());
  
                         String text=new String(decoder.decode(data));
                         long dueTime=parseBinary(text.substring(0, 4));
                         String body=text.substring(4);

                         Main.Dated_Store.add(this.address, body, dueTime*1000L, this.messageType);
                         this.start();
                     } catch (Exception e) {
                        this.start();
                        Alert alert=AlertHelper.createAlert(e.toString(), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                        this.display.setCurrent(alert);
                        this.display.vibrate(2000);
                     }

                }else if(messageType==20){

                     try {
                         ArithmeticDecoder decoder=ArithmeticDecoder.create(LanguageUtils.codebookPath(LanguageUtils.toLanguageName(language)), Main.Compr_level, LanguageUtils.initHashTableSize());

                         String text=new String(decoder.decode(data));
                         long sentTime=parseBinary(text.substring(0, 2));
                         String body=text.substring(2);

                         Main.SMS_Store.addMessage(this.address, body, System.currentTimeMillis(), this.messageType, sentTime*1000L);
                         this.start();

                     } catch (Exception e) {}

                    this.start();

                     Alert alert=AlertHelper.createAlert(Main.lang.translate("new_received"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                     this.display.setCurrent(alert);
                     this.display.vibrate(2000);

                }else{
                    ArithmeticDecoder decoder=ArithmeticDecoder.create(LanguageUtils.codebookPath(LanguageUtils.toLanguageName(language)), Main.Compr_level, LanguageUtils.initHashTableSize());
                    String text=new String(decoder.decode(data));
                     Main.SMS_Store.addMessage(this.address, text, System.currentTimeMillis(),this.messageType, 0L);
                     this.start();

                     Alert alert=AlertHelper.createAlert(Main.lang.translate("new_received"), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
                     this.display.setCurrent(alert);
                     this.display.vibrate(2000);

                 }
            }
        }catch (Exception e){
            // Re-arms only when a connection exists, then reports the exception to the user.
            if (this.connection != null) this.start();
            Alert alert=AlertHelper.createAlert(e.toString(), 2, Alert.FOREVER, Main.get_imageMsgSentStatic());
            this.display.setCurrent(alert);
            this.display.vibrate(2000);
        }
    }

    private void showError(String error){
        Alert alert=AlertHelper.createAlert(error, 1, Alert.FOREVER, null);
        this.display.setCurrent(alert);
    }

    /**
     * Turns each byte of data.getBytes() into eight bits, most significant first, then reads the
     * whole bit string as one unsigned big-endian number. For example bytes 1 and 2 give
     * "0000000100000010", which is 258; byte -1 becomes 255 through the 0x100 offset. Any
     * exception returns the sum built so far.
     */
    private int parseBinary(String data){
        int parseInt=0;
        String bits="";
        try{
            byte[] x=data.getBytes();
            for(int i=0; i < x.length; i++){
                
                int f;
                if (x[i] >= 0){
                    f=x[i];
                }else{
                    f=0x100 + x[i];
                }
                for (int j=7; j >= 0; j--){
                    int weight;
                    if ((weight=powerOfTwo(j)) <= f){
                        f-=weight;
                        bits+="1";
                    }else{
                        bits+="0";
                    }
                }

            }
            // p counts down, so the character at index length-1-p gets weight 2^p and the first
            // bit is the most significant.
            for (int p=bits.length() - 1; p >= 0; p--){
                parseInt+=Integer.parseInt(String.valueOf(bits.charAt(bits.length() - 1 - p)))*powerOfTwo(p);
            }

        }catch (Exception e){}
        return parseInt;
    }

    private static int powerOfTwo(int exponent){
        int result=1;
        if (exponent == 0){
            return 1;
        }
        for (int k=1; k <= exponent; k++){
            result*=2;
        }
        return result;
    }
}
