package com.solvolia.utils;

import android.content.res.AssetManager;

import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {

	private static final String TAG = PLog.makeLogTag(FileUtils.class);
		
	/**
	 * Returns false and logs on any exception instead of throwing. The destination is created
	 * first if it does not exist.
	 */
	public static boolean copyFile(File src, File dst) {
		
		boolean ret = true;
		
		try {        
		    dst.createNewFile();
		    
		    // try-with-resources closes both files even when copying fails.
		    try (RandomAccessFile randomAccessSrcFile = new RandomAccessFile(src, "r");
		         RandomAccessFile randomAccessDstFile = new RandomAccessFile(dst, "rw")) {
	      
				FileChannel srcChannel = randomAccessSrcFile.getChannel();
				FileChannel dstChannel = randomAccessDstFile.getChannel();
				
				// Maps the whole source read-only and writes it from the destination channel's
				// current position, which is the start for a newly opened file. The destination is
				// cut to the source's length, so no older, longer content stays at its end.
				ByteBuffer buffer = srcChannel.map(FileChannel.MapMode.READ_ONLY, 0, src.length());
				dstChannel.write(buffer);
				dstChannel.truncate(src.length());
		    }
	      
		} catch (Exception e) {
			ret = false;			
			PLog.e(TAG,  "Error in copyFile: " + e);
		}
	  
		return ret;
	}

	/**
	 * Copies an asset of the app context to the given file. Returns that file, or null after
	 * logging when opening, reading or writing fails.
	 */
	public static File copyAssetToFile(String from, File to) {
		AssetManager assetManager = AppInfo.getAppContext().getAssets();
		// try-with-resources closes both streams even when copying fails.
		try (InputStream in = assetManager.open(from)) {
			try (FileOutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			}
			return to;
		} catch (IOException e) {
			PLog.e(TAG, String.format("Can't open '%s' - %s", from, e.getMessage()));
			return null;
		}
	}
}
