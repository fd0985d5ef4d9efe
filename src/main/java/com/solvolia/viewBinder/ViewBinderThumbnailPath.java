/*
 * Binds a column holding a media id to an ImageView. It shows the thumbnail bitmap when that media
 * file exists and is on the phone, and a placeholder image otherwise.
 */
package com.solvolia.viewBinder;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;

import com.solvolia.core.MediaFile;
import com.solvolia.core.PLog;
import com.solvolia.droidtv2.R;

public class ViewBinderThumbnailPath extends ViewBinderHandler {

	private final static String TAG = PLog.makeLogTag(ViewBinderThumbnailPath.class); 

	public ViewBinderThumbnailPath(String matchColumnName, int matchViewID) {
		super(matchColumnName, matchViewID);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		int mediaID = cursor.getInt(columnIndex);
		MediaFile mediaFile = new MediaFile(mediaID, MediaFile.MEDIA_TYPE_THUMBNAIL); 
		// An existing file that is not on the phone also gets the placeholder, which replaces any
		// bitmap left on a recycled view.
		if (mediaFile.Exists && mediaFile.IsOnPhone)
			((ImageView)view).setImageBitmap(mediaFile.getBitmap());
		else {
			((ImageView)view).setImageResource(R.drawable.empty_thumb);
		}
		
		return true;
	}
}
