/*
 * Drives the started program's folder screens by calling commandAction directly, as the phone
 * would, on one instance shared by all tests in the class. Messages are found by their text, so
 * each test uses texts of its own, and it waits on the stores or the display before each next
 * step, because receiving and sending finish on other threads.
 */
package smszipper.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Holder;
import unnamed.MailItem;
import unnamed.TrashManager;

/** The folders' screens on the started program: delete into the trash, restore, empty, edit a draft. */
public class FoldersTest {
	private static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Phone.start();
	}

	/** Opens a folder from the main menu and gives the command on the entry with the given text. */
	private static void onEntry(int folder, String text, Command command) throws Exception {
		// Selecting the folder's menu index and giving SELECT is the same path a key press takes
		// through commandAction.
		main.mainMenu.setSelectedIndex(folder, true);
		main.commandAction(List.SELECT_COMMAND, main.mainMenu);
		Phone.waitFor(() -> Display.getDisplay(main).getCurrent() == main.folderList);
		for (int i = 0; i < main.folderItems.length; i++) {
			// Matches on fields(...)[1], the message text, which works for every folder's item
			// type.
			if (Main.fields(main.folderItems[i])[1].equals(text)) {
				main.folderList.setSelectedIndex(i, true);
				main.commandAction(command, main.folderList);
				return;
			}
		}
		throw new AssertionError(text + " is not listed");
	}

	/**
	 * Reads the trash through a TrashManager of its own; it returns the first item with the text,
	 * or null.
	 */
	private static MailItem trashed(String text) {
		TrashManager trash = new TrashManager();
		trash.open();
		MailItem[] all = trash.getAll();
		trash.close();
		for (int i = 0; i < all.length; i++) {
			if (all[i].text.equals(text)) {
				return all[i];
			}
		}
		return null;
	}

	/** An inbox message, an outbox message with its draft (a failed send), and a sent item. */
	private static void fillFolders(String text) throws Exception {
		Phone.sendText(text);
		// Each step waits for its store to change, so the next step starts from a known state.
		Phone.waitFor(() -> Phone.find(Main.SMS_Store.loadAll(), text) != null);
		// The empty number makes the send fail, which leaves the message as a draft.
		WriteTest.write(main, "", text, true);
		main.commandAction(main.sendCommand, main.writeForm);
		Phone.waitFor(() -> Phone.find(Main.Draft_Store.loadAllDrafts(), text) != null);
		WriteTest.write(main, "5550199", text, false);
		main.commandAction(main.sendCommand, main.writeForm);
		Phone.waitFor(() -> Phone.find(Main.SentItems_Store.loadAll(), text) != null);
	}

	@Test
	public void deleteMovesEachFoldersMessageIntoTheTrashAndRestorePutsItBack() throws Exception {
		fillFolders("round trip");
		// Every restore takes the text back out of the trash, so trashed then finds the item from
		// the next folder rather than an older one.
		onEntry(Main.INBOX, "round trip", main.deleteCommand);
		assertEquals("inbox", trashed("round trip").folder);
		assertNull(Phone.find(Main.SMS_Store.loadAll(), "round trip"));
		onEntry(Main.TRASH, "round trip", main.restoreCommand);
		assertNotNull(Phone.find(Main.SMS_Store.loadAll(), "round trip"));

		onEntry(Main.SENT_ITEMS, "round trip", main.deleteCommand);
		assertEquals("sentItems", trashed("round trip").folder);
		onEntry(Main.TRASH, "round trip", main.restoreCommand);
		assertNotNull(Phone.find(Main.SentItems_Store.loadAll(), "round trip"));

		onEntry(Main.DRAFTS, "round trip", main.deleteCommand);
		assertEquals("drafts", trashed("round trip").folder);
		onEntry(Main.TRASH, "round trip", main.restoreCommand);
		assertNotNull(Phone.find(Main.Draft_Store.loadAllDrafts(), "round trip"));

		onEntry(Main.OUTBOX, "round trip", main.deleteCommand);
		assertEquals("outbox", trashed("round trip").folder);
		assertNull(Phone.find(Main.Outbox_Store.loadAll(), "round trip"));
		// Delete in the trash removes the item for good instead of restoring it.
		onEntry(Main.TRASH, "round trip", main.deleteCommand);
		assertNull(trashed("round trip"));
	}

	@Test
	public void emptyLeavesTheTrashEmptyAndTheFolderSaysSo() throws Exception {
		WriteTest.write(main, "5550123", "thrown away", true);
		main.commandAction(main.saveCommand, main.writeForm);
		WriteTest.write(main, "5550123", "thrown away too", true);
		main.commandAction(main.saveCommand, main.writeForm);
		onEntry(Main.DRAFTS, "thrown away", main.deleteCommand);
		onEntry(Main.DRAFTS, "thrown away too", main.deleteCommand);
		// Empty clears the whole trash, whichever entry is selected.
		onEntry(Main.TRASH, "thrown away", main.emptyCommand);
		assertNull(trashed("thrown away"));
		assertNull(trashed("thrown away too"));

		final Display display = Display.getDisplay(main);
		// After emptying, showFolder finds no items, shows its alert and then the main menu; the
		// test waits for the menu before opening the trash again.
		Phone.waitFor(() -> display.getCurrent() == main.mainMenu);
		main.mainMenu.setSelectedIndex(Main.TRASH, true);
		main.commandAction(List.SELECT_COMMAND, main.mainMenu);
		Phone.waitFor(() -> display.getCurrent() instanceof Alert
				&& "This folder is empty".equals(((Alert) display.getCurrent()).getString()));
	}

	@Test
	public void editingADraftUpdatesItInPlace() throws Exception {
		WriteTest.write(main, "5550123", "first words", true);
		main.commandAction(main.saveCommand, main.writeForm);
		int drafts = Main.Draft_Store.loadAllDrafts().length;
		int index = Phone.find(Main.Draft_Store.loadAllDrafts(), "first words").index;

		onEntry(Main.DRAFTS, "first words", List.SELECT_COMMAND);
		assertEquals("5550123", main.numberField.getString());
		main.textField.setString("second words");
		main.commandAction(main.saveCommand, main.writeForm);

		Holder draft = Phone.find(Main.Draft_Store.loadAllDrafts(), "second words");
		// Same index and same count: the edit replaced the draft rather than adding a second one.
		assertEquals(index, draft.index);
		assertEquals(drafts, Main.Draft_Store.loadAllDrafts().length);
	}
}
