package unnamed;

/* SMS Settings */

public final class SmsSettings {
	/* source language */
	public String sourceLanguage="English";
	
	/* target language */
	public String targetLanguage="English";
	
	/* euro sign */
	public String euroSign="\u20ac";
	
	/* mask */
	public String mask="11111";
	
	/* max sms length */
	public int maxSmsLength=160;
	
	/* compression threshold */
	public double threshold=0.2;
	
	/* delivery report */
	public boolean deliveryReport=false;
	
	/* unicode allowance */
	public boolean unicodeAllowed=true;
	
	/* settings ready */
	public boolean ready=false;
	
	/* settings changed */
	public boolean dirty=false;
}
