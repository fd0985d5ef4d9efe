package com.solvolia.menus;

import android.content.res.Resources;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.connectsdk.R;
import com.solvolia.casting.CastingDevicePicker;
import com.solvolia.core.ActivityLauncher;
import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;
import com.solvolia.core.SharedContext;
import com.solvolia.core.VideoPlayerSelector;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.ui.selfupdate.SelfUpdateUI;
import com.solvolia.ui.utils.Email;
import com.solvolia.utils.Utilities;

/**
 * Wires an activity's toolbar, navigation spinner and options menu for that activity.
 */
public class ToolbarManager {
	private static final String TAG = "ToolbarManager";

	private AppCompatActivity _activity;
	private Toolbar _toolbar;
	private Spinner _spinnerNav;
	private int _currentSpinnerPosition = 0;
    private String[] _spinnerItems;
    private int[] _spinnerViewFilters;
    private int testSelfUpdateItemID;

	/**
	 * Static, so it is shared by all instances: the last valid view position carries over between
	 * activities.
	 */
	private static int _mostRecentViewPosition;

    public ToolbarManager(AppCompatActivity activity) {
    	// Leaves the toolbar and spinner unset. Only the options-menu methods apply to instances
    	// built this way.
    	_activity = activity;

		_toolbar = null;
	}

    public ToolbarManager(AppCompatActivity activity, int spinnerPosition, String title) {
    	_activity = activity;
    	// Positions below the spinner limit (0-7) are remembered. Anything from 8 up restores the
    	// last one; e.g. passing 8 after an earlier 3 shows position 3.
    	if (spinnerPosition < EpisodeDAL.ViewFilterType.SpinnerLimit) {
    		_mostRecentViewPosition = spinnerPosition;
    	} else {
    		spinnerPosition = _mostRecentViewPosition;
    	}

    	// This ID comes from the imported com.connectsdk.R, while the other resources here use
    	// com.solvolia.droidtv2.R.
    	_toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        if (_toolbar != null) {
            _activity.setSupportActionBar(_toolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            actionBar.setLogo(com.solvolia.droidtv2.R.drawable.app_icon);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The up arrow is shown only on devices that report no hardware back key.
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasBackKey) {
            	 actionBar.setDisplayHomeAsUpEnabled(true);
            }
            
            _spinnerNav = (Spinner) activity.findViewById(com.solvolia.droidtv2.R.id.spinner_nav);

            // With a title, the spinner is hidden (INVISIBLE keeps its space) and never
            // initialised, so its item and filter arrays stay null.
            if (title != null) {
            	actionBar.setTitle(title);
            	actionBar.setDisplayShowTitleEnabled(true);
            	if (_spinnerNav != null) {
            		_spinnerNav.setVisibility(View.INVISIBLE);
            	}
            } else {
            	actionBar.setDisplayShowTitleEnabled(false);
            	if (_spinnerNav != null) {
	                initSpinnerNavigation(_spinnerNav, spinnerPosition);
            	}
            }
        }
    }

    /**
     * Stores the cast item so setCastingIcon can refresh it later. Before this runs,
     * setCastingIcon does nothing.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The options populated in the menu are contained in menu/main_menu.xml
        _activity.getMenuInflater().inflate(com.solvolia.droidtv2.R.menu.main_menu, menu);

        // Remember the chromecast menu item
        mCastingMenuItem = menu.findItem(com.solvolia.droidtv2.R.id.chromecast);

        // Change the icon in the menu appropriately
        setCastingIcon();
        return true;
    }

    // If the user has tapped one of the options in the options menu, trigger appropriate
    // behavior for that menu item.
    public boolean onOptionsItemSelected(MenuItem item) {
    	PLog.i(TAG, "onOptionsItemSelected: " + item.getTitle());
    	boolean wasProcessed = true;

    	switch (item.getItemId()) {

			case android.R.id.home:            		// Return to previous activity
				_activity.finish();
				break;
				
			case com.solvolia.droidtv2.R.id.getting_started:              // "Get started"
				ActivityLauncher.launchGettingStarted(_activity);
				break;

    		case com.solvolia.droidtv2.R.id.preferences:            		// Settings
    			ActivityLauncher.launchPreferences(_activity);
    			break;

    		case com.solvolia.droidtv2.R.id.help:                     	// Help (Frequently asked questions)
    			ActivityLauncher.launchFAQ(_activity);
    			break;

    		case com.solvolia.droidtv2.R.id.privacy_policy:               // Privacy Policy
    			ActivityLauncher.launchPrivacyPolicy(_activity);
    			break;

    		case com.solvolia.droidtv2.R.id.forum:                    	// Forum
    			ActivityLauncher.launchForum(_activity);
    			break;

    		case com.solvolia.droidtv2.R.id.send_feedback:				// Send feedback
    			// With UserID 42 the subject reads "Feedback on <app name> (#42)"; %d needs an
    			// integer UserID.
    			String subject = String.format("Feedback on %s (#%d)", Utilities.getFriendlyAppName(), SharedContext.GetInstance().GetUser().UserID); 
                Email.sendEmail(_activity,
                		subject, 
                		"", 
                		Utilities.getStringResource(com.solvolia.droidtv2.R.string.sendfeedback_emailto, _activity));
    			break;
    			
    		case com.solvolia.droidtv2.R.id.subscription:					// Subscription
    			ActivityLauncher.launchSubscription(_activity);
    			break;

    		case com.solvolia.droidtv2.R.id.chromecast:
    			// Toggle what happens when the Google Cast button is pressed
    			VideoPlayerSelector vps = new VideoPlayerSelector(VideoPlayerSelector.CASTER);
    			String videoPlayerPackage = vps.getPreferredPackageName();
    			// Casting is offered only when the preferred player is this app's own package. A
    			// null preference counts as third party.
    			if ((videoPlayerPackage == null) ||
    				!videoPlayerPackage.equals(AppInfo.getAppContext().getPackageName())) {
    				// Player is a 3rd party app, so we can't do casting
    				Utilities.ShowToast(com.solvolia.droidtv2.R.string.toast_third_party_caster, _activity);
    			} else {
    				// Open dialog to let user connect or disconnect a cast session
    				CastingDevicePicker.getInstance().toggleCastingConnection(_activity, item);
    			}
    			break;

    		default: // If we got here, the user's action was not recognized.
    			// Unmatched IDs return false so the activity can handle them itself.
    			if (item.getItemId() == testSelfUpdateItemID) {
    				SelfUpdateUI.showSelfUpdateUI(_activity);
    			} else {
    				wasProcessed = false;
    			}
    	}

    	return wasProcessed;
    }

    private MenuItem mCastingMenuItem = null;
    
    // Change the casting icon in the options menu
    public void setCastingIcon() {
		if (mCastingMenuItem != null) {
			// Icon errors are logged and swallowed so menu handling does not fail on them.
			try {
	        	CastingDevicePicker.getInstance().setCastingIcon(_activity, mCastingMenuItem);
			} catch (Exception ex) {
				PLog.e(TAG, "Error in setCastingIcon", ex);
			}
		}
    }
    
    public void setSpinnerPosition(int newSpinnerPosition) {
    	// Requires the spinner to have been initialised. Instances without a toolbar or with a
    	// title leave it unset.
    	int currentSpinnerPosition = _spinnerNav.getSelectedItemPosition();
		if (currentSpinnerPosition == Spinner.INVALID_POSITION ||
			currentSpinnerPosition != newSpinnerPosition) {
			
			// Only accept a spinner position that is within range and
			// different from the currently displayed one.
			if (newSpinnerPosition >= 0 && newSpinnerPosition < EpisodeDAL.ViewFilterType.SpinnerLimit) {
				// Out-of-range values are ignored. _currentSpinnerPosition is updated together
				// with the selection, so the listener, which launches only on a differing
				// position, treats this change as a no-op.
				if (newSpinnerPosition != _currentSpinnerPosition) {
					_currentSpinnerPosition = newSpinnerPosition;
					_spinnerNav.setSelection(newSpinnerPosition);
				}
			}
		}
    }
    
    public void setSpinnerPositionForFilterEnum(int spinnerFilterType) {
    	// Maps a view-filter value to its spinner index. An unknown value falls back to position
    	// 0.
    	for (int i = 0; i < _spinnerViewFilters.length; i++) {
			if (_spinnerViewFilters[i] == spinnerFilterType) {
				setSpinnerPosition(i);
				return;
			}
		}
		setSpinnerPosition(0);
    }
    
    private void initSpinnerNavigation(Spinner spinner, int newSpinnerPosition) {
    	// Get the string values for the navigation spinner
    	Resources res = _activity.getResources();
        // The text and view-filter arrays are parallel: spinner position i launches the filter at
        // index i, so both must have the same length.
        _spinnerItems = res.getStringArray(com.solvolia.droidtv2.R.array.toolbar_spinner_text);
    
        _spinnerViewFilters = res.getIntArray(com.solvolia.droidtv2.R.array.toolbar_spinner_view_filter);
        
        // Adapter to populate the spinner in the toolbar
        ToolbarSpinnerAdapter spinAdapter = new ToolbarSpinnerAdapter(_activity, _spinnerItems);
        _spinnerNav.setAdapter(spinAdapter);
        
        _spinnerNav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Comparing with _currentSpinnerPosition keeps the initial and programmatic
            	// selections from relaunching the current view.
            	if (position != _currentSpinnerPosition) {
	                // If the currently selected item was re-selected, do nothing. Otherwise, open
	                // up another activity that shows a corresponding episode listing.
	                ActivityLauncher.launchShowsEpisodesDetail(_activity, _spinnerViewFilters[position], 0, 0);
            	}
            }
            
            public void onNothingSelected(AdapterView<?> parent) {
            }
	    });

        // One activity can control which item in its instance of 
        // the spinner is displayed
        setSpinnerPosition(newSpinnerPosition);
   }
}
