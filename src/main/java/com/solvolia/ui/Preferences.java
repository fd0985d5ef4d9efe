/*
 * Settings screen that loads the preference layout and fills its video player, video caster and
 * memory card lists at runtime. It also validates a custom storage path the user types in.
 * onCreate builds every list, then registers the activity as a shared-preference listener;
 * onDestroy unregisters it. When the player or caster key changes, the listener rebuilds that
 * list, and the inOnSharedPreferenceChanged flag stops the rebuild's own writes from re-entering
 * it. _usingIntegratedCaster remembers whether this app's own package is the chosen caster, so
 * that switching casters can first drop an open casting connection. Leaving the screen restarts
 * sync and notifies the shared context.
 */
package com.solvolia.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.solvolia.casting.CastingController;
import com.solvolia.core.AppInfo;
import com.solvolia.core.ImageListPreference;
import com.solvolia.core.PLog;
import com.solvolia.core.SDCard;
import com.solvolia.core.SharedContext;
import com.solvolia.core.VideoPlayerSelector;
import com.solvolia.droidtv2.R;
import com.solvolia.service.PVRSync;
import com.solvolia.utils.Utilities;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private final String TAG = "Preferences";
	public static final String SELECTED_VIDEO_PLAYER = "video_player";
	public static final String SELECTED_VIDEO_CASTER = "video_caster";
	public static final String CUSTOM_SD_PATH_PREFERENCE = "custom_sd_path_preference";
	/**
	 * Guards against re-entry: setupVideoPreference calls setValue on the same key, which writes
	 * the preference and would call this listener again.
	 */
	private boolean inOnSharedPreferenceChanged = false;
	/**
	 * True when the saved caster value equals this app's package name; the listener reads it
	 * before refreshing, so it still describes the previous choice.
	 */
	private boolean _usingIntegratedCaster;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PLog.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setTitle("Preferences");
		addPreferencesFromResource(R.xml.preferences);	
		// Passing null keeps the stored value, or falls back to the selector's preferred package
		// when nothing is stored.
		setupVideoPlayerPreference(null);
		setupVideoCasterPreference(null);
		setupCustomSDPathPreference();		
		setupMemoryCardListPreference();
		// Registered only after the setup calls above, so their setValue writes do not reach
		// onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		_usingIntegratedCaster = integratedCasterIsSelected();
	}

	@Override
	public void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Runs on every stop of this screen, whether or not any setting changed.
		PVRSync.startPVRSync();
		SharedContext.GetInstance().AfterPreferenceChange();
	}  
    
	@Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		PLog.d(TAG, "key=" + key);
		if (!inOnSharedPreferenceChanged) {
			inOnSharedPreferenceChanged = true;
			if (SELECTED_VIDEO_CASTER.equals(key)) {					
				// _usingIntegratedCaster still reflects the old selection here, so an open
				// connection is dropped only when the previous caster was the integrated one.
				if (_usingIntegratedCaster && CastingController.getInstance().isConnected())
					CastingController.getInstance().disconnectCastingDevice();
				// Also stored through Utilities, because integratedCasterIsSelected reads through
				// Utilities and must see the new value when it is re-evaluated below.
				Utilities.setStringPreference(key, prefs.getString(key, ""));					
				setupVideoCasterPreference(prefs.getString(key, ""));
				_usingIntegratedCaster = integratedCasterIsSelected();
			} else if (SELECTED_VIDEO_PLAYER.equals(key)) {
				Utilities.setStringPreference(key, prefs.getString(key, ""));					
				setupVideoPlayerPreference(prefs.getString(key, ""));
			}
			inOnSharedPreferenceChanged = false;
		}
	}
	
    private void setupVideoPlayerPreference(String selectedValue) {
		PreferenceManager pm = getPreferenceManager();
		VideoPlayerSelector vps = new VideoPlayerSelector(VideoPlayerSelector.PLAYER);
		ImageListPreference videoPref = (ImageListPreference) pm.findPreference(SELECTED_VIDEO_PLAYER);
		setupVideoPreference(videoPref, vps, "Watch videos on this device using %s", selectedValue); 	        	
    }
    
    private void setupVideoCasterPreference(String selectedValue) {
		PreferenceManager pm = getPreferenceManager();
		VideoPlayerSelector vps = new VideoPlayerSelector(VideoPlayerSelector.CASTER);
		ImageListPreference videoPref = (ImageListPreference) pm.findPreference(SELECTED_VIDEO_CASTER);
		setupVideoPreference(videoPref, vps, "Cast videos to your TV using %s", selectedValue); 
		_usingIntegratedCaster = integratedCasterIsSelected();
    }
    
	/**
	 * The selected value is chosen in this order: the explicit argument, then the value already
	 * stored, then the selector's preferred package. If that package is not among the freshly
	 * loaded entry values, findIndexOfValue returns -1, and the summary asks for a selection while
	 * the stored value stays as it was.
	 */
	private void setupVideoPreference(ImageListPreference videoPref, VideoPlayerSelector vps, String summaryFormat, String selectedValue) {
		String newSelectedValue;
		
		if (selectedValue != null)
			newSelectedValue = selectedValue;
		else if (videoPref.getValue() != null)
			newSelectedValue = videoPref.getValue();
		else
			newSelectedValue = vps.getPreferredPackageName();
		
		videoPref.setEntries(vps.getPackageTitles());
		videoPref.setEntryValues(vps.getPackageNames());
		videoPref.setImageDrawables(vps.getPackageIcons());
		int index = videoPref.findIndexOfValue(newSelectedValue);
				
		if (index >= 0) {
			videoPref.setValue(newSelectedValue);
			// The summary uses the entry title at the matched index, not the package name, e.g.
			// "Cast videos to your TV using " followed by that title.
			videoPref.setSummary(String.format(summaryFormat, videoPref.getEntries()[index]));
		} else {
			videoPref.setSummary("Tap to make a selection");
		}
	}
    
	private void setupMemoryCardListPreference() {
		PreferenceManager pm = getPreferenceManager();
		SDCard sd = SharedContext.GetInstance().SharedSDCard();		
		ListPreference memoryCardPref = (ListPreference) pm.findPreference("sd_card_preference");
		
		String selectedCardPath = memoryCardPref.getValue();
		
		// With more than one card path, the first path (index 0) is left out of the choices
		// and the last one is selected unless the saved path matches another entry.
		int cardCount = sd.GetSDCardCount();
		// Example: with three paths, entries holds paths 1 and 2 and valueIndex defaults to 1; it
		// becomes 0 only if the saved value equals path 1.
		if (cardCount > 1) {		
			String[] entries = new String[cardCount - 1];
			int valueIndex = cardCount - 2;
			for (int i = 1 ; i < cardCount ; i++) {
				String sdPath = sd.DirectoryPath(i);
				entries[i - 1] = sdPath;	
				if (selectedCardPath != null && selectedCardPath.equals(sdPath))
					valueIndex = i - 1;
			}
			memoryCardPref.setEntries(entries);
			memoryCardPref.setEntryValues(entries);
			memoryCardPref.setValueIndex(valueIndex);
		}
		else { // Only one SD card; don't bother offering the user a choice
			memoryCardPref.setEntries(new String[] { sd.DirectoryPath(0) });
			memoryCardPref.setEntryValues(new String[] { sd.DirectoryPath(0) });
			memoryCardPref.setValueIndex(0);
		}
	}
	
	private void setupCustomSDPathPreference() {
		final PreferenceManager pm = getPreferenceManager();
		final EditTextPreference customMemoryPathPref = (EditTextPreference) pm.findPreference(CUSTOM_SD_PATH_PREFERENCE);
		// The summary shows the saved custom path, or "None" when it is empty.
		if (customMemoryPathPref != null) {
			String sdCardPathPref = Utilities.GetStringPreference(CUSTOM_SD_PATH_PREFERENCE, null);
			if (Utilities.StringIsEmpty(sdCardPathPref))
				customMemoryPathPref.setSummary("None");
			else
				customMemoryPathPref.setSummary(sdCardPathPref);
			customMemoryPathPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {  
				public boolean onPreferenceChange(Preference preference, Object newValue) {  
	                // Normalisation example: " sdcard/media/ " becomes "/sdcard/media". An empty
	                // or blank entry becomes "/" and then "", which reaches the revert-to-defaults
	                // branch.
	                String customPath = (String)newValue;
	                if (customPath != null) {
	                	customPath = customPath.trim();
	                	if (!customPath.startsWith("/"))
	                		customPath = "/" + customPath;
	                	if (customPath.endsWith("/"))
	                		customPath = customPath.substring(0, customPath.length() - 1);
	                	// Called before the empty check, so a reload of SD paths is attempted even
	                	// for the empty path, and the revert branch then reloads with "".
	                	boolean pathIsValid = customPathIsValid(customPath);
	                	if (Utilities.StringIsEmpty(customPath)) { // revert to defaults
	        				SharedContext.GetInstance().SharedSDCard().LoadAllSDPathsForCustomPath("");
	        				pathIsValid = true;
	                	}
	        			// Rebuilt on both outcomes, because customPathIsValid may already have
	        			// reloaded the card paths.
	        			setupMemoryCardListPreference();                		
	        			if (pathIsValid) {
	        				customMemoryPathPref.setText(customPath);
	        				if (customPath.equals(""))
	        					customPath = "None";
	        				preference.setSummary(customPath);
	        			} else {
	        				Utilities.ShowToast(R.string.toast_invalid_custom_sd_path, getBaseContext());	                				
	        			}
	                }
	                // Returning false keeps the preference from storing the text as typed; a rejected
	                // path keeps its previous value and summary.
	                return false;
	            } 
	        });
		}
	}
	
	/**
	 * Returns true only when the path is writable and loading it changes the card count. Example:
	 * 2 cards before and 3 after means valid. A writable path that leaves the count at 2 is
	 * invalid, yet the paths loaded for it remain in effect.
	 */
	private boolean customPathIsValid(String customSdPath) {
		boolean isValid = false;
		SDCard sd = SharedContext.GetInstance().SharedSDCard();			
		if (sd.SDCardIsWritable(customSdPath)) {
			int currentSdCardCount = sd.GetSDCardCount();
			sd.LoadAllSDPathsForCustomPath(customSdPath);
			if (sd.GetSDCardCount() != currentSdCardCount)
				isValid = true; // The custom path changed the set of SD cards found
		}
		return isValid;
	}
	
	private boolean integratedCasterIsSelected() {
		// Compares against the package name of the application context, so the result depends on
		// nothing but the stored caster value.
		return Utilities.GetStringPreference(SELECTED_VIDEO_CASTER, "").equals(AppInfo.getAppContext().getPackageName());
	}
}
