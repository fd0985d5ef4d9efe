/*
 * Streams entries out of a zip stored in the app's assets, one at a time. Call openZipFile first.
 * Then each call to moveToNext advances to an entry and returns its name, and extractNextFile
 * writes that entry's bytes to a path. The shared streams keep the position between calls.
 */
package com.solvolia.utils;

import android.content.Context;

import com.solvolia.core.PLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {

	private static final String TAG = "Unzip";

	private InputStream _inStream;
	private ZipInputStream _zipStream;
	private ZipEntry _nextZipEntry;

	public void openZipFile(Context context, String zipFileAssetName) {

		try  {
			_inStream = new BufferedInputStream(context.getAssets().open(zipFileAssetName));
			_zipStream = new ZipInputStream(new BufferedInputStream(_inStream));
		} catch (IOException e) {
			PLog.e(TAG, "openZipFile error: " + e);
			// With the stream null, later moveToNext calls just return null.
			_zipStream = null;
		}
	}

	public String moveToNext() {

		if (_zipStream != null) {
			try  {
				_nextZipEntry = _zipStream.getNextEntry();
			} catch (IOException e) {
				PLog.e(TAG, "moveToNext error: " + e);
				_nextZipEntry = null;
			}
			// At the end of the archive, or after a read error, both streams are closed and null
			// is returned.
			if (_nextZipEntry == null) {
				try  {
					_inStream.close();
					_zipStream.close();				
				} catch (Exception e) {
					PLog.e(TAG, "moveToNext inner error: " + e);
				}
			} 
			return _nextZipEntry != null ? _nextZipEntry.getName() : null;

		} else {
			return null;
		}
	}


	public boolean extractNextFile(String fileName) {

		FileOutputStream out = null;

		try {
			out = new FileOutputStream(new File(fileName));
			byte[] buffer = new byte[1024];
			int count;
			// Here read returns -1 at the end of the current entry, not of the whole archive.
			while ((count = _zipStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}            
			out.close();  
			return true;
		} catch (Exception e) {
			PLog.e(TAG, "extractNextFile error: " + e);
			try  {
				if (out != null)
					out.close();				
			} catch (Exception ex) {
				PLog.e(TAG, "extractNextFile inner error: " + e);
			}
		} 

		return false;
	}

	/**
	 * Use close when stopping before moveToNext has reached the end.
	 */
	public void close(){

		try {
			if (_inStream != null)
				_inStream.close();
			if (_zipStream != null)
				_zipStream.close();				
		} catch (Exception e) {
			PLog.e(TAG, "close error: " + e);
		}
	}
}
