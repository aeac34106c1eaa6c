package smszipper.main;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AlertHelper;
import unnamed.DatedSmsStore;
import unnamed.DraftStore;
import unnamed.InboxStore;
import unnamed.LangStore;
import unnamed.LanguageStrings;
import unnamed.OutboxStore;
import unnamed.SentItemsStore;
import unnamed.SmsReceiver;
import unnamed.StoredMessage;
import unnamed.UndecodedSmsStore;

/**
 * The MIDlet: opens the record stores, loads the language, listens for SMS and shows the main menu.
 */
public class Main extends MIDlet implements CommandListener {

	/** The port the program listens on and sends to. */
	public static final String SMS_PORT = "50001";

	public static InboxStore SMS_Store;
	public static UndecodedSmsStore UndecodedSMS_Store;
	public static DatedSmsStore Dated_Store;
	public static LangStore Lang_Store;
	public static OutboxStore Outbox_Store;
	public static SentItemsStore SentItems_Store;
	public static DraftStore Draft_Store;
	public static LanguageStrings lang;

	/** Model order of the compression. */
	public static int Compr_level = 2;
	public static int HashTableSize;
	public static int MaxLengthForSMS = 160;
	public static boolean Compression = true;

	private static Image imageMsgSent;

	private Display display;
	List mainMenu;
	Command exitCommand;

	public static Image get_imageMsgSentStatic() {
		if (imageMsgSent == null) {
			try {
				imageMsgSent = Image.createImage("/smszipper/images/msgSent.png");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return imageMsgSent;
	}

	protected void startApp() {
		if (display != null) {
			// resumed after pauseApp
			return;
		}
		display = Display.getDisplay(this);
		AlertHelper.setDisplay(display);
		SMS_Store = new InboxStore();
		SMS_Store.open();
		UndecodedSMS_Store = new UndecodedSmsStore();
		UndecodedSMS_Store.open();
		Dated_Store = new DatedSmsStore();
		Dated_Store.open();
		Lang_Store = new LangStore();
		Lang_Store.open();
		Outbox_Store = new OutboxStore();
		Outbox_Store.open();
		SentItems_Store = new SentItemsStore();
		SentItems_Store.open();
		Draft_Store = new DraftStore();
		Draft_Store.openStore();
		if (Lang_Store.isEmpty()) {
			Lang_Store.save("English");
		}
		lang = new LanguageStrings();
		lang.setLanguage(Lang_Store.load());
		createLicenseRecord();
		new SmsReceiver(SMS_PORT, display).start();
		new Timer().schedule(new TimerTask() {
			public void run() {
				deliverDatedMessages();
			}
		}, 0, 60000);
		showMainMenu();
	}

	/** SmsReceiver writes a received licence over record 1 of "LicenseStore", which must exist. */
	private static void createLicenseRecord() {
		try {
			RecordStore licenseStore = RecordStore.openRecordStore("LicenseStore", true);
			if (licenseStore.getNumRecords() == 0) {
				licenseStore.addRecord(new byte[0], 0, 0);
			}
			licenseStore.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/** Moves each dated message whose time has come into the inbox. */
	void deliverDatedMessages() {
		StoredMessage[] dated = Dated_Store.list();
		for (int i = 0; dated != null && i < dated.length; i++) {
			if (dated[i].timestamp <= System.currentTimeMillis()) {
				DatedSmsStore.send(dated[i]);
				// MicroEmulator keeps one open flag per store, not MIDP's open count, so the close in
				// send closes SMS_Store too: open it again.
				SMS_Store.open();
				Dated_Store.delete(dated[i].id);
			}
		}
	}

	private void showMainMenu() {
		mainMenu = new List(lang.translate("main_menu"), List.IMPLICIT);
		exitCommand = new Command(lang.translate("exit"), Command.EXIT, 1);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		SMS_Store.close();
		UndecodedSMS_Store.close();
		Lang_Store.close();
		Outbox_Store.close();
		SentItems_Store.close();
		Draft_Store.closeStore();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
