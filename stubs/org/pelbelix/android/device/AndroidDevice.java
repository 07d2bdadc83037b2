// Stand-in for the Android fork's org.pelbelix.android.device.AndroidDevice (the emulator Device of
// the Android port, not in MicroEmulator 2.0.4): a Device over an Android Context whose
// doManagedQuery hands the query on to the Context's ContentResolver.
package org.pelbelix.android.device;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.brirarix.emulator.device.Device;

public class AndroidDevice extends Device {

	private final Context context;

	public AndroidDevice(Context context) {
		this.context = context;
	}

	public Cursor doManagedQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
	}
}
