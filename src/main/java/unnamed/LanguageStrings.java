package unnamed;

import java.io.InputStream;

/**
 * Translated strings read from a language pack.
 */
public final class LanguageStrings {

	private String language = null;
	/**
	 * Fixed capacity: a pack with more than 200 entries overflows the arrays during load().
	 */
	private String[] values = new String[200];
	private String[] keys = new String[200];

	public final void setLanguage(String language) {
		this.language = language;
		load();
	}

	public final String translate(String key) {
		for (int i = 0; i < keys.length; i++) {
			// Entries fill from index 0, so the first null key ends the search; a missing key
			// yields the key wrapped in "??" marks.
			if (keys[i] != null)//every entry is not null unless it's the end
			{
				if (keys[i].equals(key)) {
					return values[i];
				}
			} else {
				break;
			}
		}

		return new StringBuffer().append("??").append(key).append("??").toString();

	}
	
	private void load()
	{
		StringBuffer buffer = new StringBuffer();
		InputStream in = null;
		
		//Load Strings into RAM, which are stored in a language pack in the LanguagePacks folder in resources
		try
		{
			in = getClass().getResourceAsStream("/smszipper/LanguagePacks/" + language + ".lng");
	
			int b = 0;
			
			while ((b = in.read()) != -1)
			{
				// Each byte becomes one char, so the pack is read as single-byte text; multi-byte
				// characters are split.
				buffer.append((char)b);
	
			}
			in.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		String str = buffer.toString();
	
		
		int index = 0, i = 0, p = 0;
		
		//Read atr pairs and populate keys and values arrays!
		//This code needs improvement, since it's NOT RELIABLE!!!!
		while (index < str.length())
		{
			p = str.indexOf("=\"",index);
	
			// With no further =" the key runs to the current index (empty), so parsing still
			// advances.
			if (p == -1) p = index;
			keys[i] = str.substring(index,p);
			p = p + 2;
	
			index = str.indexOf("\"\n",p);
			int indexIncrement = 2;
			
			if (index == -1)
			{
				// LF endings are tried before CRLF, and the skip length of 2 or 3 matches the
				// terminator found.
				index = str.indexOf("\"\r\n",p);
				indexIncrement = 3;
			}
				
			if (index == -1) index = p;
	
			values[i++] = str.substring(p,index);
			index = index + indexIncrement;
		}
		
	}

}
