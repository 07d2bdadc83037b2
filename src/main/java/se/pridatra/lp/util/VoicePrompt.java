/*
 * Turns route events into byte sequences of sound codes and hands them through sendBytes to a
 * subclass, which also supplies isBusy. create reads the voice language from settings into a
 * static index shared by all instances and returns a SoundPlayer. Each play method either sends a
 * single toggle command when Settings.useMetric is set, or encodes one or two route steps into a
 * 25-byte buffer. Only language index 0 gets distance and turn codes; other languages receive just
 * the separator codes chosen in encodeStep.
 */
package se.pridatra.lp.util;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lp.route.RouteRenderer;

public abstract class VoicePrompt {

	/**
	 * Positions here line up with the byte codes written below, for example 27 and 28 with the
	 * left and right codes and 12 with the first ordinal; getFilePath turns a code back into a
	 * file name.
	 */
	protected static final String[] soundFiles = {
		"30", "50", "70", "100", "150", "200", "300", "400", "500", "600",	// 0-9
		"1", "1point5", "1st", "2nd", "3rd",// 10-14
		"4th", "5th", "6th", "7th", "8th",// 15-19
		"exit", "meters", "kilometer", "in", "turn",// 20-24
		"bear", "keep", "left", "right", "performU",// 25-29
		"toExitMotorway", "mergeOntoMotorway", "toDestination", "then", "atRoundabout",// 30-34
		"embarkFerry", "youHaveReachedYourDestination", "take", "forkOnThe",// 35-38
		"special1", "special2", "special3", "special4", "special5", 		// 39-43
		"special6", "special7", "special8", "special9", "wrongWayBeep",	// 44-48
		"signBeep", "speedCamera", "silent", "naviBeep", "naviBeep2",	// 49-53
		"roaming", "trafficInfo"										// 54-55
	};

	private static int languageIndex = -1;

	/**
	 * Writes one step in a fixed order: an optional separator when this step follows another, an
	 * optional lead-in code, the distance when dist is nonzero, a trailing code for index 18, then
	 * the turn itself. A zero dist marks a step with no distance, and event class 44 suppresses
	 * the lead-in for every language except index 7. Returns the next free buffer index.
	 */
	private int encodeStep(byte buffer[], int byteIndex, int dist, RouteRenderer rr, boolean amiNext)
	{
		boolean isSpeech = dist != 0;
		boolean isStraight = rr.getEventClass() == 44;
		if(amiNext && needsSeparator(rr, isSpeech)) {
			buffer[byteIndex++] = (byte) 33;
		}
		if(languageIndex == 7) { // dutch: separator before distance only if speech
			if(isSpeech)
				buffer[byteIndex++] = (byte) 23;
		} else if(!(languageIndex == 6 || languageIndex == 18) && isSpeech && !isStraight) { // finnish & hindi: no separator
			buffer[byteIndex++] = (byte) 23;
		}
		if(isSpeech) {
			switch(languageIndex) {
				case 0:
					byteIndex = encodeDistance(buffer, byteIndex, dist, isStraight);
					break;
			}
		}
		if(!isStraight && languageIndex == 18 && isSpeech) {
			buffer[byteIndex++] = (byte) 23;
		}
		switch(languageIndex)
		{
		case 0:
			byteIndex = encodeTurn(buffer, byteIndex, rr, isSpeech, amiNext);
			break;
		}
		return byteIndex;
	}

	/**
	 * Picks the largest distance code not above d, then a unit code. With the isGpsAvailable flag
	 * set, dist 500 becomes d = 547 and writes 8 then 39; dist 1000 gives d = 1094, over 900, and
	 * since 1000 * 621 / 1000 = 621 is under 1200 it writes 10 then 40.
	 */
	private int encodeDistance(byte buffer[], int byteIndex, int dist, boolean isStraight)
	{
		boolean isMetric = Settings.isGpsAvailable();
		int d = isMetric ? dist * 1094 / 1000 : dist; // meters to yards
		if(d > 900)
		{
			if((isMetric ? dist * 621 / 1000 : dist) < 1200)
			{
				buffer[byteIndex++] = 10; // 1
				buffer[byteIndex++] = isMetric ? (byte) 40 : (byte) 22;
			}
			else
			{
				buffer[byteIndex++] = 11; // 1.5
				buffer[byteIndex++] = isMetric ? (byte) 40 : (byte) 22;
			}
		}
		else
		{
			if(d >= 600)
				buffer[byteIndex++] = 9; // 600
			else if (d >= 500)
				buffer[byteIndex++] = 8; // 500
			else if (d >= 400)
				buffer[byteIndex++] = 7; // 400
			else if (d >= 300)
				buffer[byteIndex++] = 6; // 300
			else if (d >= 200)
				buffer[byteIndex++] = 5; // 200
			else if (d >= 150)
				buffer[byteIndex++] = 4; // 150
			else if (d >= 100)
				buffer[byteIndex++] = 3; // 100
			else if (d >= 70)
				buffer[byteIndex++] = 2; // 70
			else if (d >= 50)
				buffer[byteIndex++] = 1; // 50
			else
				buffer[byteIndex++] = 0; // 30
			buffer[byteIndex++] = isMetric ? (byte) 39 : (byte) 21;
		}
		return byteIndex;
	}

	private int encodeEvent(byte buffer[], int byteIndex, RouteRenderer rr, boolean isSpeech, boolean amiNext)
	{
		boolean isKeepRight = rr.getSide() == 2;
		switch(rr.getEventClass())
		{
			case 4:
				buffer[byteIndex++] = 24;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				break;
			case 8:
			case 16:
				buffer[byteIndex++] = 25;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				break;
			case 12:
				buffer[byteIndex++] = 31;
				break;
			case 20:
			case 24:
				buffer[byteIndex++] = 25;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				buffer[byteIndex++] = 30;
				break;
			case 28:
				buffer[byteIndex++] = 29;
				break;
			case 32:
				// Adding 11 makes exitNumber 1 into code 12, the first ordinal in soundFiles.
				int mergeNo = rr.exitNumber + 11; // ordinal
				if(amiNext || isSpeech) {
					buffer[byteIndex++] = 34;
				}
				buffer[byteIndex++] = 37;
				buffer[byteIndex++] = (byte) mergeNo;
				buffer[byteIndex++] = 20;
				break;
			case 36:
				int exitIndex = rr.exitNumber;
				boolean rightSide = isKeepRight;
				int lanes = rr.exitCount;
				// Counts from the nearer end of the exits; with 4 exits on the left side (4 + 1) /
				// 2 = 2, so exitIndex 2 gives 3 > 2, reversing to 4 - 2 = 2, code 13, followed by
				// the right code.
				boolean reverse = exitIndex + 1 > (lanes + (rightSide ? 0 : 1)) / 2;
				int no = reverse ? lanes - exitIndex : exitIndex + 1;
				no += 11;
				buffer[byteIndex++] = 37;
				buffer[byteIndex++] = (byte) no;
				buffer[byteIndex++] = 20;
				buffer[byteIndex++] = (byte) (reverse ? 28 : 27); // right : left
				break;
			case 44:
				buffer[byteIndex++] = isSpeech ? (byte) 32 : (byte) 36;
				break;
			case 56:
				buffer[byteIndex++] = 35;
				break;
		}
		return byteIndex;
	}

	public static VoicePrompt create()
	{
		setLanguage(Settings.getLanguage().voiceCode);

		return new SoundPlayer();
	}

	/**
	 * Unknown codes are logged and fall back to index 0, so speech then uses the index 0 encoding.
	 */
	private static void setLanguage(String soundCode)
	{
		if(soundCode.equals("en"))
			languageIndex = 0;
		else if(soundCode.equals("sv"))
			languageIndex = 1;
		else if(soundCode.equals("de"))
			languageIndex = 2;
		else if(soundCode.equals("fr"))
			languageIndex = 3;
		else if(soundCode.equals("it"))
			languageIndex = 4;
		else if(soundCode.equals("es"))
			languageIndex = 5;
		else if(soundCode.equals("fi"))
			languageIndex = 6;
		else if(soundCode.equals("nl"))
			languageIndex = 7;
		else if(soundCode.equals("pt"))
			languageIndex = 8;
		else if(soundCode.equals("dk"))
			languageIndex = 9;
		else if(soundCode.equals("no"))
			languageIndex = 10;
		else if(soundCode.equals("bg"))
			languageIndex = 11;
		else if(soundCode.equals("el"))
			languageIndex = 12;
		else if(soundCode.equals("ar"))
			languageIndex = 13;
		else if(soundCode.equals("pl"))
			languageIndex = 14;
		else if(soundCode.equals("ru"))
			languageIndex = 21;
		else if(soundCode.equals("cz"))
			languageIndex = 15;
		else if(soundCode.equals("hr"))
			languageIndex = 16;
		else if(soundCode.equals("sl"))
			languageIndex = 17;
		else if(soundCode.equals("hi"))
			languageIndex = 18;
		else if(soundCode.equals("ms"))
			languageIndex = 19;
		else if(soundCode.equals("id"))
			languageIndex = 20;
		else if(soundCode.equals("zh-Hans"))
			languageIndex = 22;
		else if(soundCode.equals("zh-Hant"))
			languageIndex = 23;
		else
		{
			Lightpilot.logMessage("ERROR: Sound.setLanguage: Unknown soundCode " + soundCode);
			languageIndex = 0; 
		}
	}

	/*
	 * Checks if "then" should be spoken before the following instruction.
	 * Swedish and Danish skip it for some turn types given without a distance.
	 */
	private boolean needsSeparator(RouteRenderer rr, boolean isSpeech) {		
		// For any other language, and for Swedish or Danish with a distance, the result is true.
		boolean needsSeparator = true;
		if(languageIndex == 1 || languageIndex == 9) { // swedish or danish
			int eventClass = rr.getEventClass();
			needsSeparator = isSpeech || (eventClass != 4
					&& eventClass != 8
					&& eventClass != 20
					&& eventClass != 16
					&& eventClass != 24);
		}
		return needsSeparator;
	}

	/**
	 * Handles classes 16, 20, 24 and 36 with their own codes and passes every other class to
	 * encodeEvent; for class 36 it writes code 38 where encodeEvent writes 20.
	 */
	private int encodeTurn(byte buffer[], int byteIndex, RouteRenderer rr, boolean isSpeech, boolean nextToAmi)
	{
		boolean isKeepRight = rr.getSide() == 2;
		switch(rr.getEventClass())
		{
			case 16:
				buffer[byteIndex++] = 26;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				break;
			case 20:
				buffer[byteIndex++] = 25;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				buffer[byteIndex++] = 30;
				break;
			case 24:
				buffer[byteIndex++] = 26;
				buffer[byteIndex++] = isKeepRight ? (byte) 28 : (byte) 27; // right : left
				buffer[byteIndex++] = 30;
				break;
			case 36:
				int exitIndex = rr.exitNumber;
				boolean rightSide = isKeepRight;
				int lanes = rr.exitCount;
				boolean reverse = exitIndex + 1 > (lanes + (rightSide ? 0 : 1)) / 2;
				int no = reverse ? lanes - exitIndex : exitIndex + 1;
				no += 11;
				buffer[byteIndex++] = 37;
				buffer[byteIndex++] = (byte) no;
				buffer[byteIndex++] = 38;
				buffer[byteIndex++] = (byte) (reverse ? 28 : 27); // right : left
				break;
			default:
				byteIndex = encodeEvent(buffer, byteIndex, rr, isSpeech, nextToAmi);
		}
		return byteIndex;
	}

	/**
	 * Adds one for a separator, three for a spoken distance, and a class-dependent count; class 20
	 * with both gives 1 + 3 + 3 = 7, and class 44 with a separator and no speech gives 0.
	 */
	public int getLength(RouteRenderer rr, boolean isSpeech, boolean withSeparator) {
		int length = 0;
		length += withSeparator ? 1 : 0;
		length += isSpeech ? 3 : 0;
		switch(rr.getEventClass())
		{
			case 12:
			case 28:
				length += 1;
				break;
			case 20:
			case 24:
				length += 3;
				break;
			case 32:
				length += withSeparator ? 3 : 4;
				break;
			case 36:
				length += 4;
				break;
			case 44:
				length += withSeparator ? -1 : 1;
				break;
			default:
				length += 2;
				break;
		}
		return length;
	}

	protected String getFilePath(int soundId, boolean useSlashForSoundPlayer)
	{
		StringBuffer path = new StringBuffer();
		// Codes below 48 come from the language folder and later ones from a shared general
		// folder; code 24 with voice code en and the slash gives /en/en_turn.ogg.
		String langCode = soundId < 48 ? Settings.getLanguage().voiceCode : "general";

		if(useSlashForSoundPlayer)
			path.append("/");
		return path.append(langCode)
				.append("/")
				.append(langCode)
				.append("_")
				.append(soundFiles[soundId])
				.append(".ogg").toString();
	}

	public void playEvent(RouteRenderer rr)
	{
		// Event prompts are dropped while busy; playDistance and playDistanceTurn below send
		// without checking isBusy.
		if(!isBusy()) {
			if(Settings.useMetric)
				playToggle(false);
			else {
				byte buffer[] = new byte[25];
				int byteIndex = 0;
				byteIndex = encodeStep(buffer, byteIndex, 0, rr, false);
				// Sends only when the step wrote at least one byte.
				if(byteIndex > 0)
					sendBytes(buffer, byteIndex);
			}
		}
	}

	public void playDistance(RouteRenderer rr, int dist)
	{
		if(Settings.useMetric)
			playToggle(true);
		else {
			byte buffer[] = new byte[25];
			int byteIndex = 0;
			byteIndex = encodeStep(buffer, byteIndex, dist, rr, false);
			sendBytes(buffer, byteIndex);
		}
	}

	public void playDistanceTurn(RouteRenderer rr, int dist, RouteRenderer next)
	{
		if(Settings.useMetric)
			playToggle(true);
		else {
			byte buffer[] = new byte[25];
			int byteIndex = 0;
			byteIndex = encodeStep(buffer, byteIndex, dist, rr, false);
			// The second step is marked as following, so it may start with the separator code.
			byteIndex = encodeStep(buffer, byteIndex, 0, next, true);
			sendBytes(buffer, byteIndex);
		}
	}

	public void playTurns(RouteRenderer rr, RouteRenderer next)
	{
		if(!isBusy()) {
			if(Settings.useMetric)
				playToggle(true);
			else {
				byte buffer[] = new byte[25];
				int byteIndex = 0;
				byteIndex = encodeStep(buffer, byteIndex, 0, rr, false);
				byteIndex = encodeStep(buffer, byteIndex, 0, next, true);
				sendBytes(buffer, byteIndex);
			}
		}
	}

	public void playToggle(boolean distOnTop) {
		sendCommand(distOnTop ? (byte) 52 : (byte) 53, (byte) 0);
	}

	protected abstract void sendBytes(byte[] buffer, int byteIndex);

	public boolean sendCommand(byte command, byte numArgs) {
		boolean commandSent = false;
		// Commands without arguments are sent even while busy; only the first byte of the
		// three-byte array is passed on.
		if(numArgs == 0 || !isBusy()) {
			byte[] args = new byte[3];
			args[0] = command;
			sendBytes(args, 1);
			commandSent = true;
		}
		return commandSent;
	}

	public abstract boolean isBusy();

	public void reset() { }

	protected VoicePrompt() { }
}
