/*
 * A text input field that builds its text from phone key presses by multi-tap. Pressing the same
 * key again within 800 ms cycles through that key's characters and replaces the character just
 * typed; pressing another key inserts a new character. handleKeyInput picks the character set for
 * the key, from fixed digit sets in mode 3 or from the merged language tables of getKeyChars and
 * getInputChars. It then edits value and cursorPos and schedules command 903 through
 * Lightpilot.uiHelper, and onCommand(903) ends or replays the cycle. paint draws the text, the
 * cursor and a pop-up listing multiTapChars with the charIndex entry highlighted; right-to-left
 * languages keep value as WrappedText.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;
import se.pridatra.lp.com.Request;
import se.pridatra.lp.com.ResponseHandler;
import se.pridatra.lp.gui.FontHelper;
import se.pridatra.lp.gui.Screen;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.WrappedText;

public class MultiTapTextField extends InputField implements ResponseHandler
{
	/**
	 * When true, key 35 becomes the mode key and key 42 types '+'; computeFlag returns false, so
	 * the mode key is 42.
	 */
	private static final boolean usesPlusSymbol = computeFlag();
	private int pendingCount = 0;
	/**
	 * Index in the text where the next character is inserted; the character being cycled sits at
	 * cursorPos - 1. paint draws no cursor while this is -1.
	 */
	private int cursorPos = -1;
	/**
	 * Characters of the key currently being cycled, or the mode label after the mode key; null
	 * means no cycle is active and no pop-up is drawn.
	 */
	private String multiTapChars = null;
	/**
	 * Key of the previous press; a press equal to it cycles instead of inserting. resetMultiTap
	 * sets it to 0.
	 */
	private int lastKeyCode = 0;
	/**
	 * Position in multiTapChars of the character shown at cursorPos - 1; -1 after the mode key or
	 * focus, meaning no pop-up entry is highlighted.
	 */
	private int charIndex = 0;
	/**
	 * 0 = Abc, 1 = ABC, 2 = abc, 3 = 123 (see modeLabel); the mode key steps 0, 1, 2, 3 and back
	 * to 0.
	 */
	private int inputMode = 0;
	/**
	 * Gates the mode key. The constructor clears it for MODE_TIME, and pickChar clears it whenever
	 * a key code from 32 to 255 arrives.
	 */
	public boolean acceptsInput = true;
	/**
	 * Set by the mode key so that, in mode 0, the next typed character is upper case.
	 */
	private boolean multiTapPending = false;
	/**
	 * True only when the locale property is exactly "fr" (isGerman: "de"), ignoring case, so a
	 * value with a region suffix does not match.
	 */
	public static boolean isFrench = "fr".equalsIgnoreCase(System.getProperty("microedition.locale"));
	public static boolean isGerman = "de".equalsIgnoreCase(System.getProperty("microedition.locale"));
	/**
	 * Width cache for the right-to-left pop-up, reused across paints and reallocated only when
	 * multiTapChars changes length.
	 */
	private int[] charWidths = new int[0];
	/**
	 * In mode 0, also capitalises a character typed right after a space.
	 */
	public boolean autoSpace = false;
	/**
	 * Command passed to screen.onCommand on key 10; -1 sends nothing.
	 */
	public short enterCommand = -1;
	/** Typed letters cycle through their accented variants (getInputChars). */
	public boolean useAccentedChars = false;
	/** Draws the multi-tap pop-up below the field instead of above it. */
	public boolean popupBelow = false;
	public boolean allowEmpty = true;

	public MultiTapTextField(Screen screen, String label, boolean asCombo, int mode)
	{
		super(screen, label, asCombo, mode);
		// The cursor starts at 0. Time and pop-up modes start in numeric mode 3, and MODE_TIME
		// also disables the mode key.
		cursorPos = 0;

		if(mode == MODE_TIME_BASE || mode == MODE_POPUP || mode == MODE_TIME)
		{
			inputMode = 3;
			if(mode == MODE_TIME) acceptsInput = false;
		}
	}

	/**
	 * Returns null for an unknown mode. handleKeyInput also compares the label with the previous
	 * multiTapChars to tell whether the pop-up still shows the label.
	 */
	private String modeLabel(int mode)
	{
		String result = null;
		switch(mode)
		{
			case 0:
				result = "Abc";
				break;
			case 2:
				result = "abc";
				break;
			case 3:
				result = "123";
				break;
			case 1:
				result = "ABC";
		}

		return result;
	}

	/**
	 * A key code from 32 to 255 replaces the set computed so far with that character alone, or
	 * with its accented variants when useAccentedChars is set, and turns acceptsInput off. Other
	 * codes return currentChars unchanged.
	 */
	private String pickChar(int mode, int c, String currentChars)
	{
		String res = currentChars;
		if(c >= 32 && c <= 255)
		{
			res = useAccentedChars ? getInputChars(c) : "" + (char)c;
			acceptsInput = false;
		}
		return res;
	}

	// Multi-tap characters of a digit key for the given country; null when the key has none
	private String keyChars(int keyCode, String countryCode)
	{
		// The country block is tried first; if it has no case for the key, control falls out of
		// the if-chain to the default switch. For example, "deu" with key 51 yields "def3".
		if(countryCode.equals("deu") || countryCode.equals("aut"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e42";
				case 54: return "mno\u00f66";
				case 56: return "tu\u00fcv8";
			}
		}
		else if(countryCode.equals("esp"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e72";
				case 51: return "def\u00e9\u00e83";
				case 54: return "mno\u00f16";
			}
		}
		else if(countryCode.equals("prt"))
		{
			switch (keyCode)
			{
				case 50: return "abc\u00e3\u00e2\u00e72";
				case 51: return "def\u00ea\u00e9\u00e83";
				case 54: return "mno\u00f1\u00f4\u00f56";
			}
		}
		else if(countryCode.equals("nor"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e5\u00e6\u00e42";
				case 54: return "mno\u00f8\u00f66";
			}
		}
		else if(countryCode.equals("den"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e5\u00e4\u00e62";
				case 54: return "mno\u00f6\u00f86";
				case 57: return "wxyz9";
			}
		}
		else if(countryCode.equals("ita"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e02";
				case 51: return "def\u00e8\u00e93";
				case 54: return "mno\u00f2\u00f36";
			}
		}
		else if(countryCode.equals("fra"))
		{
			switch(keyCode)
			{
				case 50: return "abc\u00e2\u00e72";
				case 51: return "de\u00e9\u00e8\u00ea\u00ebf3";
				case 52: return "ghi\u00ef\u00ee4";
				case 54: return "mno\u00f46";
				case 56: return "tuv\u00fb\u00fc8";
			}
		}
		else if(countryCode.equals("pol"))
		{
			switch(keyCode)
			{
				case 49: return "1.,-";
				case 50: return "abc\u0105\u0107\u00e4\u00e1\u010d2";
				case 51: return "def\u0119\u010f\u00e9\u011b3";
				case 52: return "ghi\u00ed4";
				case 53: return "jkl\u0142\u013a\u013e5";
				case 54: return "mno\u0144\u00f3\u00f6\u0148\u00f46";
				case 55: return "pqrs\u015b\u0159\u0155\u01617";
				case 56: return "tuv\u00fc\u0165\u00fa\u016f8";
				case 57: return "wxyz\u017a\u017c\u00fd\u017e9";
			}
		}
		else if(countryCode.equals("bul") || countryCode.equals("rus"))
		{
			switch(keyCode)
			{
				case 49: return "1.,-";
				case 50: return "\u0430\u0431\u0432\u04332abc";
				case 51: return "\u0434\u0435\u0436\u04373def";
				case 52: return "\u0438\u0439\u043a\u043b4ghi";
				case 53: return "\u043c\u043d\u043e\u043f5jkl";
				case 54: return "\u0440\u0441\u0442\u04436mno";
				case 55: return "\u0444\u0445\u0446\u04477pqrs";
				case 56: return "\u0448\u0449\u044a\u044b8tuv";
				case 57: return "\u044c\u044d\u044e\u044f9wxyz";
			}
		}
		else if(countryCode.equals("grc"))
		{
			switch(keyCode)
			{
				case 49: return "1.,-";
				case 50: return "\u03b1\u03b2\u03b3\u03ac2abc";
				case 51: return "\u03b4\u03b5\u03b6\u03ad3def";
				case 52: return "\u03b7\u03b8\u03b9\u03ae\u03af4ghi";
				case 53: return "\u03ba\u03bb\u03bc5jkl";
				case 54: return "\u03bd\u03be\u03bf\u03cc6mno";
				case 55: return "\u03c0\u03c1\u03c2\u03c37pqrs";
				case 56: return "\u03c4\u03c5\u03c6\u03cd8tuv";
				case 57: return "\u03c7\u03c8\u03c9\u03ce9wxyz";
			}
		}
		else if(countryCode.equals("are"))
		{
			switch (keyCode)
			{
				case 49: return "\u0627\u0628\u062a\u062b1.,-";
				case 50: return "\u062c\u062d\u062e2abc\u00e5\u00e4";
				case 51: return "\u062f\u0630\u0631\u06323def";
				case 52: return "\u0633\u0634\u0635\u06364ghi";
				case 53: return "\u0637\u0638\u0639\u063a5jkl";
				case 54: return "\u0641\u0642\u06436mno\u00f6";
				case 55: return "\u0644\u0645\u06467pqrs";
				case 56: return "\u0647\u0648\u064a8tuv\u00fc";
				case 57: return "\u0629\u0649\u06229wxyz";
			}
		}

		// Default sets, also used for "zaf", which matches no country block above.
		switch(keyCode)
		{
			case 50: return "abc\u00e5\u00e42";
			case 51: return "def3";
			case 52: return "ghi4";
			case 53: return "jkl5";
			case 54: return "mno\u00f66";
			case 55: return "pqrs7";
			case 56: return "tuv\u00fc8";
			case 57: return "wxyz9";
		}

		return null;
	}

	private String mergeUnique(String chars1, String chars2)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(chars1);
		for(int i = 0, N = chars2.length(); i < N; ++i)
		{
			char c = chars2.charAt(i);
			if(chars1.indexOf(c) == -1)
				buffer.append(c);
		}
		return buffer.toString();
	}

	/**
	 * Never returns null; a key without an entry yields just its own character. Most entries start
	 * with the typed letter, but the "rus" entries end with it.
	 */
	private String accentedChars(int keyCode, String countryCode)
	{
		String res = "" + (char)keyCode;

		// Logs the country on every call, which means once per key press with accented input.
		Lightpilot.logMessage("[BBchars] country: " + countryCode);
		if(countryCode.equals("swe") || countryCode.equals("fin"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c5\u00c4";
				case 79: return "O\u00d6";
				case 97: return "a\u00e5\u00e4";
				case 111: return "o\u00f6";
			}
		}
		else if(countryCode.equals("deu") || countryCode.equals("aut"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c4";
				case 79: return "O\u00d6";
				case 85: return "U\u00dc";
				case 97: return "a\u00e4";
				case 111: return "o\u00f6";
				case 117: return "u\u00fc";
			}
		}
		else if(countryCode.equals("esp"))
		{
			Lightpilot.logMessage("esp");
			switch(keyCode)
			{
				case 67: return "C\u00c7";
				case 69: return "E\u00c9\u00c8";
				case 78: return "N\u00d1";
				case 99: return "c\u00e7";
				case 101: return "e\u00e9\u00e8";
				case 110: return "n\u00f1";
			}
		}
		else if(countryCode.equals("prt"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c3\u00c2";
				case 67: return "C\u00c7";
				case 69: return "E\u00ca\u00c9\u00c8";
				case 78: return "N\u00d1";
				case 79: return "O\u00d4\u00d5";
				case 97: return "a\u00e3\u00e2";
				case 99: return "c\u00e7";
				case 101: return "e\u00ea\u00e9\u00e8";
				case 110: return "n\u00f1";
				case 111: return "o\u00f4\u00f5";
			}
		}
		else if(countryCode.equals("nor"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c5\u00c6\u00c4";
				case 79: return "O\u00d8\u00d6";
				case 97: return "a\u00e5\u00e6\u00e4";
				case 111: return "o\u00f8\u00f6";
			}
		}
		else if(countryCode.equals("den"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c5\u00c4\u00c6";
				case 79: return "O\u00d6\u00d8";
				case 97: return "a\u00e5\u00e4\u00e6";
				case 111: return "o\u00f6\u00f8";
			}
		}
		else if(countryCode.equals("ita"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c0";
				case 69: return "E\u00c9\u00c8";
				case 79: return "O\u00d2\u00d3";
				case 97: return "a\u00e0";
				case 101: return "e\u00e9\u00e8";
				case 111: return "o\u00f2\u00f3";
			}
		}
		else if(countryCode.equals("fra"))
		{
			switch(keyCode)
			{
				case 65: return "A\u00c2";
				case 67: return "C\u00c7";
				case 69: return "E\u00ca\u00c9\u00c8\u00cb";
				case 79: return "O\u00d4";
				case 85: return "U\u00db\u00dc";
				case 97: return "a\u00e2";
				case 99: return "c\u00e7";
				case 101: return "e\u00ea\u00e9\u00e8\u00eb";
				case 111: return "o\u00f4";
				case 117: return "u\u00fb\u00fc";
			}
		}
		else if(countryCode.equals("pol"))
		{
			switch(keyCode)
			{
				case 65: return "A\u0104";
				case 67: return "C\u0106";
				case 69: return "E\u0118";
				case 76: return "L\u0141";
				case 78: return "N\u0143";
				case 79: return "O\u00d3";
				case 83: return "S\u015a";
				case 90: return "Z\u0179\u017b";
				case 97: return "a\u0105";
				case 99: return "c\u0107";
				case 101: return "e\u0119";
				case 108: return "l\u0142";
				case 110: return "n\u0144";
				case 111: return "o\u00f3";
				case 115: return "s\u015b";
				case 122: return "z\u017a\u017c";
			}
		}
		else if(countryCode.equals("bul"))
		{
			switch(keyCode)
			{
				case 65: return "A\u0410";
				case 66: return "B\u0411";
				case 67: return "C\u0426";
				case 68: return "D\u0414";
				case 69: return "E\u0415";
				case 70: return "F\u0424";
				case 71: return "G\u0413";
				case 72: return "H\u0425";
				case 73: return "I\u0418";
				case 74: return "J\u0419";
				case 75: return "K\u041a";
				case 76: return "L\u041b";
				case 77: return "M\u041c";
				case 78: return "N\u041d";
				case 79: return "O\u041e";
				case 80: return "P\u041f";
				case 81: return "Q\u042f";
				case 82: return "R\u0420";
				case 83: return "S\u0421";
				case 84: return "T\u0422";
				case 85: return "U\u0423";
				case 86: return "V\u0416";
				case 87: return "W\u0412";
				case 88: return "X\u042c";
				case 89: return "Y\u042a";
				case 90: return "Z\u0417";

				case 97: return "a\u0430";
				case 98: return "b\u0431";
				case 99: return "c\u0446";
				case 100: return "d\u0434";
				case 101: return "e\u0435";
				case 102: return "f\u0444";
				case 103: return "g\u0433";
				case 104: return "h\u0445";
				case 105: return "i\u0438";
				case 106: return "j\u0439";
				case 107: return "k\u043a";
				case 108: return "l\u043b";
				case 109: return "m\u043c";
				case 110: return "n\u043d";
				case 111: return "o\u043e";
				case 112: return "p\u043f";
				case 113: return "q\u044f";
				case 114: return "r\u0440";
				case 115: return "s\u0441";
				case 116: return "t\u0442";
				case 117: return "u\u0443";
				case 118: return "v\u0436";
				case 119: return "w\u0432";
				case 120: return "x\u044c";
				case 121: return "y\u044a";
				case 122: return "z\u0437";
			}
		}
		else if(countryCode.equals("rus"))
		{
			switch(keyCode)
			{
				case 65: return "\u0424\u042bA";
				case 66: return "\u0422B";
				case 67: return "\u041cC";
				case 68: return "\u0410D";
				case 69: return "\u041aE";
				case 70: return "\u041fF";
				case 71: return "\u0420G";
				case 72: return "\u041eH";
				case 73: return "\u0429I";
				case 74: return "\u041bJ";
				case 75: return "\u0414K";
				case 76: return "\u0416\u0417L";
				case 77: return "\u0411M";
				case 78: return "\u042cN";
				case 79: return "\u042dO";
				case 80: return "\u0425\u042aP";
				case 81: return "\u0419\u0426Q";
				case 82: return "\u0415\u0401R";
				case 83: return "\u0412S";
				case 84: return "\u041dT";
				case 85: return "\u0428U";
				case 86: return "\u0418V";
				case 87: return "\u0423W";
				case 88: return "\u0421X";
				case 89: return "\u0413Y";
				case 90: return "\u042f\u0427Z";
				case 97: return "\u0444\u044ba";
				case 98: return "\u0442b";
				case 99: return "\u043cc";
				case 100: return "\u0430d";
				case 101: return "\u043ae";
				case 102: return "\u043ff";
				case 103: return "\u0440g";
				case 104: return "\u043eh";
				case 105: return "\u0449i";
				case 106: return "\u043bj";
				case 107: return "\u0434k";
				case 108: return "\u0436\u0437l";
				case 109: return "\u0431m";
				case 110: return "\u044cn";
				case 111: return "\u044do";
				case 112: return "\u0445\u044ap";
				case 113: return "\u0439\u0446q";
				case 114: return "\u0435\u0451r";
				case 115: return "\u0432s";
				case 116: return "\u043dt";
				case 117: return "\u0448u";
				case 118: return "\u0438v";
				case 119: return "\u0443w";
				case 120: return "\u0441x";
				case 121: return "\u0433y";
				case 122: return "\u044f\u0447z";
			}
		}
		else if(countryCode.equals("grc"))
		{
			switch(keyCode)
			{
				case 65: return "A\u0391";
				case 66: return "B\u0392";
				case 67: return "C\u03a8";
				case 68: return "D\u0394";
				case 69: return "E\u0395";
				case 70: return "F\u03a6";
				case 71: return "G\u0393";
				case 72: return "H\u0397";
				case 73: return "I\u0399";
				case 74: return "J\u039e";
				case 75: return "K\u039a";
				case 76: return "L\u039b8";
				case 77: return "M\u039c";
				case 78: return "N\u039d";
				case 79: return "O\u039f";
				case 80: return "P\u03a0";
				case 82: return "R\u03a1";
				case 83: return "S\u03a3";
				case 84: return "T\u03a4";
				case 85: return "U\u0398";
				case 86: return "V\u03a9";
				case 88: return "X\u03a7";
				case 89: return "Y\u03a5";
				case 90: return "Z\u0396";
				case 97: return "a\u03b1";
				case 98: return "b\u03b2";
				case 99: return "c\u03c8";
				case 100: return "d\u03b4";
				case 101: return "e\u03b5";
				case 102: return "f\u03c6";
				case 103: return "g\u03b3";
				case 104: return "h\u03b7";
				case 105: return "i\u03b9";
				case 106: return "j\u03be";
				case 107: return "k\u03ba";
				case 108: return "l\u03bb";
				case 109: return "m\u03bc";
				case 110: return "n\u03bd";
				case 111: return "o\u03bf";
				case 112: return "p\u03c0";
				case 114: return "r\u03c1";
				case 115: return "s\u03c3";
				case 116: return "t\u03c4";
				case 117: return "u\u03b8";
				case 118: return "v\u03c8";
				case 119: return "w\u03c2";
				case 120: return "x\u03c7";
				case 121: return "y\u03c5";
				case 122: return "z\u03b6";
			}
		}
		else if(countryCode.equals("est"))
		{
			switch (keyCode)
			{
				case 65: return "A\u00c4";
				case 79: return "O\u00d6\u00d5";
				case 85: return "U\u00dc";
				case 97: return "a\u00e4";
				case 111: return "o\u00f6\u00f5";
				case 117: return "u\u00fc";
			}
		}
		else if(countryCode.equals("lva"))
		{
			switch (keyCode)
			{
				case 65: return "A\u0100";
				case 67: return "C\u010c";
				case 69: return "E\u0112";
				case 73: return "I\u012a";
				case 75: return "K\u0136";
				case 76: return "L\u013b";
				case 78: return "N\u0145";
				case 83: return "S\u0160";
				case 85: return "U\u016a";
				case 90: return "Z\u017d";
				case 97: return "a\u0101";
				case 99: return "c\u010d";
				case 101: return "e\u0113";
				case 105: return "i\u012b";
				case 107: return "k\u0137";
				case 108: return "l\u013c";
				case 110: return "n\u0146";
				case 115: return "s\u0161";
				case 117: return "u\u016b";
				case 122: return "z\u017e";
			}
		}
		else if(countryCode.equals("ltu"))
		{
			switch (keyCode)
			{
				case 65: return "A\u0104";
				case 67: return "C\u010c";
				case 69: return "E\u0118\u0116";
				case 73: return "I\u012e";
				case 83: return "S\u0160";
				case 85: return "U\u0172\u016a";
				case 90: return "Z\u017d";
				case 97: return "a\u0105";
				case 99: return "c\u010d";
				case 101: return "e\u0119\u0117";
				case 105: return "i\u012f";
				case 115: return "s\u0161";
				case 117: return "u\u0173\u016b";
				case 122: return "z\u017e";
			}
		}
		return res;
	}

	/**
	 * Every character becomes '*', except the one at cursorPos - 1 while a cycle is active, so the
	 * character being chosen stays readable. In right-to-left text a non-Arabic visible character
	 * gets a space before it, which makes the result one longer than text.
	 */
	private String maskText(String text)
	{
		int N = text.length();
		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < N; ++i)
		{
			if(multiTapChars != null && i == cursorPos - 1)
			{
				if(Settings.getLanguage().rightToLeft && !AppUtil.isArabic(text.charAt(i)))
					buf.append(' ');
				buf.append(text.charAt(i));
			}
			else
				buf.append('*');
		}
		return buf.toString();
	}

	/**
	 * "zaf" selects the default sets, which are then merged with the current language's set. The
	 * result is null only when neither has the key, and then the key types nothing.
	 */
	private String getKeyChars(int keyCode)
	{
		// load default chars
		String res = keyChars(keyCode, "zaf");

		String ccode = Settings.getLanguage().dataCode;
		if(ccode != null)
		{
			String chars = keyChars(keyCode, ccode);
			if(chars != null)
				res = res == null ? chars : mergeUnique(res, chars);
		}

		return res;
	}

	private static boolean computeFlag()
	{
		return false;
	}

	/**
	 * Segments are drawn right to left in index order (see paint), so moving left can mean
	 * stepping into the next segment. At a segment's end the cursor jumps to the next segment's
	 * start, one earlier when starting in a space segment. Inside a space segment the offset
	 * grows; inside other segments it shrinks, but not below local offset 0, or 1 in the last
	 * segment.
	 */
	private void moveCursorLeft()
	{
		WrappedText wt = ((WrappedText)value);
		boolean isSpaceSegment = wt.isSpaceAt(cursorPos);

		int segment = wt.getSegmentAt(cursorPos);
		int endOffset = wt.getEndOffset(segment);

		if(cursorPos == endOffset && segment < wt.size() - 1)
		{
			++segment;
			cursorPos = wt.getSegmentStart(segment) - (isSpaceSegment ? 1 : 0);
		}
		else if(isSpaceSegment && cursorPos < getText().length())
			++cursorPos;
		else if(!isSpaceSegment && wt.getLocalOffset(cursorPos) > (segment < wt.size() - 1 ? 0 : 1))
			--cursorPos;
	}

	/**
	 * Mirror of moveCursorLeft. At a segment's start the cursor jumps to the previous segment's
	 * end, one earlier unless starting in a space segment. Otherwise it steps the offset down in
	 * space segments and up in other segments, within the text bounds.
	 */
	private void moveCursorRight()
	{
		WrappedText wt = ((WrappedText)value);
		boolean isSpaceSegment = wt.isSpaceAt(cursorPos);

		int segment = wt.getSegmentAt(cursorPos);
		int startOffset = wt.getSegmentStart(segment);

		if(cursorPos == startOffset && segment > 0)
			cursorPos = wt.getEndOffset(segment - 1) - (isSpaceSegment ? 0 : 1);
		else if(isSpaceSegment && cursorPos > 0)
			--cursorPos;
		else if(!isSpaceSegment && cursorPos < getText().length())
			++cursorPos;
	}

	public static boolean isDirectInput()
	{
		return false;
	}

	/**
	 * A combo only picks from its list or calendar, so it takes no typed text.
	 */
	public boolean isFull()
	{
		return isCombo;
	}

	/**
	 * Ends the current cycle: with lastKeyCode 0 the next key press inserts a new character, and
	 * with multiTapChars null the pop-up is hidden.
	 */
	private void resetMultiTap()
	{
		multiTapChars = null;
		charIndex = 0;
		lastKeyCode = 0;
	}

	@Override
	public void onEvent(int x, int y, int event)
	{
		// Pointer events: 0 lowers the keyboard flag, 1 is ignored, 2 places the cursor or opens
		// the list, and any other event repaints. Only a press that started on this widget is
		// handled.
		if(event == 0)
			Lightpilot.getCanvas().keyboardShown = false;

		if(event == 1) return;
		if(screen.pressedWidget != this) return;
		screen.setFocus(this);

		if(event == 2)
		{
			if(isCombo)
				handleAction(8, false);
			else
			{
				// The drop area is three arrow widths on the arrow side (left edge for
				// right-to-left). A tap outside it, or on a field whose list is missing or empty,
				// positions the cursor; a tap inside opens the list.
				int dropAreaWidth = getArrowImage().getWidth()*3;
				if(((Settings.getLanguage().rightToLeft ? x >= dropAreaWidth : x <= width - dropAreaWidth) || list == null || list.getCount() <= 0))
				{
					int offsetX = Settings.getLanguage().rightToLeft ? (left + width - 2 - getArrowWidth() - 1) - x - 9 : x - 4;
					String t = value.toString();
					int length = t == null ? 0 : t.length();
					FontHelper f = Screen.bodyFont;

					// Advances p while the prefix width fits left of offsetX - 3. For example,
					// with 6 px characters and offsetX 16, prefixes 0, 6 and 12 fit, 18 does not,
					// so cursorPos becomes 3.
					int p = 0;
					while(p < length && f.getTextWidth(t.substring(0, p)) <= offsetX - 3) ++p;
					cursorPos = p;
					requestRepaint();
				}
				else
					layoutList();
			}
		}
		else
			requestRepaint();
	}

	@Override
	public void setValue(Object v)
	{
		value = v;
		// v must be non-null; the cursor moves to the end of its text.
		cursorPos = v.toString().length();
	}

	@Override
	public void setValue(String v)
	{
		// Right-to-left text is wrapped in WrappedText, empty when v is null or empty. The cursor
		// is still set from v.length(), so v must be non-null for non-combo fields.
		if(Settings.getLanguage().rightToLeft)
		{
			if(v != null && v.length() > 0)
				value = new WrappedText(v, mode == MODE_PASSWORD);
			else
				value = new WrappedText(mode == MODE_PASSWORD);
		}
		else
			value = v;

		if(!isCombo)
			cursorPos = v.length();
	}

	@Override
	public void paint(Graphics g, int x, int y)
	{
		// The cursor, focus frame, hint and multi-tap pop-up are drawn only while the field is
		// focused and the screen is active.
		boolean enabled = focused && screen.isActive();
		// Indices into Theme.activePalette chosen by focus state: the frame edges and the text
		// colour.
		int bgAlpha, edgeAlpha, fadeAlpha;
		if(enabled)
		{
			bgAlpha = 106;
			fadeAlpha = 105;
			edgeAlpha = 107;
		}
		else
		{
			bgAlpha = 100;
			edgeAlpha = 103;
			fadeAlpha = 99;
		}

		// rounded is not read afterwards; inset sets the frame's shading depth.
		int rounded = height/4;
		int inset = height/6;

		AppUtil.drawShadedFrame(g, x, y, width, height, inset, edgeAlpha, fadeAlpha);

		if(enabled)
		{
			g.setColor(Theme.activePalette[108]);
			g.drawRect(x, y, width - 1, height - 1);
			g.drawRect(x - 1, y - 1, width + 1, height + 1);
		}
		else
		{
			int edgeColor = Theme.activePalette[104];
			if(edgeColor != -1)
			{
				g.setColor(edgeColor);
				g.drawRect(x, y, width - 1, height - 1);
			}
		}

		g.setColor(Theme.activePalette[bgAlpha]);

		int arrowWidth = getArrowWidth();

		// Vertical text position: 2 px below y plus half the height left after one body-font line.
		// It is the y for all text and cursor lines.
		int left = y+2 + (height-Screen.bodyFont.lineHeight)/2;
		boolean paletteMode = this.list != null && this.list.getCount() > 1;
		String value = this.value.toString();
		if(mode == MODE_PASSWORD)
			value = maskText(value);

		// Width of the text clip area, minus the arrow and a 2 px gap when the list has more than
		// one entry; max is the clip's right edge.
		int ylink = width - 2;
		int delta = 0;
		if(paletteMode)
		{
			Image arrow = getArrowImage();
			delta = arrow.getWidth() + 2;
			ylink -= delta;
		}
		int min = x;
		int max = x + delta + ylink - 1;

		if(Settings.getLanguage().rightToLeft) min += delta + 1;

		g.setClip(min, y, ylink, height);

		if(value == null) value = "";
		// Horizontal text anchor. Right-to-left text grows leftward from max; other text starts
		// one pixel after the arrow width.
		int baseline = Settings.getLanguage().rightToLeft ? max : min + arrowWidth + 1;
		// A combo showing one of the two placeholder strings is drawn in the label font.
		FontHelper font = isCombo && (value.equals("<" + StringTable.strings[23] + ">")
									|| value.equals("<" + StringTable.strings[24] + ">"))
				? Screen.labelFont : Screen.bodyFont;

		if(cursorPos != -1 && enabled)
		{
			// Clamped against the displayed string, which in password mode is the masked one.
			if(cursorPos > value.length()) cursorPos = value.length();

			// Two passes over the segments. The first finds where the cursor would land and, if
			// that falls left of the text area, shifts baseline right by the shortfall to keep the
			// cursor visible. The second draws each segment leftward from baseline, splitting the
			// cursor segment at its local offset and drawing the cursor 2 px left of the part
			// drawn first.
			if(mode != MODE_PASSWORD && Settings.getLanguage().rightToLeft && this.value instanceof WrappedText)
			{
				int localOffset = ((WrappedText)this.value).getLocalOffset(cursorPos);
				int curPos = baseline;

				int cursor = ((WrappedText)this.value).getSegmentAt(cursorPos);
				int size = ((WrappedText)this.value).size();
				for(int i = 0; i < size; ++i)
				{
					String s = ((WrappedText)this.value).getSegmentText(i);
					if(i != cursor)
						curPos -= font.getTextWidth(s);
					else
					{
						boolean isSpace = ((WrappedText)this.value).isSegmentSpace(i);
						String left2 = s.substring(0, localOffset);
						String right2 = s.substring(localOffset, s.length());
						curPos = curPos - font.getTextWidth(isSpace ? left2 : right2) - 2;
						if(curPos < x + arrowWidth + 1 + delta) baseline += x + arrowWidth + 1 + delta - curPos;
					}
				}

				boolean cursorFound = false;
				size = ((WrappedText)this.value).size();
				for(int i = 0; i < size; ++i)
				{
					String s = ((WrappedText)this.value).getSegmentText(i);
					if(i != cursor)
					{
						baseline -= font.getTextWidth(s);
						font.drawPlainText(g, s, baseline, left);
					}
					else
					{
						boolean isSpace = ((WrappedText)this.value).isSegmentSpace(i);

						String left2 = s.substring(0, localOffset);
						String right2 = s.substring(localOffset, s.length());

						int cursorPos = baseline - font.getTextWidth(isSpace ? left2 : right2);

						// Space segments draw their left part first, other segments their right
						// part, matching the cursor rules of moveCursorLeft and moveCursorRight.
						font.drawPlainText(g, (isSpace ? left2 : right2), cursorPos, left);
						cursorPos -= 2;
						g.drawLine(cursorPos, left - 2, cursorPos, left + font.lineHeight - 2);
						baseline = cursorPos - font.getTextWidth(isSpace ? right2 : left2);
						font.drawPlainText(g, (isSpace ? right2 : left2), baseline, left);

						cursorFound = true;
					}
				}

				// No segment held the cursor, so it is drawn at the final left edge of the text.
				if(!cursorFound) g.drawLine(baseline, left - 2, baseline, left + font.lineHeight - 2);
			}
			else
			{
				// maskText put a space before a visible non-Arabic character, so the text starts
				// one space width further.
				if(mode == MODE_PASSWORD && Settings.getLanguage().rightToLeft && multiTapChars != null && charIndex != -1 && !AppUtil.isArabic(multiTapChars.charAt(charIndex)))
					baseline += font.getTextWidth(" ");

				String s1 = value;
				String s2 = value;
				s1 = s1.substring(0, cursorPos);
				s2 = s2.substring(cursorPos);

				// Scrolls so the cursor stays inside the field. For example, left-to-right with
				// baseline 10, prefix width 120 and max 100 gives cx 130, so skew 30 moves
				// baseline to -20 and cx to 100.
				int cx = font.getTextWidth(s1);
				cx = Settings.getLanguage().rightToLeft ? baseline - cx : baseline + cx;
				if(Settings.getLanguage().rightToLeft)
				{
					if(cx < x + arrowWidth + 1 + delta)
					{
						int skew = x + arrowWidth + 1 + delta - cx;
						baseline += skew;
						cx += skew;
					}
				}
				else
				{
					if(cx > max)
					{
						int skew = cx - max;
						baseline -= skew;
						cx -= skew;
					}
				}

				// Cursor line, with the text after it drawn 2 px past it.
				g.drawLine(cx, left - 2, cx, left + font.lineHeight - 2);

				if(Settings.getLanguage().rightToLeft)
				{
					font.drawPlainText(g, s1, baseline - font.getTextWidth(s1), left);
					font.drawPlainText(g, s2, cx - 2 - font.getTextWidth(s2), left);
				}
				else
				{
					font.drawPlainText(g, s1, baseline, left);
					font.drawPlainText(g, s2, cx + 2, left);
				}
			}
		}
		else
		{
			if(Settings.getLanguage().rightToLeft)
			{
				int stringWidth = font.getTextWidth(value);
				font.drawPlainText(g, value, (baseline - stringWidth), left);
			}
			else
				font.drawPlainText(g, value, baseline, left);
		}

		Displayable canvas = Lightpilot.getCanvas();
		// Reset to the whole canvas so the arrow, label, hint and pop-up, which lie outside the
		// field, are not clipped.
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());

		int aleft = width + x - arrowWidth;
		int top = height/2 + y;
		if(paletteMode)
		{
			Image arrow = getArrowImage();
			if(Settings.getLanguage().rightToLeft)
			{
				g.drawImage(arrow, x + arrowWidth, top, Graphics.TOP|Graphics.LEFT);
				aleft -= arrow.getWidth() + 2;
			}
			else
			{
				g.drawImage(arrow, aleft, top, Graphics.TOP|Graphics.RIGHT);
				aleft -= arrow.getWidth() + 2;
			}
		}

		// The label sits one label-font line above the field, right-aligned for right-to-left
		// languages.
		if(showLabel)
		{
			g.setColor(labelColor != -1 ? labelColor : Theme.activePalette[101]);
			int labelTop = y - Screen.labelFont.lineHeight;
			if(Settings.getLanguage().rightToLeft)
				Screen.labelFont.drawPlainText(g, text, x + width - Screen.labelFont.getTextWidth(text), labelTop);
			else
				Screen.labelFont.drawPlainText(g, text, x, labelTop);
		}

		// The hint is shown only while enabled, 2 px below the field.
		if(hint != null && enabled)
		{
			g.setColor(hintColor != -1 ? hintColor : Theme.activePalette[102]);
			if(Settings.getLanguage().rightToLeft)
				Screen.smallFont.drawPlainText(g, hint, x + width - Screen.smallFont.getTextWidth(hint), y + height + 2);
			else
				Screen.smallFont.drawPlainText(g, hint, x, y + height + 2);
		}

		// pop-up with the characters of the current multi-tap key
		if(multiTapChars != null && enabled && multiTapChars.length() > 1)
		{
			FontHelper f = Screen.labelFont;
			int charWidth = 0;
			if(Settings.getLanguage().rightToLeft)
			{
				int before = 0, after = 0, aw = 0;
				// Per-character widths are needed because the characters are drawn one by one from
				// the right edge leftward; before and after sum the widths on each side of the
				// highlighted entry.
				if(charWidths.length != multiTapChars.length())
					charWidths = new int[multiTapChars.length()];
				for(int i = 0; i < multiTapChars.length(); ++i)
				{
					charWidths[i] = f.getTextWidth(String.valueOf(multiTapChars.charAt(i)));
					aw += charWidths[i];
					if(i < charIndex)
						before += charWidths[i];
					else if(i > charIndex)
						after += charWidths[i];
					else
						charWidth = charWidths[i];
				}

				int h = f.lineHeight + 3;
				int w = aw + 4;
				// The box is drawn above the field at its left edge, or below it aligned to its
				// right edge when popupBelow is set.
				int bx = (popupBelow ? x + width + 2 - w : x - 2);
				int by = (popupBelow ? y + height : y - h + 1);
				int baseY = by + 3;
				g.setColor(Theme.activePalette[108]);
				g.fillRect(bx + 1, by + 1, w - 2, h - 2);
				if(charIndex != -1)
				{
					g.setColor(Theme.activePalette[110]);
					g.fillRect(bx + w - before - 2 - charWidth, by + 2, charWidth, h - 3);

					g.setColor(Theme.activePalette[111]);
					f.drawPlainText(g, String.valueOf(multiTapChars.charAt(charIndex)), bx + 1 + w - before - 3 - charWidth, baseY);
				}

				g.setColor(Theme.activePalette[109]);
				int s = bx + 1 + w - 3;
				for(int i = 0; i < multiTapChars.length(); ++i)
				{
					s -= charWidths[i];
					if(i != charIndex)
						f.drawPlainText(g, String.valueOf(multiTapChars.charAt(i)), s, baseY);
				}
			}
			else
			{
				// With charIndex -1, before and c stay empty and after becomes the whole string,
				// so the label is drawn without a highlight.
				String before = "";
				String c = "";
				int bw = 0;
				int cw = 0;
				if(charIndex != -1)
				{
					before = multiTapChars.substring(0, charIndex);
					c = multiTapChars.substring(charIndex, charIndex + 1);
					bw = f.getTextWidth(before) + 1;
					cw = f.getTextWidth(c) + 1;
				}

				String after = multiTapChars.substring(charIndex + 1);
				int aw = 0;
				if(after.length() > 0)
				{
					aw = f.getTextWidth(after) + 1;
				}
				// Box width is the three part widths, each padded by one pixel, plus 4.
				aw += bw + cw;

				int h = f.lineHeight + 3;
				int w = aw + 4;
				int bx = (popupBelow ? x + width + 2 - w : x - 2);
				int by = (popupBelow ? y + height : y - h + 1);
				int baseY = by + 3;
				g.setColor(Theme.activePalette[108]);
				g.fillRect(bx + 1, by + 1, w - 2, h - 2);
				if(charIndex != -1)
				{
					g.setColor(Theme.activePalette[110]);
					g.fillRect(bx + bw + 2, by + 2, cw, h - 3);

					g.setColor(Theme.activePalette[111]);
					f.drawPlainText(g, c, bx + bw + 3, baseY);
				}

				g.setColor(Theme.activePalette[109]);
				f.drawPlainText(g, before, bx + 3, baseY);

				f.drawPlainText(g, after, bx + 3 + cw + bw, baseY);
			}
		}
	}

	/**
	 * Network callbacks are no-ops; only onCommand reacts.
	 */
	@Override
	public void onStatus(Request r, int event, Object arg)
	{
	}

	@Override
	public void onResult(Request r, int result, int position, Object data)
	{
	}

	@Override
	public void onCommand(short cmd, Object arg)
	{
		// Command 903 is the multi-tap timer. If Lightpilot.timerMillis is set and over 800 ms
		// old, the last key is replayed as a timer press: a character key then jumps to its set's
		// first digit, and the delete key clears the field. Otherwise the cycle simply ends.
		if(cmd == 903)
		{
			multiTapPending = false;
			if(Lightpilot.timerMillis != 0L && (System.currentTimeMillis() - Lightpilot.timerMillis) > 800L)
			{
				handleKeyInput(lastKeyCode, false, true);
				requestRepaint();
			}
			else if(multiTapChars != null)
			{
				resetMultiTap();
				if(focused) requestRepaint();
			}
		}
		else
			super.onCommand(cmd, arg);
	}

	@Override
	public boolean handleAction(int keyCode, boolean repeat)
	{
		// A normal key press, so timerPress is false.
		return handleKeyInput(keyCode, repeat, false);
	}

	// Maps the key code to its multi-tap characters and applies it:
	// 10 fires the enter command, 8 runs the clear command or opens the list,
	// 5 and 2 move the cursor, the mode key cycles Abc/ABC/abc/123,
	// 268435206 deletes the character before the cursor.
	public boolean handleKeyInput(int keyCode, boolean longPress, boolean timerPress)
	{
		// Local copy of usesPlusSymbol, which decides the mode key and the 35, 42 and 48 layouts.
		boolean fixedJ = usesPlusSymbol;

		int modeKey = fixedJ ? 35 : 42;

		String lastChars = multiTapChars;
		// Numeric mode: each digit key maps to its digit alone, except the 1 and 0 keys, which add
		// punctuation or '+'. The language tables are not consulted here.
		if((inputMode == 3))
		{
			switch(keyCode)
			{
				case 35:
					multiTapChars = fixedJ ? null : " ";
					break;
				case 42:
					multiTapChars = fixedJ ? "+" : null;
					break;
				case 48:
					multiTapChars = fixedJ ? "0 " : "0+";
					break;
				case 49:
					multiTapChars = "1.,-:";
					break;
				case 50:
					multiTapChars = "2";
					break;
				case 51:
					multiTapChars = "3";
					break;
				case 52:
					multiTapChars = "4";
					break;
				case 53:
					multiTapChars = "5";
					break;
				case 54:
					multiTapChars = "6";
					break;
				case 55:
					multiTapChars = "7";
					break;
				case 56:
					multiTapChars = "8";
					break;
				case 57:
					multiTapChars = "9";
					break;
				default:
					multiTapChars = null;
			}
		}
		else
		{
			// Letter modes: the 1 key gives punctuation, or the language table for right-to-left
			// languages. Other keys use getKeyChars, and keys without a set get null, which types
			// nothing.
			switch (keyCode)
			{
				case 42:
					multiTapChars = null;
					if (fixedJ)
						multiTapChars = "+";
					break;
				case 35:
					multiTapChars = fixedJ ? null : " ";
					break;
				case 48:
					multiTapChars = fixedJ ? " 0" : "+0";
					break;
				case 49:
					if (Settings.getLanguage().rightToLeft)
						multiTapChars = getKeyChars(keyCode);
					else
						multiTapChars = ".,-?!@:;'/()1";
					break;
				default:
					multiTapChars = getKeyChars(keyCode);
			}
		}

		if(isDirectInput())
		{
			modeKey = 1000;
			if((keyCode >= 0x20 && keyCode <= 0xFF) || keyCode == 0x20AC ||
			   (keyCode >= 0x0600 && keyCode <= 0x06FF))
				multiTapChars = getInputChars(keyCode);
		}

		// Handled before pickChar, so enter changes neither the text nor acceptsInput.
		if(keyCode == 10)
		{
			if(enterCommand != -1)
				screen.onCommand(enterCommand, null);
			return true;
		}

		multiTapChars = pickChar(inputMode, keyCode, multiTapChars);

		// Runs the hint command if one is set; otherwise ends any pending mode-key state and opens
		// the list when it has more than one entry.
		if(keyCode == 8)
		{
			if(hintIndex != -1)
			{
				screen.onCommand(hintIndex, null);
				return true;
			}
			else
			{
				multiTapPending = false;
				if(list != null && list.getCount() > 1)
					layoutList();
				return true;
			}
		}
		else if(keyCode == 5 && !isCombo)
		{
			multiTapPending = false;

			if(Settings.getLanguage().rightToLeft && this.value instanceof WrappedText)
			{
				moveCursorRight();
				requestRepaint();
			}
			else
			{
				if(lastChars != null)
				{
					resetMultiTap();
					requestRepaint();
				}

				if(cursorPos < getText().length())
				{
					cursorPos++;
					requestRepaint();
				}
			}

			return true;
		}
		else if(keyCode == 2 && !isCombo)
		{
			multiTapPending = false;

			if(Settings.getLanguage().rightToLeft && this.value instanceof WrappedText)
			{
				moveCursorLeft();
				requestRepaint();
			}
			else if(cursorPos > 0)
			{
				cursorPos--;
				requestRepaint();
			}
			else
				return false;

			return true;
		}
		else if(keyCode == modeKey && acceptsInput && !isCombo)
		{
			if(modeLabel(inputMode).equals(lastChars))
			{
				inputMode = inputMode == 3 ? 0 : inputMode + 1;
			}

			multiTapPending = true;
			lastKeyCode = keyCode;
			multiTapChars = modeLabel(inputMode);
			charIndex = -1;
			Lightpilot.uiHelper.cancel(this, (short)903);
			requestRepaint();
			return true;
		}
		else if(!isCombo && multiTapChars != null && !longPress)
		{
			String t = getText();
			boolean doInsert = false;
			// Same key. A timer press jumps to the first digit in the set; otherwise charIndex
			// wraps, for a 3-character set 0, 1, 2, 0.
			if(keyCode == lastKeyCode)
			{
				int N = multiTapChars.length();
				if(timerPress && N > 0)
				{
					for(int i = 0; i < N; ++i)
					{
						if(Character.isDigit(multiTapChars.charAt(i)))
						{
							charIndex = i;
							break;
						}
					}
				}
				else
					charIndex = charIndex >= N - 1 ? 0 : charIndex + 1;
			}
			else
			{
				// A new key inserts. A charIndex other than -1 means the previous press was not
				// the mode key, so its pending capital is dropped; the mode key's capital thus
				// applies only to the first character after it.
				if(charIndex != -1)
					multiTapPending = false;
				charIndex = 0;
				doInsert = true;
			}

			lastKeyCode = keyCode;

			// Upper case in ABC always. In Abc: at the text start, while cycling the first
			// character, right after the mode key, or with autoSpace after a space. The preceding
			// character is at cursorPos - 1 when inserting but cursorPos - 2 when replacing,
			// because the replaced character sits at cursorPos - 1.
			if(((inputMode == 0) && (cursorPos == 0 || (cursorPos == 1 && !doInsert) || multiTapPending ) ||
				((inputMode == 0) && autoSpace && (cursorPos > 0 && t.charAt(cursorPos - (doInsert ? 1 : 2)) == ' ')) ||
				(inputMode == 1)))
			{
				multiTapChars = AppUtil.toUpperCaseLocale(multiTapChars);
			}

			screen.focusedWidget = null;

			// Right-to-left text is converted to WrappedText on first use, then the character is
			// inserted at cursorPos or replaces the one at cursorPos - 1.
			if(Settings.getLanguage().rightToLeft)
			{
				if(value == null)
					value = new WrappedText(this.mode == MODE_PASSWORD);
				else if(!(value instanceof WrappedText))
					value = new WrappedText(value.toString(), this.mode == MODE_PASSWORD);

				if(doInsert)
				{
					((WrappedText)value).insertChar(AppUtil.toBaseArabicLetter(multiTapChars.charAt(charIndex)), cursorPos);
					++cursorPos;
				}
				else
					((WrappedText)value).replaceChar(AppUtil.toBaseArabicLetter(multiTapChars.charAt(charIndex)), cursorPos-1);
			}
			else
			{
				// Replacing drops the character at cursorPos - 1. For example, "ab" with cursorPos
				// 2 and the same key gives "a" plus the new character, and the cursor stays at 2.
				String left = t.substring(0, doInsert ? cursorPos : cursorPos - 1);
				String right = t.substring(cursorPos);
				char c = AppUtil.toBaseArabicLetter(multiTapChars.charAt(charIndex));
				value = left + c + right;
				if(doInsert) ++cursorPos;
			}
			// A single-character set ends the cycle at once, so pressing the key again inserts.
			// Longer sets restart the 800 ms timer on every press, so the window counts from the
			// latest press.
			if(multiTapChars.length() == 1)
			{
				resetMultiTap();
			}
			else
			{
				Lightpilot.uiHelper.cancel(this, (short)903);
				Lightpilot.uiHelper.schedule(800L, (short)903, this);
			}
			requestRepaint();
			return false;
		}
		else if(keyCode == 268435206 && !isCombo && !longPress)
		{
			multiTapPending = false;

			if(timerPress)
			{
				setValue("");
			}
			else
			{
				if(cursorPos > 0)
				{
					resetMultiTap();
					lastKeyCode = keyCode;

					if(Settings.getLanguage().rightToLeft)
					{
						if(!(this.value instanceof WrappedText) && this.value != null)
							this.value = new WrappedText(this.value.toString(), this.mode == MODE_PASSWORD);
						((WrappedText)this.value).deleteChar(--cursorPos);
					}
					else
					{
						String s = getText();
						String left = s.substring(0, cursorPos - 1);
						String right = s.substring(cursorPos);
						value = left + right;
						--cursorPos;
					}
					screen.requestRepaint(false);
					Lightpilot.uiHelper.cancel(this, (short)903);
					Lightpilot.uiHelper.schedule(800L, (short)903, this);
				}
			}

			return false;
		}

		return false;
	}

	/**
	 * "zaf" yields the typed character alone, so the merged result always begins with it. For
	 * "rus" and 'a', this gives 'a' followed by the two letters of that entry.
	 */
	public String getInputChars(int keyCode)
	{
		// load default chars
		String res = accentedChars(keyCode, "zaf");

		String ccode = Settings.getLanguage().dataCode;
		if(ccode != null)
		{
			String chars = accentedChars(keyCode, ccode);
			if(chars != null)
				res = mergeUnique(res, chars);
		}

		return res;
	}

	@Override
	public void unfocus()
	{
		// Dropping the cycle hides the pop-up and makes the first press after refocusing insert a
		// new character.
		resetMultiTap();
		super.unfocus();
	}

	@Override
	public void focus(int y)
	{
		// A fresh focus starts with no pending mode-key capital and no highlighted pop-up entry.
		if(!isDirectInput())
		{
			multiTapPending = false;
			charIndex = -1;
		}

		super.focus(y);
	}
}
