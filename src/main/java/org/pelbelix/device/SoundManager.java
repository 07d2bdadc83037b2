package org.pelbelix.device;

import java.io.IOException;

import javax.microedition.media.Player;

/**
 * Supplies audio players and volume control.
 */
public interface SoundManager
{
    /**
     * Open a Player from a J2ME locator string.
     * @throws IOException if loading or creating the player fails
     */
    public Player getLocatorPlayer( String locator ) throws IOException;
    
    /**
     * Adjust the playback volume.
     */
    public void adjustVolume(int level, int max, int min);
}
