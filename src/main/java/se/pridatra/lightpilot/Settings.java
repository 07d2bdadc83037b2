/*
 * Holds the application's settings as static fields and turns them into a versioned byte record
 * and back. saveSettings always writes the current layout under the header "SET40". loadSettings
 * reads any layout from 10 to 40, reading each field only from the version that added it and
 * keeping or forcing defaults for older records. getLanguage picks and caches the interface
 * language from a stored override or the device locale, and loadResource loads that language's
 * string table into StringTable. initLanguages must run before saving or loading, because both use
 * the two string lists it creates.
 */
package se.pridatra.lightpilot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.microemu.MIDletBridge;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.Category;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.KeyValuePair;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.StreamStringCodec;

public class Settings {
    public static String accountName = null;
    /**
     * Written and read as one signed byte in the settings record, so only values from -128 to 127
     * survive a save and load.
     */
    public static byte unitMode = 0;
    public static int sortOrder = 0;
    public static boolean soundEnabled = false;
    public static boolean showTraffic = false;
    public static boolean compassEnabled = false;
    public static boolean darkMode = false;
    public static boolean autoZoom = false;
    /**
     * Private and changed only through setGpsEnabled; while it is false, isTrackingInfoShown
     * returns false without looking at the language.
     */
    private static boolean gpsEnabled = false;
    /**
     * Private and changed only through setTrackingActive; while it is false, isGpsAvailable
     * returns false without looking at the language.
     */
    private static boolean trackingActive = false;
    public static boolean showSpeed = false;
    public static boolean showAltitude = true;
    public static boolean showCompass = true;
    public static int gridSize = 0;
    public static int gridStep = 1;
    public static boolean showGrid = true;
    public static boolean showLabels = true;
    public static boolean showTrail = true;
    public static boolean useMetric = false;
    public static boolean keepScreenOn = true;
    public static short timeZoneOffset = 0;
    public static boolean autoSave = true;
    public static boolean showMap = true;
    public static boolean showTracks = true;
    public static boolean showWaypoints = false;
    public static boolean showScale = true;
    public static boolean showRoutes = false;
    public static boolean showNames = true;
    public static boolean showHeading = false;
    public static boolean useBacklight = false;
    /**
     * Read back only from stored version 11 on; older records leave whatever value the field
     * already holds.
     */
    public static byte brightness = 100;
    public static boolean invertColors = false;
    public static int fontSize = 0;
    public static int colorKey = 65037;
    public static boolean roundCorners = true;
    public static boolean showNorthArrow = true;
    public static int mapType = 0;
    public static int homeX = 0;
    public static int homeY = 0;
    public static int homeAltitude = 0;
    public static boolean homeSet = true;
    public static String serverHost = "zaf";
    public static String serverPath = "zaf";
    public static String serverQuery = "";
    public static short tileWidth = 0;
    public static int tileHeight = 0;
    public static int tileOffsetX = 0;
    public static int tileOffsetY = 0;
    /**
     * loadSettings keeps a stored 5200 and replaces any other stored value with 5100, so a stored
     * 5000 loads as 5100.
     */
    public static int tileScale = 5200;
    public static int tileSpacing = 0;
    public static int scaleFactor = 2;
    public static int projection = 1;
    public static String proxyHost = null;
    public static String proxyUser = null;
    /**
     * Stays null until loadSettings finds at least one stored point; saveSettings writes a null
     * list as a count of zero.
     */
    public static Vector pois = null;
    public static byte updateInterval = 0;
    /**
     * Kept as a long in the record; records older than version 14 carry no value and leave the
     * current one in place.
     */
    public static long deadline = Long.MAX_VALUE;
    public static String theme = null;
    public static boolean logEnabled = false;
    public static boolean debugMode = false;
    public static boolean hasChanges = false;
    public static int lastX = 0;
    public static int lastY = 0;
    public static long startTime = 0L;
    public static long endTime = 0L;
    public static GeoPoint lastPosition = null;
    public static PlaceEntry2 selectedMarker = null;
    public static int selectedIndex = -1;
    public static String activeMode = null;
    public static int altitudeUnit = 0;
    public static boolean highContrast = false;
    public static int sessionCount = 0;
    public static int errorCount = 0;
    public static int retryCount = 0;
    public static int pollInterval = 0;
    public static int batteryLevel = 0;
    public static int signalStrength = 0;
    public static int gpsMode = 2;
    public static int compassMode = 1;
    public static String networkType = "none";
    /**
     * When set, getLanguage first looks for the language whose localeCode equals localeCountry and
     * whose languageCode equals localeAlias, before it looks at the device locale.
     */
    public static boolean hasLanguageOverride = false;
    public static String localeCountry = "false";
    public static String localeAlias = "false";
    public static String userAgent = "";
    public static String clientId = "";
    /**
     * Created by initLanguages with an empty placeholder at index 0; saveSettings skips that index
     * and loadSettings appends after it.
     */
    public static Vector extraStrings = null;
    public static Vector customNames = null;
    /**
     * Place entries written after the category data; their count goes out through write, which
     * keeps only the low eight bits.
     */
    public static Vector overlays = new Vector();
    public static boolean initialized = false;
    /**
     * Cache filled by getLanguage; nothing in this class clears it, so the first choice holds for
     * the rest of the run.
     */
    private static LanguageInfo currentLanguage = null;
    /**
     * Most recent first; addRecent keeps at most five entries.
     */
    public static Vector recentItems = new Vector();
    public static short zoomBase = 1;
    public static short cellSize = 32;
    public static String[][] labels = null;
    /**
     * Set by GpsTracker.startTrip: the trip log ends together with the navigation.
     */
    public static boolean autoConnect = false;
    /** Page name given to the help site by command 42 of the main menu; null for the front page. */
    public static String helpPage = null;
    /** Favourites folder for the points of interest that command 76 imports; null for none. */
    public static String poiSource = null;
    /** Sent with the test key request (kind 21). */
    public static int requestMode = 0;
    /** Sent with the detail requests (kind 23); nothing sets it, so it stays null. */
    public static String session = null;

	/**
	 * Returns the language's hasLight only while trackingActive is set; getLanguage must have run
	 * first, because currentLanguage is read directly here.
	 */
	public static boolean isGpsAvailable() {
		if (trackingActive)
			return currentLanguage.hasLight;
		else
			return false;
	}

	/**
	 * Returns the language's hasVibrate only while gpsEnabled is set; like isGpsAvailable it needs
	 * currentLanguage to be filled already.
	 */
	public static boolean isTrackingInfoShown() {
		if (gpsEnabled)
			return currentLanguage.hasVibrate;
		else
			return false;
	}

    /**
     * Resolves the language once and caches it in currentLanguage; later calls return the cached
     * entry, whatever the override or locale say by then.
     */
    public static LanguageInfo getLanguage() {
        if (currentLanguage == null) {
            int langIdx;
            if (hasLanguageOverride) {
                // Both codes must match for the override to apply; if no entry matches, selection
                // falls through to the device locale.
                for (langIdx = 0; langIdx < LanguageInfo.languages.length; langIdx++) {
                    LanguageInfo lang = LanguageInfo.languages[langIdx];
                    if (lang.localeCode.equals(localeCountry) && lang.languageCode.equals(localeAlias)) {
                        currentLanguage = lang;
                        return currentLanguage;
                    }
                }
            }
            // A missing property is treated as an empty locale, so the substring checks below
            // never run on null.
            String locale = System.getProperty("microedition.locale");
            if (locale == null)
                locale = "";
            String country;
            // The country is taken from characters 3 and 4, so "en_US" and "en-US" both give "us";
            // locales shorter than five characters get no country.
            if (locale.length() >= 5) {
                country = locale.substring(3, 5).toLowerCase();
            } else {
                country = "";
            }
            String lang;
            // Only locales longer than two characters are cut, so a bare "zh" stays "zh" and still
            // reaches the simplified Chinese branch.
            if (locale.length() > 2) {
                lang = locale.substring(0, 2).toLowerCase();
            } else {
                lang = locale;
            }
            Lightpilot.logMessage(new StringBuffer().append("phoneLanguage=").append(lang).append(" origPhoneLanguage=").append(locale).toString());
            String selectedCode;
            // The Chinese cases compare the whole locale case-sensitively, while the English,
            // Portuguese and Danish cases use the lowercased parts. For example "pt_BR" gives lang
            // "pt" and country "br" and so the code "bp"; "en_AU" matches no branch and keeps
            // "en".
            if ("en".equals(lang) && "us".equals(country)) {
                selectedCode = "us";
            } else if ("en".equals(lang) && "gb".equals(country)) {
                selectedCode = "en";
            } else if ("zh_HK".equals(locale) || "zh_TW".equals(locale) || "zh-HK".equals(locale) || "zh-TW".equals(locale)) {
                selectedCode = "zh-Hant";
            } else if ("zh".equals(locale) || "zh_CN".equals(locale) || "zh-CN".equals(locale)) {
                selectedCode = "zh-Hans";
            } else if ("pt".equals(lang) && "br".equals(country)) {
                selectedCode = "bp";
            } else if ("da".equals(lang)) {
                selectedCode = "dk";
            } else if ("nb-rno".equalsIgnoreCase(locale) || "nb_rno".equalsIgnoreCase(locale)) {
                selectedCode = "no";
            } else {
                selectedCode = lang;
            }
            // An exact code match wins; a plain language match is only a fallback
            for (int i = 0; i < LanguageInfo.languages.length; i++) {
                LanguageInfo info = LanguageInfo.languages[i];
                String code = info.localeCode;
                if (code.equals(selectedCode)) {
                    currentLanguage = info;
                } else if (code.equals(lang) && currentLanguage == null) {
                    currentLanguage = info;
                }
            }
            // With no exact or language match the first table entry is used, so the language table
            // must not be empty.
            if (currentLanguage == null) {
                currentLanguage = LanguageInfo.languages[0];
            }
        }
        return currentLanguage;
    }

    /**
     * The unit selector of the general settings stores metric as showNames.
     */
    public static boolean useImperialUnits() {
        return !showNames;
    }

    public static String getLanguageCode() {
        return getLanguage().localeCode;
    }

    /**
     * Reads the string table resource "/" + name + ".rsrc" (for example "/en.rsrc" for name "en")
     * under Lightpilot.settingsLock, always expecting 728 entries.
     */
    public static void loadResource(String name) throws IOException {
        synchronized (Lightpilot.settingsLock) {
            String[] strings = new String[728];
            DataInputStream input = new DataInputStream(MIDletBridge.getResourceAsStream(strings.getClass(), new StringBuffer().append("/").append(name).append(".rsrc").toString()));
            // The leading short sizes one shared buffer, so it must be at least the longest
            // entry's length; each entry reuses the buffer and decodes only its own len bytes as
            // UTF-8.
            byte[] buffer = new byte[input.readShort()];
            for (int i = 0; i < 728; i++) {
                short len = input.readShort();
                // A length of -1 marks a missing string and leaves a null slot.
                if (len != -1) {
                    input.readFully(buffer, 0, len);
                    strings[i] = new String(buffer, 0, len, "UTF-8");
                } else {
                    strings[i] = null;
                }
            }
            // The array is assigned only after the loop, so a read failure leaves the previous
            // table in StringTable.strings.
            StringTable.strings = strings;
            input.close();
        }
    }

    /**
     * Writes the non-blank strings of items from index minIndex on, preceded by their count as one
     * byte; the list must not be null. Example: ["", "a", " ", "b"] with minIndex 1 writes count
     * 2, then "a" and "b".
     */
    private static void writeStringList(DataOutputStream output, Vector items, int minIndex) throws IOException {
        int count = items.size();
        Vector filtered = new Vector(count);
        for (int i = minIndex; i < count; i++) {
            String item = (String) items.elementAt(i);
            if (!item.trim().equals("")) {
                filtered.addElement(item);
            }
        }
        int filteredCount = filtered.size();
        output.writeByte(filteredCount);
        for (int i = 0; i < filteredCount; i++) {
            StreamStringCodec.writeByteString(output, (String) filtered.elementAt(i));
        }
    }

    /**
     * Writes every setting in the version 40 order that loadSettings reads back; a field added,
     * moved or removed here needs a new version number and matching version checks there.
     */
    public static byte[] saveSettings() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);
        StreamStringCodec.writeByteString(output, "SET40");
        StreamStringCodec.writeByteString(output, accountName);
        output.writeByte(unitMode);
        output.writeBoolean(useMetric);
        output.writeBoolean(showHeading);
        output.writeBoolean(keepScreenOn);
        output.writeByte(updateInterval);
        output.writeByte(sortOrder);
        output.writeBoolean(soundEnabled);
        output.writeBoolean(showTraffic);
        output.writeBoolean(darkMode);
        output.writeBoolean(autoZoom);
        output.writeBoolean(gpsEnabled);
        output.writeBoolean(trackingActive);
        output.writeBoolean(showSpeed);
        output.writeBoolean(showAltitude);
        output.writeBoolean(showScale);
        output.writeBoolean(showCompass);
        output.writeByte(gridSize);
        output.writeByte(gridStep);
        output.writeBoolean(showGrid);
        output.writeBoolean(showLabels);
        output.writeBoolean(showTrail);
        output.writeBoolean(showTracks);
        output.writeBoolean(showWaypoints);
        output.writeBoolean(showRoutes);
        output.writeBoolean(showNames);
        output.writeBoolean(useBacklight);
        output.writeByte(brightness);
        output.writeBoolean(invertColors);
        output.writeByte(fontSize);
        output.writeInt(colorKey);
        output.writeBoolean(roundCorners);
        output.writeBoolean(showNorthArrow);
        output.writeByte(gpsMode);
        output.writeByte(compassMode);
        StreamStringCodec.writeByteString(output, networkType);
        output.writeBoolean(hasLanguageOverride);
        StreamStringCodec.writeByteString(output, localeCountry);
        StreamStringCodec.writeByteString(output, localeAlias);
        StreamStringCodec.writeByteString(output, userAgent);
        StreamStringCodec.writeByteString(output, clientId);
        output.writeByte(mapType);
        output.writeInt(homeX);
        output.writeInt(homeY);
        output.writeInt(homeAltitude);
        output.writeBoolean(homeSet);
        StreamStringCodec.writeByteString(output, theme);
        StreamStringCodec.writeByteString(output, serverHost);
        StreamStringCodec.writeByteString(output, serverPath);
        StreamStringCodec.writeByteString(output, serverQuery);
        output.writeShort(tileWidth);
        output.writeShort(tileHeight);
        output.writeShort(tileScale);
        output.writeByte(tileSpacing);
        output.writeByte(scaleFactor);
        output.writeByte(projection);
        StreamStringCodec.writeByteString(output, proxyHost);
        StreamStringCodec.writeByteString(output, proxyUser);
        // A null pois list is written as zero entries; each point stores its name and then the
        // values of getLatMicro and getLonMicro as ints.
        int poiCount;
        if (pois == null) {
            poiCount = 0;
        } else {
            poiCount = pois.size();
        }
        output.writeByte(poiCount);
        for (int i = 0; i < poiCount; i++) {
            PlaceEntry2 poi = (PlaceEntry2) pois.elementAt(i);
            GeoPoint pt = poi.location;
            StreamStringCodec.writeByteString(output, poi.getName());
            output.writeInt(pt.getLatMicro());
            output.writeInt(pt.getLonMicro());
        }
        output.writeLong(deadline);
        output.writeByte(altitudeUnit);
        output.writeBoolean(highContrast);
        // Index 0 of the two language lists is skipped as the placeholder from initLanguages,
        // while Category.history is written from its start.
        writeStringList(output, extraStrings, 1);
        writeStringList(output, customNames, 1);
        writeStringList(output, Category.history, 0);
        // Category data is written only when categories exist, after a flag that says whether it
        // follows. loadSettings reads it for stored version 34 and later, with the flag from 40.
        output.writeBoolean(Category.getAll() != null);
        if (Category.getAll() != null) {
            Category.save(output);
        }
        int placeCount = overlays.size();
        // write stores only the low eight bits of the count, which loadSettings reads back
        // unsigned with read.
        output.write(placeCount);
        for (int i = 0; i < placeCount; i++) {
            PlaceEntry2 overlay = (PlaceEntry2) overlays.elementAt(i);
            GeoPoint pt = overlay.location;
            Address addr = overlay.details;
            output.writeInt(pt.getLatMicro());
            output.writeInt(pt.getLonMicro());
            StreamStringCodec.writeByteString(output, overlay.getName());
            // A flag before each address tells loadSettings whether an Address follows.
            output.writeBoolean(addr != null);
            if (addr != null) {
                addr.write(output);
            }
        }
        // addRecent keeps this list at five entries or fewer, below the limit of 22 that
        // loadSettings checks.
        int recentCount = recentItems.size();
        output.write(recentCount);
        for (int i = 0; i < recentCount; i++) {
            ((KeyValuePair) recentItems.elementAt(i)).writeTo(output);
        }
        return baos.toByteArray();
    }

    /**
     * Overwrites the static fields from a record made by saveSettings. A header without "SET" or a
     * version outside 10 to 40 throws IOException before any field changes, and a non-numeric
     * version throws NumberFormatException from parseInt.
     */
    public static void loadSettings(byte[] data) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
        StreamStringCodec codec = new StreamStringCodec(false);
        String header = codec.readByteString(input);
        if (!header.startsWith("SET")) {
            throw new IOException();
        }
        // Fields present in the stream depend on the stored format version
        int version = Integer.parseInt(header.substring(3));
        Lightpilot.logMessage(new StringBuffer().append("settingsVersion: ").append(version).toString());
        // Only stored versions 10 to 40 are accepted; "SET9" and "SET41" both fail.
        if (version < 10 || version > 40) {
            throw new IOException();
        }
        // Records older than version 27 are read with a differently configured codec; the choice
        // must be made before the first string is read.
        if (version < 27) {
            codec = new StreamStringCodec(false, false);
        }
        accountName = codec.readByteString(input);
        unitMode = input.readByte();
        if (version >= 29) {
            useMetric = input.readBoolean();
            showHeading = input.readBoolean();
            keepScreenOn = input.readBoolean();
            updateInterval = input.readByte();
        }
        // A stored -1 is read back as sort order 0.
        byte sortVal = input.readByte();
        sortOrder = sortVal == -1 ? 0 : sortVal;
        soundEnabled = input.readBoolean();
        if (version >= 22) {
            showTraffic = input.readBoolean();
        }
        darkMode = input.readBoolean();
        if (version >= 19) {
            autoZoom = input.readBoolean();
        }
        gpsEnabled = input.readBoolean();
        trackingActive = input.readBoolean();
        showSpeed = input.readBoolean();
        showAltitude = input.readBoolean();
        if (version >= 17) {
            showScale = input.readBoolean();
        }
        showCompass = input.readBoolean();
        if (version >= 28) {
            gridSize = input.readByte();
            gridStep = input.readByte();
        }
        if (version >= 30) {
            showGrid = input.readBoolean();
        }
        if (version >= 35) {
            showLabels = input.readBoolean();
        }
        if (version >= 31) {
            showTrail = input.readBoolean();
        }
        if (version >= 12) {
            showTracks = input.readBoolean();
        }
        // Versions 12 to 16 read the flag, but it is then forced to true, so a version 15 record
        // always loads with showTracks set; before version 12 nothing is read and it is also
        // forced true.
        if (version < 17) {
            showTracks = true;
        }
        if (version >= 21) {
            showWaypoints = input.readBoolean();
        } else {
            showWaypoints = true;
        }
        if (version >= 18) {
            showRoutes = input.readBoolean();
            showNames = input.readBoolean();
        }
        useBacklight = input.readBoolean();
        if (version >= 11) {
            brightness = input.readByte();
        }
        invertColors = input.readBoolean();
        if (version >= 16) {
            fontSize = input.readByte();
        }
        colorKey = input.readInt();
        if (version >= 15) {
            roundCorners = input.readBoolean();
        }
        if (version >= 25) {
            showNorthArrow = input.readBoolean();
        }
        if (version >= 32) {
            gpsMode = input.readByte();
            compassMode = input.readByte();
        }
        if (version >= 36) {
            networkType = codec.readByteString(input);
        }
        if (version >= 37) {
            hasLanguageOverride = input.readBoolean();
            localeCountry = codec.readByteString(input);
        }
        if (version >= 38) {
            localeAlias = codec.readByteString(input);
        }
        if (version >= 39) {
            userAgent = codec.readByteString(input);
            clientId = codec.readByteString(input);
        }
        if (version >= 24) {
            mapType = input.readByte();
        }
        if (version >= 26) {
            homeX = input.readInt();
            homeY = input.readInt();
            homeAltitude = input.readInt();
            homeSet = input.readBoolean();
        }
        if (version >= 20) {
            theme = codec.readByteString(input);
        }
        serverHost = codec.readByteString(input);
        serverPath = codec.readByteString(input);
        serverQuery = codec.readByteString(input);
        tileWidth = input.readShort();
        tileHeight = input.readShort();
        tileScale = input.readShort();
        tileScale = tileScale != 5200 ? 5100 : tileScale;
        tileSpacing = input.readByte();
        scaleFactor = input.readByte();
        projection = input.readByte();
        proxyHost = codec.readByteString(input);
        proxyUser = codec.readByteString(input);
        if (version >= 13) {
            String poiName;
            int poiLat;
            int poiLon;
            // Records before version 30 hold exactly one point, kept only when both coordinates
            // are non-zero; later records hold a signed byte count followed by that many points.
            // In both cases pois is left unchanged when nothing is kept.
            if (version < 30) {
                poiName = codec.readByteString(input);
                poiLat = input.readInt();
                poiLon = input.readInt();
                if (poiLat != 0 && poiLon != 0) {
                    pois = new Vector();
                    pois.addElement(new PlaceEntry2((byte) 3, poiName, null, new GeoPoint(poiLat, poiLon)));
                }
            } else {
                int poiCount = input.readByte();
                if (poiCount > 0) {
                    pois = new Vector();
                    for (int i = 0; i < poiCount; i++) {
                        poiName = codec.readByteString(input);
                        poiLat = input.readInt();
                        poiLon = input.readInt();
                        pois.addElement(new PlaceEntry2((byte) 3, poiName, null, new GeoPoint(poiLat, poiLon)));
                    }
                }
            }
        }
        if (version >= 14) {
            deadline = input.readLong();
        }
        if (version >= 25) {
            altitudeUnit = input.readByte();
        }
        if (version >= 23) {
            highContrast = input.readBoolean();
        }
        // The lists are appended to, not cleared, so initLanguages must have created them, and
        // loading twice adds the strings a second time.
        byte extraCount = input.readByte();
        for (int i = 0; i < extraCount; i++) {
            extraStrings.addElement(codec.readByteString(input));
        }
        // A failure in the name lists, the history or the category data is caught here and only
        // sets Category.version to 0; strings already appended stay, and reading goes on with the
        // place entries.
        try {
            byte customCount = input.readByte();
            for (int i = 0; i < customCount; i++) {
                customNames.addElement(codec.readByteString(input));
            }
            byte historyCount = input.readByte();
            for (int i = 0; i < historyCount; i++) {
                Category.history.addElement(codec.readByteString(input));
            }
            // Versions 34 to 39 always hold category data; from 40 a flag written by saveSettings
            // says whether it follows, and short-circuit evaluation keeps the flag from being read
            // for older versions.
            if (version >= 34 && (version < 40 || input.readBoolean())) {
                Category.load(input, codec);
            }
        } catch (Throwable t) {
            Category.version = 0;
        }
        try {
            // read returns 0 to 255, or -1 at the end of the stream, which skips the loop, so
            // records that end earlier leave overlays as they were.
            int placeCount = input.read();
            for (int i = 0; i < placeCount; i++) {
                int lat = input.readInt();
                int lon = input.readInt();
                GeoPoint loc = new GeoPoint(lat, lon);
                String name = codec.readByteString(input);
                Address addr = null;
                if (input.readBoolean()) {
                    addr = new Address(input, codec);
                }
                PlaceEntry2 entry = new PlaceEntry2((byte) 5, name, addr, loc);
                overlays.addElement(entry);
            }
            // Counts of 22 or more are ignored and no recent items are loaded.
            int recentCount = input.read();
            if (recentCount < 22) {
                for (int i = 0; i < recentCount; i++) {
                    recentItems.addElement(new KeyValuePair(input, codec));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The night palette applies only when darkMode is set and Lightpilot.currentType() returns 4;
     * in every other case the day palette is chosen.
     */
    public static void updateColorScheme() {
        Theme.useNightPalette = darkMode && Lightpilot.currentType() == 4;
        Theme.activePalette = Theme.useNightPalette ? Theme.nightPalette : Theme.dayPalette;
    }

    public static void setGpsEnabled(boolean enabled) {
        gpsEnabled = enabled;
    }

    public static void setTrackingActive(boolean active) {
        trackingActive = active;
    }

    /**
     * Flips darkMode and clears autoZoom, stores both through Lightpilot.saveSettings, then
     * switches the active palette to match.
     */
    public static void toggleDarkMode() {
        darkMode = !darkMode;
        autoZoom = false;
        Lightpilot.saveSettings();
        updateColorScheme();
    }

    /**
     * Creates both language string lists with an empty entry at index 0, which saveSettings skips;
     * it must run before saveSettings or loadSettings, which use the lists without a null check.
     */
    public static void initLanguages() {
        extraStrings = new Vector(11);
        extraStrings.addElement("");
        customNames = new Vector(11);
        customNames.addElement("");
    }

    /**
     * Moves the item to the front, first removing an equal entry so it appears once, then drops
     * the sixth entry. Example: [A, B, C, D, E] plus F gives [F, A, B, C, D]; adding C to that
     * gives [C, F, A, B, D].
     */
    public static void addRecent(KeyValuePair item) {
        recentItems.removeElement(item);
        recentItems.insertElementAt(item, 0);
        if (recentItems.size() > 5) {
            recentItems.removeElementAt(5);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
