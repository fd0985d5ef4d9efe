/*
 * Builds, for either casting or playing, a list of installed apps that can open an mp4 video
 * intent and appear on a fixed allow list, plus this app itself. The constructor scans the package
 * manager first. It then resolves the stored preference for that mode and writes it back, falling
 * back to a listed default when the stored package is gone or unset. Entries sit in a map sorted
 * by app label. The name, title and icon getters return entries in the same order, with the
 * INTEGRATED_PLAYER_TITLE entry moved to the front, so their indexes line up.
 */
package com.solvolia.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.solvolia.utils.ArrayUtils;
import com.solvolia.utils.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressWarnings("Unchecked")
public class VideoPlayerSelector {

    private static final String TAG = VideoPlayerSelector.class.getSimpleName();

    /**
     * CASTER and PLAYER index the per-mode arrays below, so the constructor argument must be one
     * of these two values.
     */
    public static final int CASTER = 0;
    public static final int PLAYER = 1;
    /**
     * Stored as a preference value, this is treated the same as having no preference.
     */
    public static final String NO_SELECTION = "NOT SELECTED";

    private static final String INTEGRATED_PLAYER_TITLE = Utilities.getFriendlyAppName();
    private static final String VIDEO_CASTER_PREFERENCE = "video_caster";
    private static final String VIDEO_PLAYER_PREFERENCE = "video_player";

	// Provide an Action intent
	private final static String[] intentAction = {Intent.ACTION_SEND,Intent.ACTION_VIEW};
	private final static String[] preferenceKey = {VIDEO_CASTER_PREFERENCE,VIDEO_PLAYER_PREFERENCE};
	/**
	 * Defaults for each mode, tried in order; the first one already in the built list is used.
	 */
	private static String[][] preferredPlayer = {
		{"com.solvolia.droidtv2"},
		{"com.solvolia.droidtv2"}
	};

	/**
	 * Allow list per mode. Only a package in the current mode's row, or this app's own package, is
	 * added. A package may appear in both rows.
	 */
	private static String[][]includePackageNames = {
		// Caster Packages
		{"com.koushikdutta.cast","com.tuxera.streambels","com.videon.android.mediaplayer","com.bubblesoft.android.bubbleupnp",
		"com.primetimedev.castaway.free","com.primetimedev.castaway.premium","com.liquidum.castbox","com.google.android.apps.chromecast.app", 
		"com.actionsmicro.ezcast","org.xbmc.kodi","de.stefanpledl.localcast","com.playon.playonapp","com.dayglows.vivid.lite","com.dayglows.vivid.lite.chromecast",
		"com.dayglows.vivid.lite.roku","com.dayglows.vivid.lite.samsung","com.dayglows.vivid.lite.sony","com.plexapp.android","com.samsung.companion",
		"com.n7mobile.simpleupnpplayer","de.twokit.castbrowser","com.videostream.Mobile","com.vlcforandroid.vlcdirectprofree"},
		// Player Packages
		{"com.archos.mediacenter.video","com.archos.mediacenter.videofree","com.videon.android.mediaplayer","com.axhdplayer.videoplayer.ad",
		"com.google.android.apps.chromecast.app","air.air.com.jessoft.flvplayer.FLVPlayer","com.google.android.videos","com.mbapp.video", "com.app.truong531developer.player",
		"com.truong531developer.app.hdplayer","veg.network.mediaplayer","air.air.com.jessoft.flvplayer.MP4Player","com.mxtech.videoplayer.ad",
		"com.mxtech.videoplayer.pro","com.cyberlink.powerdvd.PMA140804_01","com.kusote.videoplayer","com.mine.videoplayer","yong.app.yyvideoplayer","media.video.videoplayer",
		"com.multimedia.player","video.player.audio.player.music","com.zgz.app.video","media.video.player","com.perfect.player","com.zgz.androidvideo","media.hd.video.player",
		"org.videolan.vlc","org.videolan.vlc.betav7neon"}
	};

	/**
	 * This is a non-static inner class, so creating one needs an enclosing VideoPlayerSelector.
	 */
	public class PlayerInfo
	{
		public PlayerInfo(String pkg, String title, Drawable icon)
		{
			this.packageName = pkg;
			this.title = title;
			this.icon = icon;
		}
		public String packageName;
		public String title;
		public Drawable icon;
	}

	/**
	 * The map is keyed by application label, which also sets the sort order. A second package with
	 * an equal label replaces the first.
	 */
	private SortedMap<String, PlayerInfo> videoPlayers = new TreeMap<String, PlayerInfo>();
	private int casterPlayerIndex;
	
	public 	VideoPlayerSelector(int casterPlayerIndex)
	{
		this.casterPlayerIndex = casterPlayerIndex;
		// The list must be filled before preference resolution, because getDefaultPackageName
		// searches it.
		getPlayersForAction(intentAction[casterPlayerIndex]);
		// Writes the resolved choice back, which is null when neither the stored package nor any
		// default is usable.
		setPreference(getPreferredPackageName());	
	}
	
	public String getPreferredPackageName()
	{
		String result = Utilities.GetStringPreference(preferenceKey[casterPlayerIndex], null);
		// Only checks that the package is installed, so an installed package outside the built
		// list can still be returned.
		if(!packageExists(result)) result = null;
        if(result == null || result.equals(NO_SELECTION)) {
            result = getDefaultPackageName();
        }
		return result;
	}

	private String getDefaultPackageName() {
		for (String pkg : preferredPlayer[casterPlayerIndex]) {
            if (packageInPlayerList(pkg)) {
                return pkg;
            }
        }
		return null;
	}

	public void setPreference(String packageName)
	{
		Utilities.setStringPreference(preferenceKey[casterPlayerIndex], packageName);
	}
	
	public String[] getPackageNames()
	{
		String[] result = new String[videoPlayers.size()];
		// Requires an entry keyed by INTEGRATED_PLAYER_TITLE, which goes into slot 0; the rest
		// fill slots 1 to n-1 in label order. For example, labels Alpha, Mine and Zed, with Mine
		// integrated, give Mine, Alpha, Zed.
		int k = 1;
		PlayerInfo pi = videoPlayers.get(INTEGRATED_PLAYER_TITLE);
		result[0] = pi.packageName;
		for (PlayerInfo pli : videoPlayers.values()) {
			if (pli != pi) {
				result[k++] = pli.packageName;
			}
		}
		return result;
	}
	
	public String[] getPackageTitles()
	{
		String[] result = new String[videoPlayers.size()];
		int k = 1;
		PlayerInfo pi = videoPlayers.get(INTEGRATED_PLAYER_TITLE);
		result[0] = pi.title;
		for (PlayerInfo pli : videoPlayers.values()) {
			if (pli != pi) {
				result[k++] = pli.title;
			}
		}
		return result;
	}
	
	public List<Drawable> getPackageIcons()
	{
		List<Drawable> result = new ArrayList<Drawable>();
		PlayerInfo pi = videoPlayers.get(INTEGRATED_PLAYER_TITLE);
		result.add(pi.icon);
		for (PlayerInfo pli : videoPlayers.values()) {
			if (pli != pi) {
				result.add(pli.icon);
			}
		}
		return result;
	}

	private void getPlayersForAction(String action)
	{
		PackageManager pm = AppInfo.getAppContext().getPackageManager();
		// Adds this app first, so it is listed even if it does not answer the intent query.
		preloadDroidTVPackage(pm);
		Intent intent = new Intent(action);
		// The file URI and video/mp4 type let queryIntentActivities match activities whose filters
		// accept local mp4 files; no file is opened.
		String sourcedir = String.format("file://%s/*.mp4", Environment.getDataDirectory());
		Uri uri = Uri.parse(sourcedir);
		intent.setDataAndType(uri, "video/mp4");
		List<ResolveInfo> ril = pm.queryIntentActivities(intent, 0);
		for (int i = 0; i < ril.size(); i++) {
	        ActivityInfo activityInfo = ril.get(i).activityInfo;
	        if(activityInfo!=null) {
	        	addVideoPlayer(pm,activityInfo.packageName);
	        }
		}
	}
	
	private void preloadDroidTVPackage(PackageManager pm) 
	{
		String packageName = Utilities.getPackageName();
		addVideoPlayer(pm, packageName);
	}
	
	private void addVideoPlayer(PackageManager pm,String packageName) 
	{
        ApplicationInfo aInfo;
		try {
			aInfo = pm.getApplicationInfo(packageName, 0);
	        String applicationName = (String) pm.getApplicationLabel(aInfo);
	        if(applicationName!=null && packageName!=null) {
	        	// Skips a package already listed, then admits only this app or an allow-listed
	        	// package.
	        	if (!packageInPlayerList(packageName) && (Utilities.getPackageName().equals(packageName) ||
                        ArrayUtils.containsValue(includePackageNames[casterPlayerIndex], packageName))) {
	        		Drawable icon = pm.getApplicationIcon(aInfo);
	        		videoPlayers.put(applicationName, new PlayerInfo(packageName,applicationName,icon));
	        	}
	        }
		} catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is logged and skipped.
            PLog.w(TAG,"Package not found: " + packageName);
		}
	}
    
    /**
     * Scans values linearly because the map is keyed by label, not package.
     */
    private boolean packageInPlayerList(String packageName) {
    	boolean result = false;
        for (PlayerInfo pi : videoPlayers.values()) {
        	if (pi.packageName.equals(packageName)) {
        		result = true;
        		break;
        	}
        }
        return result;
	}
    
    /**
     * Returns true only when the package manager finds the package; the not-found exception is
     * swallowed.
     */
    private boolean packageExists(String targetPackage){
        boolean result = false;
    	PackageManager pm = AppInfo.getAppContext().getPackageManager();
	    try{
	        pm.getApplicationInfo(targetPackage,0);
	        result = true;
	    } catch( PackageManager.NameNotFoundException e ){
	    }
	    return result;
	}
}
