/*
 * Describes one user-interface language with its codes, text direction, two flags and an int
 * table; the languages array holds the single built-in entry, and the private constructor keeps
 * entry creation inside this class.
 */
package se.pridatra.lightpilot;

public class LanguageInfo {
    
    // Default languages

    public static LanguageInfo[] languages = {
        new LanguageInfo("British English", "en", true, true, false, "en", "en", "en",
            	new int[] { 6112,6754,6774,8609,12044,8168,8436,8907,8764,9307,5613,8843,6828,6698,6034,6346,
            	6076,6574,6513,5815,6672,7042,7155,5019,6149,5487,7044,6854,6722,9575,9525,10259,9030,5998,
            	8690,9737,12119,5821,7817,6550,6736,0,0,0,0,0,0,6695,9174,4688,7540,3672,6495,7580,6681,8032
            	}
            	)
    };

    public String displayName;
    public String localeCode;
    public boolean hasLight;
    public boolean hasVibrate;
	public boolean rightToLeft;
    public String voiceCode;
    public String languageCode;
    public String dataCode;
    public int[] widths;

    /**
     * Arguments map by position, so enabled is stored in hasLight and hasTranslation in
     * hasVibrate.
     */
    private LanguageInfo(String displayName, String localeCode, boolean enabled, boolean hasTranslation, boolean rightToLeft,
                        String voiceCode, String languageCode, String dataCode, int[] widths) {
        this.displayName = displayName;
        this.localeCode = localeCode;
        this.hasLight = enabled;
        this.hasVibrate = hasTranslation;
		this.rightToLeft = rightToLeft;
        this.voiceCode = voiceCode;
        this.languageCode = languageCode;
        this.dataCode = dataCode;
        this.widths = widths;
    }
}
