/*
 * Checks that a saved language and SMS length survive a restart, and that messages are then coded
 * in the saved language.
 */
package smszipper.main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.LanguageUtils;

public class SettingsTest {

	@Test
	public void germanAnd120AreKeptAcrossARestartAndSendingUsesGerman() throws Exception {
		Main main = Phone.start();
		main.mainMenu.setSelectedIndex(Main.SETTINGS, true);
		main.commandAction(List.SELECT_COMMAND, main.mainMenu);
		main.languageChoice.setSelectedIndex(1, true);
		main.maxLengthField.setString("120");
		main.commandAction(main.saveCommand, main.settingsForm);

		// Restarts by hand: the stores are closed and reopened, and the length is reset first, so
		// the 120 must come back from the settings store.
		main.destroyApp(true);
		Main.MaxLengthForSMS = 160;
		main.openStores();
		main.showMainMenu();

		assertEquals("Hauptmen\u00fc", main.mainMenu.getTitle());
		assertEquals(120, Main.MaxLengthForSMS);
		WriteTest.write(main, "5550199", "Bis heute Abend am Bahnhof", true);
		main.commandAction(main.sendCommand, main.writeForm);
		Phone.waitFor(() -> Phone.find(Main.SMS_Store.loadAll(), "Bis heute Abend am Bahnhof") != null);
		// The sent message comes back into the inbox; the sent item's flag records the language it
		// was coded in.
		assertEquals(LanguageUtils.toLanguageCode("German"), Phone.find(Main.SentItems_Store.loadAll(), "Bis heute Abend am Bahnhof").flag);
	}
}
