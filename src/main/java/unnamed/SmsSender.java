/*
 * Sends one SMS off the UI thread: send stores the message fields and starts a thread that
 * executes run. With Main.Compression set it sends the payload, prefixed by a header byte, as a
 * binary message to the number's port; otherwise it sends the plain text to the number alone.
 * After a send it shows a short alert, deletes the outbox record with the highest id, logs the
 * message in sent items and returns to the saved screen; on failure it saves a draft and shows an
 * error alert.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import smszipper.main.Main;

public final class SmsSender implements Runnable {
    /**
     * Set by send for the worker thread to read.
     */
    public String port = null;
    public String address = null;
    public String text = null;
    public byte[] payload;
    public int messageType;
    public Display display;
    public Displayable returnScreen;

    /**
     * Only the port and display are fixed; the message fields come from each send call.
     */
    public SmsSender(String port, Display display) {
        this.port = port;
        address = null;
        text = null;
        this.display = display;

    }
    public void send(byte[] msg, String address, String text, int type, Displayable displayableToReturnTo) {

            this.address = address;
            messageType = type;
            this.text = text;
            payload = msg;
            returnScreen = displayableToReturnTo;
            try {
                Thread thread = new Thread(this);
                thread.start();
             } catch (Exception e) {
                // Only a failure to start the thread lands here; send errors are reported from
                // run.
                showError(" S-1: " + e.toString());
            }
    }

    /**
     * Rounds up: compressed parts hold 133 each and plain ones Main.MaxLengthForSMS, so 300
     * compressed gives 2 parts plus a remainder, 3; a length of 0 gives 0.
     */
    public static int countSmsParts(int messageCharLength, boolean compressed) {
        int n = 1;

        if (compressed == true) {

            n = messageCharLength / 133;

            if (messageCharLength % 133 > 0) {

                n++;
            }

        } else {

            n = messageCharLength / Main.MaxLengthForSMS;

            if (messageCharLength % Main.MaxLengthForSMS > 0) {

                n++;
            }
        }
        return n;
    }

    /**
     * Prepends one byte holding lang plus messageType, cut to its low 8 bits by writeByte;
     * language 1 and type 60 give a first byte of 61.
     */
    private byte[] addHeader(byte[] textToSend, byte lang) {

        byte[] result = null;

        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(buffer);

            dos.writeByte(lang + this.messageType);
            dos.write(textToSend, 0, textToSend.length);

            dos.close();
            result = buffer.toByteArray();
        } catch (Exception ex) {
            showError( " S-2: " + ex.toString());
            result = null;
        }

        return result;
    }

    private static String toSmsAddress(String number) {
        String numberValid = "";

        for (int i = 0; i < number.length(); i++) {
            if (number.charAt(i) == '+' || (number.charAt(i) >= '0' && number.charAt(i) <= '9')) {
                numberValid += number.charAt(i);
            }
        }
        return "sms://" + numberValid;
    }

    @Override
    public void run() {
        String portAddress = "";
        BinaryMessage binaryMessage = null;
        TextMessage textMessage = null;
        MessageConnection connection = null;
        StoredMessage[] outboxAll = null;
        int maxMsgId=0;

        // The port suffix sends the binary message to that SMS port.
        portAddress = toSmsAddress(address);
        portAddress += ":" + port;

        byte language;
        try {
            // Computed before either send, so both the header and any saved draft use it.
            language = LanguageUtils.toLanguageCode(Main.Lang_Store.load());

            if (Main.Compression) {

                try {
                        connection = (MessageConnection) Connector.open(portAddress);
                        binaryMessage = (BinaryMessage) connection.newMessage(
                            MessageConnection.BINARY_MESSAGE);

                        binaryMessage.setAddress(portAddress);


                        // The payload now includes the header byte, which is also what type 60
                        // stores in sent items.
                        payload = addHeader(payload, language);

                        binaryMessage.setPayloadData(payload);
                        connection.send(binaryMessage);

                        Alert alert = AlertHelper.createAlert( Main.lang.translate("sms_sent") , 2, 2000, Main.get_imageMsgSentStatic());
                        display.setCurrent(alert);

                        outboxAll = Main.Outbox_Store.loadAll();

                        if (!Main.Outbox_Store.isEmpty()) {

                        // Finds the highest id among the loaded outbox records, and deletes it
                        // only when the outbox has any.
                        for( int i = 0; i < outboxAll.length; i++){
                            if( outboxAll[i].id > maxMsgId) maxMsgId = outboxAll[i].id;
                        }
                        Main.Outbox_Store.deleteRecord(maxMsgId);
                        }

                        // message type 60 stores the sent payload itself
                        if (messageType == 60) {
                            Main.SentItems_Store.addMessage(address.substring(6), new String(payload), language, System.currentTimeMillis(), messageType);
                        } else {
                            Main.SentItems_Store.addMessage(address.substring(6), text, language, System.currentTimeMillis(), messageType);
                        }

                        display.setCurrent(returnScreen);

                } catch (Exception e) {
                    // Saves the unsent message as a draft with the same address form, text,
                    // language and type.
                    Main.Draft_Store.addDraft(address.substring(6), text, language, messageType);

                    // Rethrown so the outer handler also shows the error.
                    throw e;
                }

            } else {


                try {
                        String addr = toSmsAddress(address);

                        // Text messages go to the number without a port.
                        connection = (MessageConnection) Connector.open(addr);
                        textMessage = (TextMessage) connection.newMessage(
                            MessageConnection.TEXT_MESSAGE);

                        textMessage.setAddress(addr);

                        textMessage.setPayloadText(text);
                        connection.send(textMessage);

                        Alert alert = AlertHelper.createAlert("SMS sent" , 2, 2000, Main.get_imageMsgSentStatic());
                        display.setCurrent(alert);

                        outboxAll = Main.Outbox_Store.loadAll();
                        if (!Main.Outbox_Store.isEmpty()) {
                            for( int i = 0; i < outboxAll.length; i++){
                                if( outboxAll[i].id > maxMsgId) maxMsgId = outboxAll[i].id;
                            }
                            Main.Outbox_Store.deleteRecord(maxMsgId);
                        }
                        Main.SentItems_Store.addMessage(address.substring(6), text, language, System.currentTimeMillis(), messageType);

                        display.setCurrent(returnScreen);

                } catch (Exception e) {
                    Main.Draft_Store.addDraft(address.substring(6), text, language, messageType);
                    throw e;
                }
            }
        } catch (Exception e) {

            // Any send failure, and a failure reading the language, ends in the same translated
            // error alert.
            showError( Main.lang.translate("errorDuringSendSMS") );

        } finally {
            try {
                // Closes the connection after success or failure; close errors are ignored.
                if (connection != null) connection.close();
            } catch (Exception e) {}
        }
    }
    /**
     * Shows a modal error that stays until dismissed, on this sender's own display.
     */
    private void showError(String errorMessage) {

        Alert errorAlert = AlertHelper.createAlert(errorMessage, 1, Alert.FOREVER, null);
        display.setCurrent(errorAlert);
    }

}
