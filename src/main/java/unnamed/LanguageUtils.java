/*
 * Converts between language names and the byte codes 1 to 4, builds codebook resource paths, and
 * sets the shared hash table size.
 */
package unnamed;

import smszipper.main.Main;

public final class LanguageUtils {
	/**
	 * Names must match exactly, case included; any other name prints an error and yields -1.
	 */
	public static byte toLanguageCode(final String language) {
		if (language.equals("English"))
			return 1;
		if (language.equals("German"))
			return 2;
		if (language.equals("Danish"))
			return 3;
		if (language.equals("Italian"))
			return 4;
		System.out.println("Error getting Code");
		return -1;
	}

	/**
	 * Also names the codes 100, 101 and 110 as license flags; any other code yields an empty
	 * string.
	 */
	public static String toLanguageName(final byte code) {
		if (code == 1) return "English";
		if (code == 2) return "German";
		if (code == 3) return "Danish";
		if (code == 4) return "Italian";
		// Flag-Codes
		if (code == 101) return "BUSINESS_LICENSE";
		if (code == 100) return "PREMIUM_LICENSE";
		if (code == 110) return "DELETE_LICENSE";
		return "";
	}
	
	/* generate the codebook path */
	public static String codebookPath(final String language) {
		// For "German" this gives "/smszipper/codebooks/German.bin".
		return "/smszipper/codebooks/" + language + ".bin";
	}
	
	/* initialize the Hashtable size */
	public static int initHashTableSize() {
		// Sets the static Main.HashTableSize as a side effect before returning it.
		Main.HashTableSize = 32768;
		return Main.HashTableSize;
	}

}
