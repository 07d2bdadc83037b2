package se.pridatra.lightpilot;

public abstract class StringTable {
    
    /**
     * Array of strings to use in user interface.
     */
    public static String[] strings;
}
