package com.solvolia.core;

import com.solvolia.database.DAL;
import com.solvolia.utils.FileUtils;
import com.solvolia.utils.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

/**
 * mediaNeedsToMigrate must run before migrateOldMediaFiles because it fills _migrationPaths. The
 * list is never cleared, so a second search adds the same directories again.
 */
public class MigrateOldPvrFiles {

    private static final String TAG = "MigrateOldPvrFiles";

    public static final String MIGRATION_REQUIRED = "migrationRequired2";  // version 2

    // PVR directories found while searching the file system
    private final ArrayList<File> _migrationPaths = new ArrayList<File>();

    private FileFilter subdirectoryFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /*
        Move all the media from the DroidTV3 directory into the DroidTV2 directory
     */
    public void migrateDroid3ToDroid2() {
        SDCard sdcard = new SDCard();
        final String directoryNameToDelete = "com.solvolia.droidtv2";  // content is moved into this directory
        final String directoryNameToCopyFrom = "com.solvolia.droidtv3";  // content is moved out of this directory

        // Only card paths containing the droidtv2 name are handled. The droidtv3 source path is
        // derived by replacing that name in the text.
        for (int i = 0; i < sdcard.GetSDCardCount(); i++) {
            String directoryPath = sdcard.DirectoryPath(i);

            if (directoryPath.contains(directoryNameToDelete)) {
                File copyDirectoryFrom = new File(directoryPath.replace(directoryNameToDelete, directoryNameToCopyFrom));

                if (copyDirectoryFrom.exists())
                    moveFilesFromDroidtv3(copyDirectoryFrom);
            }
        }
    }

    public boolean mediaNeedsToMigrate() {
        PLog.d(TAG, "Starting LoadAllPvrPaths");
        File[] rootDirectories = File.listRoots(); // starting at root, search five levels down

        // The roots count as the first level, so the roots and four levels beneath them are
        // inspected.
        processDirectoryLevel(rootDirectories, 5);

        // The droidtv3 move runs here but does not affect the result, which reflects only PVR
        // directories found.
        migrateDroid3ToDroid2();  // migrate as part of this phase

        return _migrationPaths.size() > 0;
    }

    /*
        Process any old media files we find in a PVR folder (the old .VID files)
     */
    public void migrateOldMediaFiles() {
        for (File dir : _migrationPaths)
            if (dir.exists()) {
                File[] files = dir.listFiles();

                // Check each file inside media directory
                if (files != null)
                    for (File nextFile : files)
                        if (nextFile.isFile()) {
                            final String filename = nextFile.getName();
                            try {
                                // Files other than .thm and .vid are left in place, and the
                                // directory is then kept.
                                if (filename.endsWith(".thm"))
                                    nextFile.delete();  // old thumbnail images are discarded
                                else if (filename.endsWith(".vid")) {
                                    moveMediaFile(nextFile);
                                    PLog.i(TAG, "Migrated " + filename);
                                }
                            } catch (Exception ex) {
                                PLog.e(TAG, "migrateOldMediaFiles Error: " + ex);
                            }
                        }

                // Delete the old (now presumably empty) PVR directory
                files = dir.listFiles();
                // A directory that cannot be listed (null) or still has entries is kept.
                if (files != null && files.length == 0)
                    try {
                        dir.delete();
                    } catch (Exception ex) {
                        PLog.e(TAG, String.format("Error deleting orphaned file '%s'. Error: %s", dir.getAbsolutePath(), ex));
                    }
            }
    }

    // Find any PVR directories. Recursive method, hence level checks
    private void processDirectoryLevel(File[] directories,  int recursionLevelsRemaining) {
        for (File nextDirectory : directories)
        {
            try
            {
                // A PVR directory, in any letter case, is recorded and not searched further.
                // Hidden directories are not descended into.
                if (nextDirectory.getName().equalsIgnoreCase("PVR"))
                    _migrationPaths.add(nextDirectory);
                else if (recursionLevelsRemaining > 1 && !nextDirectory.isHidden()) {
                    File[] subdirectories = subdirectoryPaths(nextDirectory);
                    if (subdirectories != null)
                        processDirectoryLevel(subdirectories, recursionLevelsRemaining - 1);
                }
            }
            catch (Exception ex) {
                PLog.e(TAG, "processDirectoryLevel error: " + ex);
            }
        }
    }

    private File[] subdirectoryPaths(File directoryLevel) {
        return directoryLevel.listFiles(subdirectoryFilter);
    }

    /*
        Move the files of a directory and then delete the emptied directory and its parents
     */
    private void moveFilesFromDroidtv3(File fromDirectory) {
        File[] files = fromDirectory.listFiles();

        // Check each file inside media directory
        if (files != null) {
            for (File nextFile : files)
                if (nextFile.isFile()) {
                    try {
                        // Move this file to the matching path under com.solvolia.droidtv2
                        File copyToFile = new File(nextFile.getAbsolutePath().replace("com.solvolia.droidtv3", "com.solvolia.droidtv2"));

                        // Delete any existing file in the "to" directory
                        if  (copyToFile.exists())
                            copyToFile.delete();

                        File parentDirectory = copyToFile.getParentFile();
                        if (!parentDirectory.exists())
                            parentDirectory.mkdirs();

                        // If the copy also fails, the source file stays where it is.
                        if (!nextFile.renameTo(copyToFile))  // move failed, copy in another method & delete original
                            if (FileUtils.copyFile(nextFile, copyToFile))
                                if (!nextFile.delete()) 
                                	PLog.w(TAG, "Source file not deleted after copying to DroidTV2: " + nextFile.getName());

                        PLog.i(TAG, "Migrated DroidTV3: " + nextFile.getName());
                    } catch (Exception ex) {
                        PLog.e(TAG, "moveFilesFromDroidtv3 Error: " + ex);
                    }
                }

            // Delete the old (now presumably empty) directory
            files = fromDirectory.listFiles();
            if (files != null && files.length == 0)
            {
                File deleteAtLevel = fromDirectory;
                try {
                    // File.delete removes only empty directories, so any parent that still holds
                    // other entries survives this loop.
                    for (int ndx = 0; ndx < 4; ndx++) {  // delete current level and the 3 parent levels
                        File parentDirectory = deleteAtLevel.getParentFile();
                        deleteAtLevel.delete();
                        deleteAtLevel = parentDirectory;
                    }
                } catch (Exception ex) {
                    PLog.e(TAG, String.format("Error deleting orphaned directory '%s'. Error: %s", fromDirectory.getAbsolutePath(), ex));
                }
            }
        }
    }

    /*
        Move a single old-style numeric video file to the newer title-based filename (in the media directory chosen for it)
     */
    private void moveMediaFile(File migrateFromFile) {
        // Old file format: {mediaid}.vid
        int mediaID =  Utilities.parseInt(migrateFromFile.getName().replace(".vid", ""), 0);
        MediaFile migrateToMedia = new MediaFile(mediaID, MediaFile.MEDIA_TYPE_VIDEO);

        // Make sure we have a file entry corresponding to this media *AND* match it to an episode id
        if (migrateToMedia.Exists) {
            Episode episode = new Episode(migrateToMedia.EpisodeID);

            if (episode.getStatus() >= Episode.EpisodeStatus.RecordingInProgress) {
                if (moveFile(migrateFromFile, migrateToMedia)) {
                    ArrayList<String> sqls = new ArrayList<String>();
                    sqls.add("UPDATE Media SET IsOnPhone=1 WHERE MediaID=" + migrateToMedia.MediaID);
                    sqls.add("UPDATE Episode SET Status=6,SyncWithServerFlag=1 WHERE EpisodeID=" + episode.getEpisodeID());
                    DAL.instance().ExecSql(sqls, true);
                }
                else
                    migrateFromFile.delete();  // move failed
            }
            else
                migrateFromFile.delete();  // not a match to what is currently in the database
        }
        else
            migrateFromFile.delete();  // no media entry for this file
    }

    private boolean moveFile(File migrateFromFile, MediaFile migrateToMedia) {
        boolean success = false;
        // If the .vid file is gone, an .mp4 name at the same path is tried. replace changes every
        // ".vid" in the path.
        File file = migrateFromFile.exists() ? migrateFromFile : new File(migrateFromFile.getAbsolutePath().replace(".vid", ".mp4"));

        if (file.exists()) {
            // Destination file for this media
            File migrateToFile = new File(migrateToMedia.FilePath());

            try {
                if (migrateToFile.exists())
                    migrateToFile.delete();

                // Make sure path exists (for SD cards)
                SDCard.EnsureDirectoryExists(migrateToFile.getParent());

                // Rename is tried first, then copy. The library scan is queued before the source
                // is deleted, and the source is deleted only if it still exists, which happens
                // after a copy.
                if (file.renameTo(migrateToFile) || FileUtils.copyFile(file, migrateToFile)) {
                	migrateToMedia.addVideoToAndroidMediaLibrary();
                	
                    if (file.exists())
                        file.delete();

                    success = true;
                }
            }
            catch (Exception ex) {
                PLog.e(TAG, "Error in moveFile: " + ex);
            }
        }
        return success;
    }

}
