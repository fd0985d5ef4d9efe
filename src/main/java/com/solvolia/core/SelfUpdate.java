/*
 * Reports whether a newer released version exists, at most once per day and only on builds where
 * isDroidTV() is true. A stored time gates each check; when it has passed, the released version
 * from MiscDAL is split on dots and compared part by part with the running version.
 */
package com.solvolia.core;

import com.solvolia.database.MiscDAL;
import com.solvolia.utils.Utilities;

import java.util.Date;

/**
 * Code to support "self update", i.e. checking whether a newer version of the app has been released
 */
public class SelfUpdate {

	private static final String UPDATE_DOWNLOAD_URL = "http://updates.example/App.apk";
	private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	private static final int MINUTES_UNTIL_NEXT_CHECK = 24 * 60;
	private static final String LAST_CHECK_FOR_UPDATE_DTM = "lastCheckForUpdateDtm";

	public static boolean updateIsAvailable() {
		boolean updateIsAvailable = false;

		if (com.solvolia.utils.Package.isDroidTV()) {
			Date nextCheck = Utilities.ParseDate(Utilities.GetStringPreference(LAST_CHECK_FOR_UPDATE_DTM, null));
			if (! nextCheck.after(Utilities.Now())) {
				// The next-check time is set a day ahead before the query, so calls within that
				// day return false without querying again.
				Utilities.setStringPreference(LAST_CHECK_FOR_UPDATE_DTM, Utilities.dateToUtcString(Utilities.FutureDate(MINUTES_UNTIL_NEXT_CHECK)));
				MiscDAL misc = new MiscDAL();
				String latestVersion = misc.GetReleasedVersion();
				String[] releasedVersion = Utilities.SplitOnRegularExpression("\\.", latestVersion);
				String[] currentVersion = Utilities.SplitOnRegularExpression("\\.", Utilities.VersionMajorMinorEdit());

				// Both versions need at least three dot-separated parts, which compare as numbers.
				int major = Utilities.parseInt(releasedVersion[0], 0) - Utilities.parseInt(currentVersion[0], 0);
				// Parts that are not numbers count as 0 through parseInt's default.
				int minor = Utilities.parseInt(releasedVersion[1], 0) - Utilities.parseInt(currentVersion[1], 0);
				int edit = Utilities.parseInt(releasedVersion[2], 0) - Utilities.parseInt(currentVersion[2], 0);
				// For example, released 2.1.0 against current 2.0.9 gives major 0 and minor 1, so
				// an update is reported and the edit difference of -9 is ignored.
				if (major > 0
						||
						major == 0 && minor > 0
						||
						major == 0 && minor == 0
												&& edit > 0)
				{
					updateIsAvailable = true;
				}
			}
		}
		
		return updateIsAvailable;
	}
}
