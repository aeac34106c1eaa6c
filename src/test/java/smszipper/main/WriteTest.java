/*
 * Drives the write form of one started program: compressed and plain sends, a send that fails, the
 * Info screen with an alert over it, and saving a draft. Results are waited for in the stores or
 * on the display, because sending finishes on another thread.
 */
package smszipper.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.ArithmeticCoder;
import unnamed.Holder;
import unnamed.LanguageUtils;
import unnamed.SmsSender;

/** Writing on the started program's form: send, send uncompressed, a failed send, Info and Save. */
public class WriteTest {
	private static Main main;

	@BeforeClass
	public static void start() throws Exception {
		main = Phone.start();
	}

	/** Opens the write form from the main menu and fills it in. */
	static void write(Main main, String number, String text, boolean compress) {
		main.mainMenu.setSelectedIndex(Main.WRITE, true);
		main.commandAction(List.SELECT_COMMAND, main.mainMenu);
		main.numberField.setString(number);
		main.textField.setString(text);
		main.compressChoice.setSelectedIndex(0, compress);
	}

	@Test
	public void aCompressedSendEndsInTheSentItemsAndComesBackDecoded() throws Exception {
		write(main, "5550199", "See you at the station tonight", true);
		main.commandAction(main.sendCommand, main.writeForm);

		Phone.waitFor(() -> Phone.find(Main.SentItems_Store.loadAll(), "See you at the station tonight") != null);
		// A successful send leaves nothing behind in the outbox.
		assertNull(Phone.find(Main.Outbox_Store.loadAll(), "See you at the station tonight"));
		Phone.waitFor(() -> Phone.find(Main.SMS_Store.loadAll(), "See you at the station tonight") != null);
		assertEquals("5550199", Phone.find(Main.SMS_Store.loadAll(), "See you at the station tonight").address);
	}

	@Test
	public void anUncompressedSendEndsInTheSentItems() throws Exception {
		write(main, "5550199", "plain send", false);
		main.commandAction(main.sendCommand, main.writeForm);

		Phone.waitFor(() -> Phone.find(Main.SentItems_Store.loadAll(), "plain send") != null);
		assertEquals("5550199", Phone.find(Main.SentItems_Store.loadAll(), "plain send").name);
		assertNull(Phone.find(Main.Outbox_Store.loadAll(), "plain send"));
	}

	@Test
	public void aSendToANumberWithoutDigitsBecomesADraftAndShowsTheError() throws Exception {
		// A number with no digits makes the send fail; the message is kept as a draft and the
		// error alert is shown.
		write(main, "", "nobody gets this", true);
		main.commandAction(main.sendCommand, main.writeForm);

		Phone.waitFor(() -> Phone.find(Main.Draft_Store.loadAllDrafts(), "nobody gets this") != null);
		final Display display = Display.getDisplay(main);
		Phone.waitFor(() -> display.getCurrent() instanceof Alert
				&& Main.lang.translate("errorDuringSendSMS").equals(((Alert) display.getCurrent()).getString()));
	}

	@Test
	public void infoShowsTheCodersFiguresAndBackReturnsToTheForm() throws Exception {
		String text = "Thank you for the lovely dinner yesterday";
		write(main, "5550199", text, true);
		// The expected text is computed with a coder of the test's own, using the same codebook,
		// order and table size; "Saved" and "SMS" are the English labels.
		ArithmeticCoder coder = ArithmeticCoder.create(LanguageUtils.codebookPath("English"), 2, 32768);
		coder.encode(text);
		assertEquals("Saved " + coder.getCompressionPercent() + "%, " + SmsSender.countSmsParts(coder.estimateCompressedSize(), true) + " SMS",
				main.compressionInfo());

		main.commandAction(main.infoCommand, main.writeForm);
		final Display display = Display.getDisplay(main);
		Phone.waitFor(() -> display.getCurrent() == main.infoScreen);
		main.commandAction(main.backCommand, main.infoScreen);
		Phone.waitFor(() -> display.getCurrent() == main.writeForm);
	}

	@Test
	public void backFromInfoStillReturnsToTheFormAfterAnAlertOverIt() throws Exception {
		write(main, "5550199", "an alert comes in between", true);
		main.commandAction(main.infoCommand, main.writeForm);
		final Display display = Display.getDisplay(main);
		Phone.waitFor(() -> display.getCurrent() == main.infoScreen);
		// A message received while Info is shown brings up an alert over it; once the alert is
		// dismissed, Back must still lead to the form and not to the main menu.
		Phone.sendText("arrives while Info is shown");
		Phone.waitFor(() -> display.getCurrent() instanceof Alert);
		MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Alert.DISMISS_COMMAND, display.getCurrent());
		Phone.waitFor(() -> display.getCurrent() == main.infoScreen);

		main.commandAction(main.backCommand, main.infoScreen);
		Phone.waitFor(() -> display.getCurrent() == main.writeForm);
	}

	@Test
	public void saveMakesADraft() throws Exception {
		write(main, "5550123", "saved for later", true);
		main.commandAction(main.saveCommand, main.writeForm);

		Holder draft = Phone.find(Main.Draft_Store.loadAllDrafts(), "saved for later");
		assertEquals("5550123", draft.name);
		// A draft is tagged with the code of the language that was current when it was saved.
		assertEquals(LanguageUtils.toLanguageCode("English"), draft.flag);
	}
}
