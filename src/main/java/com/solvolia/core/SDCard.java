package com.solvolia.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.solvolia.database.DAL;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * Storage roots live in one static list shared by all instances. Index 0 is internal storage and
 * later indexes are cards. Methods prefixed "locked" expect LOCK to be held by the caller.
 */
public class SDCard implements FileFilter {

	private static final String TAG = "SDCard";
	private static final long ALWAYS_LEAVE_BYTES = 100000000L; // 100 million is the base "always-free"
	public static final String SELECTED_SD_CARD_PREFERENCE = "sd_card_preference";
	public static final String KITKAT_PATH = String.format("/Android/data/%s/files/Movies/%s", 
			Utilities.getPackageName(), Utilities.getAppName());
	public static final String KITKAT_SUBPATH = "/files/Movies/" + Utilities.getAppName();
	/**
	 * An empty list means not loaded yet, and the next count query reloads it.
	 */
	private static ArrayList<File> mAllSDFiles = new ArrayList<File>();
	private static final Object LOCK = new Object();

	// Call this after preferences change, so that changes in values are taken effect.
	public void AfterPreferenceChange()	{
		synchronized (LOCK) {
			lockedLoadAllSDPaths(Utilities.GetStringPreference("custom_sd_path_preference", null));
		}
	}

	public void LoadAllSDPathsForCustomPath(String customSdPath) {
		synchronized (LOCK) {
			lockedLoadAllSDPaths(customSdPath);
		}
	}

	public String DirectoryPath(int sdCardIndex) {
		synchronized (LOCK) {
			// Reload the paths if the index is not known yet
			if (sdCardIndex >= mAllSDFiles.size())
			{
				lockedLoadAllSDPaths(Utilities.GetStringPreference("custom_sd_path_preference", null));
				if (sdCardIndex >= mAllSDFiles.size())
					return null;
			}

			return mAllSDFiles.get(sdCardIndex).getAbsolutePath();
		}
	}

	public int GetSDCardCount() {
		synchronized (LOCK) {
			return lockedGetSDCardCount();
		}
	}

	// true indicates there is room on the SD card specified in media.SDCardIndex
  public boolean SDCardHasRoom(long fileSize, MediaFile media) {
		boolean hasRoom = false;
		// "mindisk" is in GiB: "2" << 30 gives 2,147,483,648 bytes. A value that is not a number
		// throws NumberFormatException.
		long minFree = Long.parseLong(Utilities.GetStringPreference("mindisk", "0")) << 30;

		if (0 == minFree) {
			minFree = ALWAYS_LEAVE_BYTES;
		}

		boolean canFit = false;

		synchronized (LOCK) {
			// An index past the known cards reports no room.
			if (media.SDCardIndex < lockedGetSDCardCount()) {
				// Check whether the SD card is writable
				boolean canWrite = mAllSDFiles.get(media.SDCardIndex).canWrite();
				long bytesFree = GetUsableSpace(mAllSDFiles.get(media.SDCardIndex).getAbsolutePath());
				// With 5,000,000,000 bytes free, a 1,000,000,000-byte file and the 100,000,000
				// default, 4,000,000,000 remain, so the file fits.
				canFit = canWrite && (bytesFree - fileSize >= minFree);

				if (!(hasRoom = canFit)) {
					PLog.d(TAG, String.format("SDCardHasRoom is false: canWrite=%b, usableSpace=%d, minBytesFree=%d", 
							canWrite, bytesFree, minFree));
				}
			}
		}

		return hasRoom;
	}

	public int SDCardIndex(MediaFile media) {
		String filename = media.Filename();

		synchronized (LOCK) {
			// A card already holding this file wins, so a repeat download goes back to the
			// existing copy.
			for (int test = 0; test < lockedGetSDCardCount(); ++test) {
				File probe = new File(String.format("%s/%s", mAllSDFiles.get(test).getAbsolutePath(), filename));
				if (probe.exists())
					return test;
			}

			int sdCardIndex = 0;

			if (!media.IsVideo) {
				// When downloading a non-video file, look for space only
				for (int test = 0; test < lockedGetSDCardCount(); ++test) {
					// The first location with at least 16,384 bytes free is used, internal storage
					// first. If none qualifies, the result stays 0.
					if (GetUsableSpace(mAllSDFiles.get(test).getAbsolutePath()) >= 16 * 1024) {
						sdCardIndex = test;
						break;
					}
				}
			} else {
				// When downloading a normal video file, use the preferred SD card if one is set (falling back to the last one),
				// otherwise pick the SD card with the most space available and remember it as the preference.

				String previouslyPreferredSdCardPath = Utilities.GetStringPreference(SELECTED_SD_CARD_PREFERENCE, null);
				String newPreferredSdCardPath = null;

				if (! TextUtils.isEmpty(previouslyPreferredSdCardPath)) {
					// A saved path that is no longer mounted falls back to the last index. The
					// loop starts at 1, so internal storage is never matched.
					sdCardIndex = lockedGetSDCardCount() - 1;

					for (int i = 1; i < lockedGetSDCardCount(); ++i) {
						if (mAllSDFiles.get(i).getAbsolutePath().equals(previouslyPreferredSdCardPath)) {
							sdCardIndex = i;
							break;
						}
					}
				} else {
					// Find the largest card
					long maxSpaceFound = -1; // -1 means unassigned

					// Index 0 is skipped. With no cards, the index stays 0 and a null preference
					// is saved.
					for (int testCard = 1; testCard < lockedGetSDCardCount(); ++testCard) {
						long spaceFound = GetUsableSpace(mAllSDFiles.get(testCard).getAbsolutePath());

						if (spaceFound > maxSpaceFound) {
							maxSpaceFound = spaceFound;
							sdCardIndex = testCard;

							// Update the preference
							newPreferredSdCardPath = mAllSDFiles.get(sdCardIndex).getAbsolutePath();
						}
					}

					saveSdCardPreference(newPreferredSdCardPath);
				}
			}

			return sdCardIndex;
		}
	}

	public boolean SDCardIsWritable(String sdcardPath) {
		boolean isWritable = false;

		if (sdcardPath != null && ! sdcardPath.equals(""))
		{
			File extSDDir = new File(sdcardPath);

			// Any exception here, including list() returning null, leaves the result false.
			if (extSDDir.isDirectory() || extSDDir.mkdirs()) {
				File probeFile = new File(sdcardPath, ".probe");

				try {
					if (probeFile.exists())
						probeFile.delete();

					if (probeFile.createNewFile()) {
						probeFile.delete();

						// Remove the directory again if it is empty
						if (extSDDir.list().length == 0)
							extSDDir.delete();

						isWritable = true;
					}
				} catch (Exception e) {
				}
			}
		}

		return isWritable;
	}

	// This may be called when the SD card is removed or added back
	public void MediaChangeHandler(Intent intent) {
		PLog.i(TAG, "Media mounted changed " + intent.toString());
		AfterPreferenceChange();
	}

	/**
	 * The path is returned whether or not creation succeeded.
	 */
	public static String EnsureDirectoryExists(String path) {
		try {
			File testDirectory = new File(path);
			if (!testDirectory.exists()) {
				testDirectory.mkdirs();
			}
		} catch (Exception e) {
			PLog.e(TAG, e.toString());
		}

		return path;
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	// Private Methods

	private int lockedGetSDCardCount() {
		if (mAllSDFiles.size() == 0)
			lockedLoadAllSDPaths(Utilities.GetStringPreference("custom_sd_path_preference", null));

		return mAllSDFiles.size();
	}

	@SuppressLint("DefaultLocale")
	private void lockedLoadAllSDPaths(String customSdPath) {
		try {
			PLog.d(TAG, "Starting lockedLoadAllSDPaths");

			// IMPORTANT: SD memories have indexes: 0=Internal Storage, 1=SD card 1, 2=SD Card 2, etc...
			mAllSDFiles.clear();
			Context context = AppInfo.getAppContext();

			// First, add internal storage which is *always* index 0
			addNewMountPathIfUnique(context.getFilesDir(), mAllSDFiles, true);

			// Add the app's directory in the public Movies directory
			File testFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "/" + Utilities.getAppName());
			if (null != testFile) {
				addNewMountPathIfUnique(testFile, mAllSDFiles, true);
			}

			// Look in the directories under the root of the last path found
			searchForAllSdPaths();

			// This is the API for getting SD card directories for KitKat and later
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
				if (null != externalFilesDirs) {
					// Note third parameter is false, indicating an extra check for uniqueness is to be done.
					for (File currentTestFile : externalFilesDirs) {
						if (currentTestFile != null) {
							addNewMountPathIfUnique(new File(currentTestFile, "/" + Utilities.getAppName()), mAllSDFiles, false);
						}
					}
				}
			}

			// These paths are handled by the old way of getting SD card directories
			testFile = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
			if (null != testFile) {
				addNewMountPathIfUnique(new File(testFile, "/" + Utilities.getAppName()), mAllSDFiles, false);
			}

			testFile = new File(Environment.getExternalStorageDirectory(), KITKAT_PATH);
			if (null != testFile) {
				addNewMountPathIfUnique(testFile, mAllSDFiles, false);
			}

			// Add the custom SD path if one is specified
			if (!Utilities.StringIsEmpty(customSdPath)) {
				File extDeviceDir = new File(customSdPath);
				addNewMountPathIfUnique(extDeviceDir, mAllSDFiles, true);
			}

			// Add any other alternate paths specified by the User (in case the smart SD detection code doesn't find the device)
			Cursor cur = DAL.instance().rawQuery(
					"SELECT SDCardList FROM User", null);

			if (cur.moveToFirst() && cur.getString(0) != null) {
				// SDCardList is ';'-separated, and entries without a leading '/' get one added.
				String[] possiblePaths = cur.getString(0).split(";");

				for (String path : possiblePaths) {
					File dir = new File(path.startsWith("/") ? path : "/" + path);

					if (dir != null && dir.exists()) {
						// Do this check to avoid duplicating any of the existing ones
						addNewMountPathIfUnique(new File(dir, KITKAT_PATH), mAllSDFiles, false);
					}
				}
			}

			cur.close();

			for (File sdFile : mAllSDFiles) {
				EnsureDirectoryExists(sdFile.getAbsolutePath());
			}

			if (Utilities.GetBooleanPreference("show_debugging", false)) {
				try {
					// Excludes index 0, which is internal storage.
					int sdCardCount = mAllSDFiles.size() - 1;
					String message = String.format("%d SD memor%s found:\n", sdCardCount, sdCardCount==1 ? "y" : "ies");

					for (int test = 1; test < mAllSDFiles.size(); ++test) {
						File folder = mAllSDFiles.get(test);
						// Decimal GB with truncation: 31,500,000,000 bytes shows as 31GB.
						message = message + String.format("%s: %dGB\n", folder.getAbsolutePath(),
								GetUsableSpace(folder.getAbsolutePath()) / 1000000000L);
					}

					PLog.d(TAG, message);
					Utilities.ShowToast(message);
				}
				catch (Exception e)
				{
					PLog.e(TAG, "lockedLoadAllSDPaths: Debugging: " + e.getMessage());
				}
			}
		}
		catch (Exception e)
		{
			PLog.e(TAG, "lockedLoadAllSDPaths: " + e);
		}
	}

	private void deleteEmptyDirectory(String alternatePath) {
		try {
			File dupeFile = new File(alternatePath);

			if (dupeFile.exists()) {
				File[] directoryContents = dupeFile.listFiles();
				if (directoryContents == null || directoryContents.length == 0) {
					dupeFile.delete();
				}
			}
		}
		catch (Exception e) {
			PLog.e(TAG, "deleteEmptyDirectory error: " + e.toString());
		}
	}

	private void saveSdCardPreference(String newPreferredSdCardPath) {
		Utilities.setStringPreference(SELECTED_SD_CARD_PREFERENCE, newPreferredSdCardPath);
	}

	private boolean addNewMountPathIfUnique(File alternatePathFile, ArrayList<File> allSDFiles, boolean checkIsWritable) {
		if (alternatePathFile == null) {
			return false;
		}

		String alternatePath = alternatePathFile.getAbsolutePath();

		// Passing true skips the duplicate check; the writable probe below runs either way.
		if (!checkIsWritable) {
			EnsureDirectoryExists(alternatePath);

			long alternateDeviceSize = GetTotalSpace(alternatePath);
			if (alternateDeviceSize <= 0) {
				// The disk does not exist
				return false;
			}

			// Two paths on one volume report nearly equal sizes. With a total of 32,000,000,000, a
			// match lies strictly between 31,988,951,424 and 32,011,048,576. Free space must also
			// fall within the same band. Two separate cards that agree within this band count as
			// one.
			long alternateDeviceSizeLow = alternateDeviceSize - 11048576L;
			long alternateDeviceSizeHigh = alternateDeviceSize + 11048576L;
			long alternateFreeSpace = GetUsableSpace(alternatePath);
			long alternateFreeSpaceLow = alternateFreeSpace - 11048576L;
			long alternateFreeSpaceHigh = alternateFreeSpace + 11048576L;

			for (File existingFile : allSDFiles) {
				String existingPath = existingFile.getAbsolutePath();

				long existingSize = GetTotalSpace(existingPath);
				long existingFreeSpace = GetUsableSpace(existingPath);

				if (existingPath.equals(alternatePath) // Handle case when alternatePath is same and does not need to be rechecked
						|| (existingSize > alternateDeviceSizeLow && existingSize < alternateDeviceSizeHigh &&
						existingFreeSpace > alternateFreeSpaceLow && existingFreeSpace < alternateFreeSpaceHigh)) {
					// The drive is the same as an existing drive
					deleteEmptyDirectory(alternatePath);
					return false;
				}
			}
		}

		// With debugging off, the canRead/canWrite checks are skipped and only the probe file
		// decides.
		if (alternatePathFile.canRead() && alternatePathFile.canWrite()
				|| !Utilities.GetBooleanPreference("show_debugging", false)) {
			if (SDCardIsWritable(alternatePath)) {
				allSDFiles.add(alternatePathFile);
				return true;
			}

			return false;
		}

		// Debugging
		if (!alternatePathFile.canRead())
			Utilities.ShowToast(String.format("Warning: %s is not readable", alternatePath));

		if (!alternatePathFile.canWrite())
			Utilities.ShowToast(String.format("Warning: %s is not writable", alternatePath));

		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private long GetTotalSpace(String path) {
		// -1 means unknown; callers treat a value <= 0 as no disk.
		long bytesTotal = -1;

		// "Hybrid" method. Reference methods that end in "Long" only for Android API level 18 and later
		try {
			File probe = new File(path);

			if (probe.mkdirs() || probe.isDirectory()) {
				StatFs statfs = new StatFs(path);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
					long count = statfs.getBlockCountLong();
					bytesTotal = count * statfs.getBlockSizeLong();
				} else {
					long count = statfs.getBlockCount();
					// count is a long, so the product is not computed in int.
					bytesTotal = count * statfs.getBlockSize();
				}
			}

		} catch (Exception e) {
		}

		return bytesTotal;
	}

	/**
	 * Get free space for write
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private long GetUsableSpace(String path)
	{
		// mkdir creates only the last level. Errors from StatFs are not caught here.
		File probe = new File(path);

		// Create the directory if it is missing
		if (!probe.exists())
			probe.mkdir();

		StatFs statfs = new StatFs(path);
		// Calculate UsableSpace available in the Path, in Bytes.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
				? statfs.getAvailableBlocksLong() * statfs.getBlockSizeLong() :
					(long)statfs.getAvailableBlocks() * (long)statfs.getBlockSize();
	}

	/**
	 * Search the top-level directory of the last path found for other writable storage locations
	 */
	private void searchForAllSdPaths() {
		// Uses the last entry added so far. "/storage/emulated/0/Movies/App" gives a base of
		// "/storage". A path without a second '/' makes substring throw.
		String anySDNameFound = mAllSDFiles.get(mAllSDFiles.size() - 1).getAbsolutePath();
		int firstAfterServerIdentifier = anySDNameFound.indexOf("/", 1); // The slash after the first path component

		String basePath = anySDNameFound.substring(0, firstAfterServerIdentifier); // This leaves the first path component only
		searchSubdirectories(basePath, 4); // Search up to this number of deep levels
	}

	/**
	 * Search for subfolders inside a directory up to a certain number of deep levels, looking for a writable location
	 * @param parentPath - The parent path to search for subfolders of
	 * @param maxDepth - The number of deep levels allowed
	 */
	private void searchSubdirectories(String parentPath, int maxDepth) {
		if (maxDepth > 0) {
			File parentFile = new File(parentPath);
			File[] subdirectories = parentFile.listFiles(this);

			if (subdirectories != null) {
				for (File childFile : subdirectories) {
					String subPath = childFile.getAbsolutePath();

					// The return below ends only this level's loop; parent levels go on with their
					// remaining children.
					if (SDCardIsWritable(subPath)) {
						// Stop searching once a writable location is found
						String appDirectoryPath = subPath.endsWith("/Android/data/com.solvolia.droidtv2") ?
								subPath + "/" + KITKAT_SUBPATH : subPath + "/" + KITKAT_PATH;

						addNewMountPathIfUnique(new File(appDirectoryPath), mAllSDFiles, false);
						return;
					} else {
						// Not writable, so search its subfolders
						searchSubdirectories(subPath, maxDepth - 1);
					}
				}
			}
		}
	}

	@Override
  public boolean accept(File pathname) {
	  return pathname.isDirectory();
  }
}
