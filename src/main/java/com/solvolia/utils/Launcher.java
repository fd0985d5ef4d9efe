/*
 * Opens a local file in one chosen app. It asks the package manager which activities handle the
 * action for the file's URI, using a fixed video/mp4 type, and starts the first one from
 * packageName.
 */
package com.solvolia.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class Launcher {

	public static boolean launchViewerByPackageName(Context context, String packageName, String action, String fileName) {
		
		boolean result = false;
		
       
		try {  

			String type = "video/mp4";
			
			PackageManager packageManager = context.getPackageManager();
	
			Uri videoFileUri = Uri.fromFile(new File(fileName));
		    Intent intent = new Intent(action);
		    intent.setDataAndType(videoFileUri, type);
		    List<ResolveInfo> resInfos = packageManager.queryIntentActivities(intent, 0);
		    for (int i = 0; i < resInfos.size(); ++i) {
		        ResolveInfo resInfo = resInfos.get(i);
		        ActivityInfo activityInfo = resInfo.activityInfo;
		        // Only the first matching activity from the given package is used; other packages
		        // are skipped.
		        if (activityInfo != null && activityInfo.packageName.equals(packageName)){
		            intent = new Intent(action);
		            // A new explicit intent targets that exact activity, so the system shows no
		            // chooser.
		            intent.setClassName(activityInfo.packageName, activityInfo.name);
		            intent.setDataAndType(videoFileUri, type);
		            // setFlags replaces any earlier flags on this intent instead of adding to
		            // them.
		            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		      	    context.startActivity(intent);
		            return true;
		        }
		    }
		}
		catch (Exception ex) {
			// Any exception, for example when the activity can't be started, is reported as false.
			result = false;
			
		}
		
		return result;
		
	}
	
}
