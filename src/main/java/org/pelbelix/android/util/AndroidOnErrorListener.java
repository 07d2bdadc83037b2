package org.pelbelix.android.util;

import android.media.MediaPlayer;
import android.util.Log;

public class AndroidOnErrorListener implements MediaPlayer.OnErrorListener {

	/**
	 * Returning false reports the error as unhandled, so MediaPlayer then calls its
	 * OnCompletionListener.
	 */
	public boolean onError(MediaPlayer mp, int arg1, int arg2) {
		Log.d("AndroidOnErrorListener.onError", "");
		Log.d("AndroidOnErrorListener.onError", "Mediaplayer error, arg1: " + arg1 + " arg2: " + arg2);
		Log.d("AndroidOnErrorListener.onError", "");
		return false;
	}

}
