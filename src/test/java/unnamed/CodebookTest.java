/*
 * Round-trip tests check that text compressed with each language's codebook decodes back unchanged
 * and actually saves space. The other two tests check edge cases of the byte handling: that hash
 * indices stay within tables of every size for every byte value, and that a one-byte context above
 * 127 is found in the German model.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodebookTest {

	/**
	 * The encoder's table size comes from LanguageUtils and the decoder uses 32768, so the test
	 * also covers the two sides using different table sizes.
	 */
	private static void roundTrip(String language, String text) throws Exception {
		ArithmeticCoder coder = ArithmeticCoder.create(LanguageUtils.codebookPath(language), 2, LanguageUtils.initHashTableSize());
		coder.encode(text);
		String decoded = ArithmeticDecoder.create(LanguageUtils.codebookPath(language), 2, 32768).decode(coder.toByteArray());
		assertEquals(text, decoded);
		assertTrue(language + " saves nothing", coder.getCompressionPercent() > 0);
	}

	@Test
	public void everyCodebookCodesASentenceAndBack() throws Exception {
		roundTrip("English", "Thank you for the dinner, see you at the station tonight.");
		roundTrip("German", "Vielen Dank f\u00fcr das Essen, wir sehen uns heute Abend am Bahnhof.");
		roundTrip("Danish", "Tak for middagen, vi ses ved stationen i aften. K\u00e6rlig hilsen.");
		roundTrip("Italian", "Grazie per la cena, ci vediamo alla stazione stasera. \u00c8 tardi.");
	}

	@Test
	public void hashIndicesStayInsideTablesOfEverySize() {
		// Casting b from -128 to 127 covers every byte value, including the negative ones, against
		// table sizes 1 to 64.
		for (int size = 1; size <= 64; size++) {
			for (int b = -128; b <= 127; b++) {
				assertTrue(HashUtil.hash(new byte[] { (byte) b }, 1, size) < size);
			}
		}
	}

	@Test
	public void aContextWhoseChecksumIsOver127IsFound() throws Exception {
		PpmModel model = new PpmModel(LanguageUtils.codebookPath("German"), 2, 32768);
		model.run();
		Symbol symbol = new Symbol();
		// The cast keeps the low eight bits, 0xFC, which is 252 unsigned but -4 as a signed Java
		// byte.
		symbol.key = new byte[] { (byte) '\u00fc' };
		symbol.keyLength = 1;
		assertTrue(model.shrinkToKnownContext(symbol));
	}
}
