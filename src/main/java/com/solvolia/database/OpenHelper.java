/*
 * Opens the app's SQLite database at version 2. When no database file exists yet, it first
 * extracts a prebuilt copy from a zipped asset, so a first launch starts from that copy. Creation
 * only logs, and upgrades go to InitDatabase, which runs one step per version.
 */
package com.solvolia.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solvolia.core.AppInfo;
import com.solvolia.droidtv2.R;
import com.solvolia.utils.Unzip;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OpenHelper extends SQLiteOpenHelper {

	private static final boolean USE_PREBUILT_DATABASE = true;
	/**
	 * This must match the highest case in InitDatabase.onUpgrade; a higher value makes the upgrade
	 * throw and roll back.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "OpenHelper";

	private static final String DATABASE_NAME = Utilities.getStringResource(R.string.database_name);
	private static final String DATABASE_ZIP_NAME = Utilities.getStringResource(R.string.database_zip_name);

	public OpenHelper() {
		super(AppInfo.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
		if (USE_PREBUILT_DATABASE) {
			preloadDbFromAsset();
		}
	}

	/**
	 * Copy from the input stream to the output stream. Neither stream is closed.
	 */
	private void copyFile( InputStream inputStream, OutputStream outputStream) throws IOException {
	    byte[] buffer = new byte[1024];
	    int length;

	    // read returns -1 at end of stream, and writing only length bytes handles a short last
	    // read; for example, 2500 bytes copy as 1024, 1024 and 452.
	    while ((length = inputStream.read(buffer)) != -1) {
	        outputStream.write(buffer, 0, length);
	    }
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		new InitDatabase().onCreate(db);
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
		new InitDatabase().onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Loads the prebuilt SQLite database from the zipped asset.
	 *
	 * If database file already exists, then this is a NOP.
	 * Returns true if the database was extracted.
	 */
	private boolean preloadDbFromAsset() {
		Context context = AppInfo.getAppContext();
		// dataDir/databases is where SQLiteOpenHelper looks for a database by name.
		File outFile = new File(context.getApplicationInfo().dataDir + "/databases/", DATABASE_NAME);
		boolean result = false;

		if(!outFile.exists()) {
			Log.d(TAG, "Preloading database from asset");
			File outDirectory = new File(context.getApplicationInfo().dataDir + "/databases");
			// This is needed on first launch, when the directory may not exist yet.
			outDirectory.mkdirs();

			Unzip unzipper = new Unzip();
			unzipper.openZipFile(AppInfo.getAppContext(), DATABASE_ZIP_NAME);
			// Only the first zip entry is extracted, whatever its name, and it is saved as
			// DATABASE_NAME.
			unzipper.moveToNext();

			unzipper.extractNextFile(outDirectory.getAbsolutePath() + "/" + DATABASE_NAME);
			unzipper.close();
			result = true;

		} else {
			Log.v(TAG, "Database already exists");
		}

		return result;
	}
}
