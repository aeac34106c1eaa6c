/*
 * Runs the SMS program: one MIDlet builds every screen and routes each command through
 * commandAction, keeping the app's state in its fields. commandAction picks a branch from the
 * command and the screen it came from. The screens talk to each other through shared fields:
 * folder and folderItems tie the open folder list to its messages, and editedDraft ties the write
 * form to the draft it edits. The stores are static and shared with the other classes. openStores
 * must run before showMainMenu, because it sets lang and every label comes from lang; showMainMenu
 * must run before any other screen, because it creates the commands that commandAction compares by
 * reference.
 */
package smszipper.main;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.AlertHelper;
import unnamed.ArithmeticCoder;
import unnamed.BaseCanvas;
import unnamed.DatedSmsStore;
import unnamed.DraftStore;
import unnamed.Holder;
import unnamed.InboxStore;
import unnamed.LangStore;
import unnamed.LanguageStrings;
import unnamed.LanguageUtils;
import unnamed.MailItem;
import unnamed.OutboxStore;
import unnamed.SentItemsStore;
import unnamed.SettingsStore;
import unnamed.SmsReceiver;
import unnamed.SmsSender;
import unnamed.SmsSettings;
import unnamed.StoredMessage;
import unnamed.TrashManager;
import unnamed.UndecodedSmsStore;

/**
 * The MIDlet: opens the record stores, loads the language, listens for SMS and shows the main menu.
 */
public class Main extends MIDlet implements CommandListener {

	/** The port the program listens on and sends to. */
	public static final String SMS_PORT = "50001";

	/**
	 * Opened by openStores and read by the rest of the program through these static fields.
	 */
	public static InboxStore SMS_Store;
	public static UndecodedSmsStore UndecodedSMS_Store;
	public static DatedSmsStore Dated_Store;
	public static LangStore Lang_Store;
	public static OutboxStore Outbox_Store;
	public static SentItemsStore SentItems_Store;
	public static DraftStore Draft_Store;
	/**
	 * Set in openStores and switched by saveSettings; every title, label and alert text is looked
	 * up in it.
	 */
	public static LanguageStrings lang;

	/** Model order of the compression. */
	public static int Compr_level = 2;
	public static int HashTableSize;
	/**
	 * Starts at 160; openStores and saveSettings replace it with the saved setting.
	 */
	public static int MaxLengthForSMS = 160;
	/**
	 * Keeps the state of the last compress box. send and compressionInfo read it from the form,
	 * and showWriteForm uses it to pre-tick the next form, so the choice carries from one message
	 * to the next while the program runs.
	 */
	public static boolean Compression = true;

	/**
	 * Loaded lazily by get_imageMsgSentStatic and then reused.
	 */
	private static Image imageMsgSent;

	/** The main menu's entries, as language keys. */
	private static final String[] MENU = { "write", "inbox", "outbox", "sentItems", "drafts", "trash", "settings" };
	/**
	 * Each value is the position of its entry in MENU, so the main menu's selected index is also
	 * the folder number that showFolder, delete and the MENU[folder] titles use.
	 */
	static final int WRITE = 0, INBOX = 1, OUTBOX = 2, SENT_ITEMS = 3, DRAFTS = 4, TRASH = 5, SETTINGS = 6;
	/**
	 * showSettings selects index toLanguageCode(name) - 1, so this order must follow the language
	 * codes: the entry at index i must have code i + 1.
	 */
	private static final String[] LANGUAGES = { "English", "German", "Danish", "Italian" };

	private Display display;
	private SmsSender sender;
	private SettingsStore settingsStore;
	/**
	 * Rebuilt by each showMainMenu; a non-null value means startApp has got as far as showing the
	 * menu.
	 */
	List mainMenu;
	/**
	 * Recreated in the current language by each showMainMenu. Each screen is built after that and
	 * carries these instances, because commandAction matches commands by reference.
	 */
	Command exitCommand, backCommand, sendCommand, infoCommand, saveCommand, deleteCommand, restoreCommand, emptyCommand;
	Form writeForm;
	TextField numberField, textField;
	ChoiceGroup compressChoice;
	/** The draft being edited in writeForm, null for a new message. */
	private Holder editedDraft;
	BaseCanvas infoScreen;
	/** The folder shown in folderList, and its messages in the list's order. */
	private int folder;
	/**
	 * Parallel to folderList's entries, so folderList.getSelectedIndex() indexes straight into it.
	 */
	Object[] folderItems;
	List folderList;
	private Form messageView;
	Form settingsForm;
	ChoiceGroup languageChoice;
	TextField maxLengthField;

	public static Image get_imageMsgSentStatic() {
		// If the load fails, the stack trace is printed and null is returned; the next call tries
		// again.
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
		// startApp runs again on resume after pauseApp. Without this check, a second receiver and
		// a second timer would be started and the stores opened again.
		if (display != null) {
			// resumed after pauseApp
			return;
		}
		display = Display.getDisplay(this);
		// Set first, so any alert raised while starting has a display to show on.
		AlertHelper.setDisplay(display);
		openStores();
		createLicenseRecord();
		new SmsReceiver(SMS_PORT, display).start();
		sender = new SmsSender(SMS_PORT, display);
		// The first run is at once and later runs follow every 60000 ms on the timer's own thread,
		// so a dated message reaches the inbox up to a minute after its time.
		new Timer().schedule(new TimerTask() {
			public void run() {
				deliverDatedMessages();
			}
		}, 0, 60000);
		showMainMenu();
	}

	/** Opens every record store and takes the language and the longest SMS from them. */
	void openStores() {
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
		// On the first run nothing is saved yet, so English becomes the stored language before it
		// is read back.
		if (Lang_Store.isEmpty()) {
			Lang_Store.save("English");
		}
		lang = new LanguageStrings();
		lang.setLanguage(Lang_Store.load());
		settingsStore = new SettingsStore();
		settingsStore.open();
		MaxLengthForSMS = settingsStore.load().maxSmsLength;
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
		// list may give null; the guard then skips the loop.
		for (int i = 0; dated != null && i < dated.length; i++) {
			// Both sides are milliseconds. A message stamped 60000 ms in the past is delivered on
			// the next run; one an hour ahead stays in the store.
			if (dated[i].timestamp <= System.currentTimeMillis()) {
				DatedSmsStore.send(dated[i]);
				// MicroEmulator keeps one open flag per store, not MIDP's open count, so the close in
				// send closes SMS_Store too: open it again.
				SMS_Store.open();
				// Removed only after the send and the reopen, by the id of the message just
				// delivered.
				Dated_Store.delete(dated[i].id);
			}
		}
	}

	/** Builds the commands and the main menu in the current language, and shows the menu. */
	void showMainMenu() {
		// A new List is built on every call rather than relabelling the old one, so a language
		// saved in saveSettings shows at once.
		mainMenu = new List(lang.translate("main_menu"), List.IMPLICIT);
		for (int i = 0; i < MENU.length; i++) {
			mainMenu.append(lang.translate(MENU[i]), null);
		}
		exitCommand = new Command(lang.translate("exit"), Command.EXIT, 1);
		backCommand = new Command(lang.translate("back"), Command.BACK, 1);
		sendCommand = new Command(lang.translate("send"), Command.OK, 1);
		infoCommand = new Command(lang.translate("info"), Command.SCREEN, 2);
		saveCommand = new Command(lang.translate("save"), Command.SCREEN, 3);
		deleteCommand = new Command(lang.translate("delete"), Command.SCREEN, 2);
		restoreCommand = new Command(lang.translate("restore"), Command.SCREEN, 3);
		emptyCommand = new Command(lang.translate("empty"), Command.SCREEN, 4);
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
		settingsStore.close();
	}

	/**
	 * The branches are tried in order, and some commands appear on several screens, so order
	 * decides the meaning. A main-menu selection opens the write form, the settings or a folder by
	 * index. On a folder list, SELECT edits a draft or shows a message, while any other command
	 * except Back goes to delete and the list is rebuilt. The commands of the write form are
	 * matched by command alone, after the screen-specific branches. Back from any screen without
	 * its own branch returns to the main menu.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if (command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (displayable == mainMenu && mainMenu.getSelectedIndex() == WRITE) {
			showWriteForm(null);
		} else if (displayable == mainMenu && mainMenu.getSelectedIndex() == SETTINGS) {
			showSettings();
		} else if (displayable == mainMenu) {
			showFolder(mainMenu.getSelectedIndex());
		} else if (displayable == settingsForm && command == saveCommand) {
			saveSettings();
		} else if (displayable == folderList && command == List.SELECT_COMMAND && folder == DRAFTS) {
			showWriteForm((Holder) folderItems[folderList.getSelectedIndex()]);
		} else if (displayable == folderList && command == List.SELECT_COMMAND) {
			showMessage(folderItems[folderList.getSelectedIndex()]);
		} else if (displayable == folderList && command != backCommand) {
			delete(command, folderItems[folderList.getSelectedIndex()]);
			showFolder(folder);
		} else if (displayable == messageView) {
			showFolder(folder);
		} else if (command == sendCommand) {
			send();
		} else if (command == infoCommand) {
			showInfo();
		} else if (command == saveCommand) {
			saveDraft();
		} else if (displayable == infoScreen) {
			infoScreen.restoreScreen();
		} else if (command == backCommand) {
			display.setCurrent(mainMenu);
		}
	}

	private void showSettings() {
		settingsForm = new Form(lang.translate("settings"));
		String[] names = new String[LANGUAGES.length];
		for (int i = 0; i < LANGUAGES.length; i++) {
			names[i] = lang.translate(LANGUAGES[i]);
		}
		languageChoice = new ChoiceGroup(lang.translate("language"), Choice.EXCLUSIVE, names, null);
		languageChoice.setSelectedIndex(LanguageUtils.toLanguageCode(Lang_Store.load()) - 1, true);
		// NUMERIC with at most 4 characters, so the longest value that can be typed is 9999.
		maxLengthField = new TextField(lang.translate("maxSmsLength"), String.valueOf(MaxLengthForSMS), 4, TextField.NUMERIC);
		settingsForm.append(languageChoice);
		settingsForm.append(maxLengthField);
		settingsForm.addCommand(saveCommand);
		settingsForm.addCommand(backCommand);
		settingsForm.setCommandListener(this);
		display.setCurrent(settingsForm);
	}

	/** Keeps the language and the longest SMS, and shows the main menu in that language. */
	private void saveSettings() {
		String language = LANGUAGES[languageChoice.getSelectedIndex()];
		SmsSettings settings = settingsStore.load();
		settings.sourceLanguage = language;
		try {
			// "120" gives 120; "0" gives max(1, 0) = 1; an empty field throws and keeps the stored
			// value.
			settings.maxSmsLength = Math.max(1, Integer.parseInt(maxLengthField.getString()));
		} catch (NumberFormatException e) {
			// an empty field keeps the saved length
		}
		settingsStore.save(settings);
		// The language goes both into the settings record and into Lang_Store; openStores, encode
		// and saveDraft all read it from Lang_Store.
		Lang_Store.save(language);
		lang.setLanguage(language);
		MaxLengthForSMS = settings.maxSmsLength;
		showMainMenu();
	}

	/** Lists the messages of a folder, read afresh; an empty folder says so. */
	private void showFolder(int folder) {
		// Kept in the field, because commandAction and delete later act on the folder that is
		// shown.
		this.folder = folder;
		if (folder == INBOX) {
			folderItems = SMS_Store.loadAll();
		} else if (folder == OUTBOX) {
			folderItems = Outbox_Store.loadAll();
		} else if (folder == SENT_ITEMS) {
			folderItems = SentItems_Store.loadAll();
		} else if (folder == DRAFTS) {
			folderItems = Draft_Store.loadAllDrafts();
		} else {
			// A null command matches none of trash's commands, so the trash is only listed.
			folderItems = trash(null, 0);
		}
		if (folderItems == null || folderItems.length == 0) {
			// The alert is shown with mainMenu after it; folderList and folderItems keep their old
			// contents only in the case where the new array is empty.
			display.setCurrent(AlertHelper.createAlert(lang.translate("folder_empty"), 2, 2000, null), mainMenu);
			return;
		}
		folderList = new List(lang.translate(MENU[folder]), List.IMPLICIT);
		for (int i = 0; i < folderItems.length; i++) {
			String[] fields = fields(folderItems[i]);
			// Longer texts are cut to their first 20 characters plus "...". A 25-character text
			// shows 20 characters and "...", and a text of exactly 20 is shown whole.
			String start = fields[1].length() > 20 ? fields[1].substring(0, 20) + "..." : fields[1];
			// In the trash, each entry is prefixed with the translated name of the folder it came
			// from, taken from the item's folder key.
			folderList.append((folder == TRASH ? lang.translate(((MailItem) folderItems[i]).folder) + " - " : "") + fields[0] + ": " + start, null);
		}
		folderList.addCommand(deleteCommand);
		if (folder == TRASH) {
			folderList.addCommand(restoreCommand);
			folderList.addCommand(emptyCommand);
		}
		folderList.addCommand(backCommand);
		folderList.setCommandListener(this);
		display.setCurrent(folderList);
	}

	/** Number, text and date of a message of any folder. */
	static String[] fields(Object message) {
		if (message instanceof StoredMessage) {
			StoredMessage stored = (StoredMessage) message;
			// A non-zero sentDate, the time carried inside the message, wins over timestamp. With
			// sentDate 0, the date shown is the timestamp.
			return new String[] { stored.address, stored.body, new Date(stored.sentDate != 0 ? stored.sentDate : stored.timestamp).toString() };
		}
		if (message instanceof Holder) {
			Holder holder = (Holder) message;
			return new String[] { holder.name, holder.value, new Date(holder.timestamp).toString() };
		}
		// Any object that is neither type is taken to be a trash item; anything else fails with
		// ClassCastException.
		MailItem item = (MailItem) message;
		return new String[] { item.address, item.text, new Date(item.timestamp).toString() };
	}

	private void showMessage(Object message) {
		String[] fields = fields(message);
		messageView = new Form(lang.translate(MENU[folder]));
		messageView.append(new StringItem(lang.translate("number"), fields[0]));
		messageView.append(new StringItem(lang.translate("date"), fields[2]));
		messageView.append(new StringItem(lang.translate("text"), fields[1]));
		messageView.addCommand(backCommand);
		messageView.setCommandListener(this);
		display.setCurrent(messageView);
	}

	/** Delete moves a message of a folder into the trash; in the trash, each command does its work. */
	private void delete(Command command, Object message) {
		// Each cast matches the element type that showFolder loaded for that folder: StoredMessage
		// for inbox and outbox, Holder for sent items and drafts, MailItem for the trash.
		if (folder == INBOX) {
			SMS_Store.archive((StoredMessage) message);
		} else if (folder == OUTBOX) {
			Outbox_Store.archive((StoredMessage) message);
		} else if (folder == SENT_ITEMS) {
			SentItems_Store.archive((Holder) message);
		} else if (folder == DRAFTS) {
			Draft_Store.moveToTrash((Holder) message);
		} else {
			trash(command, ((MailItem) message).recordId);
		}
	}

	/** Opens the trash, restores, deletes or empties as the command says, lists it and closes it. */
	private MailItem[] trash(Command command, int recordId) {
		// A new TrashManager is opened and closed on every call, so no trash store stays open
		// between screens.
		TrashManager trash = new TrashManager();
		trash.open();
		if (command == restoreCommand) {
			trash.restore(recordId);
		} else if (command == deleteCommand) {
			trash.deleteRecord(recordId);
		} else if (command == emptyCommand) {
			trash.deleteAll();
		}
		// Read after the change, so the returned list already reflects the restore, the delete or
		// the emptying.
		MailItem[] all = trash.getAll();
		trash.close();
		return all;
	}

	/** Shows the form to write a message, or to edit the given draft. */
	private void showWriteForm(Holder draft) {
		// Set on every call; null makes saveDraft add a new draft instead of updating this one.
		editedDraft = draft;
		writeForm = new Form(lang.translate("write"));
		numberField = new TextField(lang.translate("number"), draft == null ? "" : draft.name, 20, TextField.PHONENUMBER);
		textField = new TextField(lang.translate("text"), draft == null ? "" : draft.value, 1000, TextField.ANY);
		compressChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { lang.translate("compress") }, null);
		compressChoice.setSelectedIndex(0, Compression);
		writeForm.append(numberField);
		writeForm.append(textField);
		writeForm.append(compressChoice);
		writeForm.addCommand(sendCommand);
		writeForm.addCommand(infoCommand);
		writeForm.addCommand(saveCommand);
		writeForm.addCommand(backCommand);
		writeForm.setCommandListener(this);
		display.setCurrent(writeForm);
	}

	/** Codes the text with the codebook of the language in Lang_Store; null after an error alert. */
	private static ArithmeticCoder encode(String text) {
		try {
			// A new coder is built on each call with the current model order and a fresh
			// hash-table size, so no state is carried from one text to the next.
			ArithmeticCoder coder = ArithmeticCoder.create(LanguageUtils.codebookPath(Lang_Store.load()), Compr_level,
					LanguageUtils.initHashTableSize());
			coder.encode(text);
			return coder;
		} catch (IOException e) {
			// create's IOException, or encode's UnsupportedEncodingException
			AlertHelper.showError(e.toString());
			return null;
		}
	}

	private void send() {
		Compression = compressChoice.isSelected(0);
		String text = textField.getString();
		// The message goes into the outbox before any coding, so it is recorded there even when
		// encode fails and the method returns after its alert.
		Outbox_Store.addMessage(numberField.getString(), text, System.currentTimeMillis(), 0);
		// The uncompressed payload is the text in the platform's default character encoding; a
		// ticked box replaces it with the coder's bytes.
		byte[] payload = text.getBytes();
		if (Compression) {
			ArithmeticCoder coder = encode(text);
			if (coder == null) {
				return;
			}
			payload = coder.toByteArray();
		}
		sender.send(payload, "sms://" + numberField.getString(), text, 0, mainMenu);
	}

	/** Percent saved and the number of SMS the text takes. Null after an error alert. */
	String compressionInfo() {
		Compression = compressChoice.isSelected(0);
		String text = textField.getString();
		// The text is coded even when the box is unticked, because the percent saved always comes
		// from the coder.
		ArithmeticCoder coder = encode(text);
		if (coder == null) {
			return null;
		}
		// With compression, parts are counted from the coder's estimated size in compressed mode;
		// without it, from the text's length in plain mode.
		int parts = Compression ? SmsSender.countSmsParts(coder.estimateCompressedSize(), true)
				: SmsSender.countSmsParts(text.length(), false);
		return lang.translate("saved") + " " + coder.getCompressionPercent() + "%, " + parts + " " + lang.translate("sms_count");
	}

	private void showInfo() {
		String info = compressionInfo();
		if (info == null) {
			return;
		}
		infoScreen = new BaseCanvas(display) {
		};
		infoScreen.setText(info);
		infoScreen.addCommand(backCommand);
		infoScreen.setCommandListener(this);
		display.setCurrent(infoScreen);
	}

	private void saveDraft() {
		// The new draft is tagged with the code of the current language.
		byte language = LanguageUtils.toLanguageCode(Lang_Store.load());
		if (editedDraft == null) {
			Draft_Store.addDraftWithNewId(numberField.getString(), textField.getString(), language, 0);
		} else {
			// The draft in memory is changed first, then written back under its own index, so the
			// edit replaces the draft rather than adding one.
			editedDraft.name = numberField.getString();
			editedDraft.value = textField.getString();
			Draft_Store.updateDraft(editedDraft.index, editedDraft);
		}
		display.setCurrent(AlertHelper.createAlert(lang.translate("draft_saved"), 2, 2000, null), mainMenu);
	}
}
