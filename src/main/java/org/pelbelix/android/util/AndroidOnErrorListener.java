/*
 * Logs MediaPlayer errors with their what and extra codes at debug level.
 */
package org.pelbelix.android.util;

import android.media.MediaPlayer;
import android.util.Log;

public class AndroidOnErrorListener implements MediaPlayer.OnErrorListener {

	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("AndroidOnErrorListener.onError", "");
		Log.d("AndroidOnErrorListener.onError", "Mediaplayer error, what: " + what + " extra: " + extra);
		Log.d("AndroidOnErrorListener.onError", "");
		// Returning false reports the error as unhandled, so MediaPlayer then calls any completion
		// listener.
		return false;
	}

}
