/*
 * Hosts the shows, episode list, episode details and now-playing screens in one activity. An
 * integer filter type from the intent, or from saved state, picks both the layout and a content
 * URI. Each display method then fills a container only if that layout has it. SharedContext
 * carries the last show-list filter and URI between launches, so episode views opened from a show
 * list keep the same spinner position and query. While the activity is resumed it polls for a
 * remembered casting device every 10 seconds, and on API 23+ it asks up to twice to be exempted
 * from battery optimizations.
 */
package com.solvolia.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresPermission;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.solvolia.casting.CastingController;
import com.solvolia.core.PLog;
import com.solvolia.core.SelfUpdate;
import com.solvolia.core.SharedContext;
import com.solvolia.database.DtvApi;
import com.solvolia.database.EpisodeDAL;
import com.solvolia.droidtv2.R;
import com.solvolia.menus.ToolbarManager;
import com.solvolia.service.PVRSync;
import com.solvolia.ui.fragment.EpisodeDetailsFragment;
import com.solvolia.ui.fragment.EpisodeListFragment;
import com.solvolia.ui.fragment.NowPlayingComingSoonFragment;
import com.solvolia.ui.fragment.ShowHeaderFragment;
import com.solvolia.ui.fragment.ShowsFragment;
import com.solvolia.ui.selfupdate.SelfUpdateUI;
import com.solvolia.utils.Utilities;

public class ShowsEpisodesDetail extends AppCompatActivity
{
	private static final String TAG = "ShowsEpisodesDetail";
	/**
	 * Key under which the last show-list filter is kept in SharedContext, so episode views opened
	 * later can put the spinner back on it.
	 */
	private static final String SPINNER_FILTER_TYPE = "SPINNER_FILTER_TYPE";
	/**
	 * Key for the show list URI that show-list filters publish and episode list and details views
	 * read back, falling back to primetime when nothing was published.
	 */
	private static final String SHOW_URI = "SHOW_URI";
	
    /**
     * Read only in onCreate; a missing extra reads as 0, which for the show and episode IDs means
     * none and hides the matching panels.
     */
    public static final String EXTRA_FILTER_TYPE = "extra_filter_type";
    public static final String EXTRA_SHOW_ID     = "extra_show_id";
    public static final String EXTRA_EPISODE_ID  = "extra_episode_id";

    /**
     * Preference counter and cap for the battery whitelist prompt; the check passes for stored
     * counts 0 and 1, so the prompt appears at most twice.
     */
    private static final String WHITE_LIST_RETRIES = "white_list_retries";
    private static final int WHITE_LIST_RETRY_MAX = 2;
    /**
     * What the toolbar spinner shows; m_filterType picks the layout, and the two differ when an
     * episode view keeps the last show-list filter.
     */
    private int _spinnerFilterType = 0;
   
    private int m_filterType = 0;
    private int m_showID = 0;
    private int m_episodeID = 0;
    /**
     * Replaced in selectViewToDisplay for every listed filter type; for any other type it stays at
     * favorites or at the value restored from saved state.
     */
    private Uri m_showListUri = DtvApi.SHOWS_FAVORITES_URI;
    
    private ShowsFragment _showsFragment;
    private NowPlayingComingSoonFragment _nowPlayingComingSoonFragment;
    private EpisodeListFragment _episodesFragment;
    private EpisodeDetailsFragment _episodeDetailFragment;
    private ShowHeaderFragment _showHeaderFragment;
    private ToolbarManager _toolbarManager;

    
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Only replaces the stored intent; extras are read in onCreate, so a new intent changes
		// the view only when the activity is created again.
		setIntent(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (null != intent)
        {
        	Bundle extras = intent.getExtras();
        	if(null != extras)
        	{
        		m_filterType = extras.getInt(EXTRA_FILTER_TYPE, 0);
                m_showID = extras.getInt(EXTRA_SHOW_ID, 0);
                m_episodeID = extras.getInt(EXTRA_EPISODE_ID, 0);
                // Show list filter types remember the spinner position; episode views reuse the last one
                if (m_filterType < EpisodeDAL.ViewFilterType.SpinnerLimit)
                {
                    _spinnerFilterType= m_filterType;
                    SharedContext.GetInstance().setProperty(SPINNER_FILTER_TYPE,_spinnerFilterType);
                }else{
                    // Falls back to 0 when no show-list view has stored a filter yet.
                    _spinnerFilterType=(Integer) SharedContext.GetInstance().getProperty(SPINNER_FILTER_TYPE,0);
                }
            }
        }
        
        // Restore state if configuration changed / activity destroyed
        if(null != savedInstanceState)
        {
            // Saved values win over the intent extras; the keys match those written in
            // onSaveInstanceState, and each falls back to the value read above.
            _spinnerFilterType = savedInstanceState.getInt("spinnerFilterType",_spinnerFilterType);
    	    m_filterType = savedInstanceState.getInt("filterType", m_filterType);
    	    m_showID =     savedInstanceState.getInt("showID",     m_showID);
            m_episodeID =  savedInstanceState.getInt("episodeID",  m_episodeID);
            
    	    if (null != savedInstanceState.getString("showListUri"))
                m_showListUri = Uri.parse(savedInstanceState.getString("showListUri"));
    	    
        }
        
        // Must run first because it calls setContentView, and each display method below looks for
        // its container in that layout; the header goes last because it checks which episode
        // fragments were created.
        selectViewToDisplay();

        displayShowsFragment();
        displayEpisodeListFragment();
        displayEpisodeDetailsFragment();
        displayNowPlayingComingSoonFragment();
        displayShowHeaderFragment();

        PVRSync.startPVRSync();

        if (SelfUpdate.updateIsAvailable())
            SelfUpdateUI.showSelfUpdateUI(this);

        // Created after the content view exists; onResume, the options menu callbacks and
        // checkForPreferredCaster all use it.
        _toolbarManager = new ToolbarManager(this, this.m_filterType, null);

        addToWhiteList();
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();

        // Stops the caster polling loop while paused; onResume starts it again through
        // checkForPreferredCaster.
        _preferredCasterCheckTimerHandler.removeCallbacks(_preferredCasterCheckTimerRunnable);
    }
    

    @Override
    @TargetApi(11)
	protected void onResume() 
    {
		super.onResume();

		// Puts the remembered filter back on the spinner each time the activity returns to the
		// foreground.
		_toolbarManager.setSpinnerPositionForFilterEnum(_spinnerFilterType);
		_toolbarManager.setCastingIcon();

		checkForPreferredCaster();
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		return _toolbarManager.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return _toolbarManager.onOptionsItemSelected(item);
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
		// Save all relevant info to determine saved context
        
        super.onSaveInstanceState(outState);

        outState.putInt("spinnerFilterType",      this._spinnerFilterType);
        outState.putInt("filterType",           this.m_filterType);
		outState.putInt("showID",               this.m_showID);
		outState.putInt("episodeID",            this.m_episodeID);
		// Stored as text and parsed back with Uri.parse in onCreate.
		outState.putString("showListUri",       this.m_showListUri.toString());
	}
	
    
    private void selectViewToDisplay()
    {
        // The shows layout is also what remains when the filter type matches no case.
        int layoutFileID = R.layout.activity_shows;
        
        switch(m_filterType)
        {
        // Each show-list filter publishes its URI under SHOW_URI, so episode views opened from it
        // query the same list.
        case EpisodeDAL.ViewFilterType.ShowsFavorites:
            m_showListUri = DtvApi.SHOWS_FAVORITES_URI;
            layoutFileID = R.layout.activity_shows;
            SharedContext.GetInstance().setProperty(SHOW_URI,m_showListUri);
            break;
        case EpisodeDAL.ViewFilterType.ShowsPrimetime:
            m_showListUri = DtvApi.SHOWS_PRIMETIME_URI;
            layoutFileID = R.layout.activity_shows;
            SharedContext.GetInstance().setProperty(SHOW_URI,m_showListUri);
            break;
        case EpisodeDAL.ViewFilterType.ShowsClassic:
            m_showListUri = DtvApi.SHOWS_CLASSIC_URI;
            layoutFileID = R.layout.activity_shows;
            SharedContext.GetInstance().setProperty(SHOW_URI,m_showListUri);
            break;
        case EpisodeDAL.ViewFilterType.ShowsFree:
            m_showListUri = DtvApi.SHOWS_FREE_URI;
            layoutFileID = R.layout.activity_shows;
            SharedContext.GetInstance().setProperty(SHOW_URI,m_showListUri);
            break;
        case EpisodeDAL.ViewFilterType.ShowsNew:
            m_showListUri = DtvApi.SHOWS_NEW_URI;
            // ShowsNew and VirtualDVR force the spinner to their own value, overriding what
            // onCreate read.
            _spinnerFilterType = EpisodeDAL.ViewFilterType.ShowsNew;
            layoutFileID = R.layout.activity_shows;
            SharedContext.GetInstance().setProperty(SHOW_URI,m_showListUri);
            break;
        case EpisodeDAL.ViewFilterType.EpisodeList:
            layoutFileID = R.layout.activity_episodes;
            // Episode list and details have no URI of their own and reuse the last published
            // show-list URI, or primetime if none was published.
            m_showListUri = (Uri) SharedContext.GetInstance().getProperty(SHOW_URI, DtvApi.SHOWS_PRIMETIME_URI);
            break;
        case EpisodeDAL.ViewFilterType.NowPlaying:
            layoutFileID = R.layout.activity_now_playing_coming_soon;
            m_showListUri = DtvApi.EPISODES_BY_NOW_PLAYING_URI;
            break;
        case EpisodeDAL.ViewFilterType.ComingSoon:
            layoutFileID = R.layout.activity_now_playing_coming_soon;
            m_showListUri = DtvApi.EPISODES_BY_COMING_SOON_URI;
            break;
        case EpisodeDAL.ViewFilterType.VirtualDVR:
            layoutFileID = R.layout.activity_now_playing_coming_soon;
            m_showListUri = DtvApi.EPISODES_BY_VIRTUAL_DVR_URI;
            _spinnerFilterType = EpisodeDAL.ViewFilterType.VirtualDVR;
            break;
        case EpisodeDAL.ViewFilterType.EpisodeDetails:
            layoutFileID = R.layout.activity_episode_details;
            m_showListUri = (Uri) SharedContext.GetInstance().getProperty(SHOW_URI, DtvApi.SHOWS_PRIMETIME_URI);
            break;
        }

        PLog.v(TAG, String.format("Changing view to %d for SID=%d EID=%d, DB URI='%s'",
        		m_filterType, this.m_showID, this.m_episodeID, this.m_showListUri));

        setContentView(layoutFileID);
    }

    
    private void displayShowsFragment()
    {
        // Only layouts with a shows container get this fragment; the same container check lets one
        // activity serve several layouts.
        if (null != findViewById(R.id.shows_content))
        {
            _showsFragment = new ShowsFragment();
            _showsFragment.setArguments(
            		getResources().getInteger(R.integer.shows_loader_id), 
            		m_showListUri, 
            		this.m_showID);
            
            getSupportFragmentManager().beginTransaction().replace(R.id.shows_content, _showsFragment).commit();
        }
    }
    

    private void displayEpisodeListFragment()
    {
        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.episodes_content);
        if (null != frameContainer)
        {
            // A show ID of 0 means no show was passed, so the panel is collapsed with GONE instead
            // of holding a fragment with no data.
            if(m_showID != 0) {
                _episodesFragment = new EpisodeListFragment();

                _episodesFragment.setArguments(
                        getResources().getInteger(R.integer.episodes_loader_id),
                        m_showID,
                        m_episodeID
                );

                getSupportFragmentManager().beginTransaction().replace(R.id.episodes_content, _episodesFragment).commit();
            } else {
                frameContainer.setVisibility(View.GONE);
            }
        }
    }
    
    
    private void displayEpisodeDetailsFragment()
    {
        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.episode_details_content);
        if (null != frameContainer)
        {
            if(m_episodeID != 0) {
                _episodeDetailFragment = new EpisodeDetailsFragment();
                // Same rule keyed on the episode ID; the argument order differs from the list
                // fragment, with the ID before the loader ID.
                _episodeDetailFragment.setArguments(
                        m_episodeID,
                        getResources().getInteger(R.integer.episode_details_loader_id)
                );

                getSupportFragmentManager().beginTransaction().replace(R.id.episode_details_content, _episodeDetailFragment).commit();
            } else {
                frameContainer.setVisibility(View.GONE);
            }
        }
    }

    
    private void displayNowPlayingComingSoonFragment()
    {
        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.now_playing_coming_soon_content);
        
        if (null != frameContainer)
        {
            _nowPlayingComingSoonFragment = new NowPlayingComingSoonFragment();
    
            // Needs no ID, only the URI chosen in selectViewToDisplay, such as now playing, coming
            // soon or virtual DVR.
            _nowPlayingComingSoonFragment.setArguments(
            		getResources().getInteger(R.integer.now_playing_coming_soon_loader_id), 
            		m_showListUri);
            
            getSupportFragmentManager().beginTransaction().replace(R.id.now_playing_coming_soon_content, _nowPlayingComingSoonFragment).commit();
        }
    }
    
    private void displayShowHeaderFragment(){
        FrameLayout frameContainer = (FrameLayout) findViewById(R.id.show_header_content);
        if (frameContainer != null) {

            if(m_showID != 0) {

                _showHeaderFragment = new ShowHeaderFragment();
                // The episode ID goes to the header only when a details fragment was created and
                // no list fragment was; for example, with show 5 and episode 9 the header gets 9
                // on a details-only layout and 0 when the list is shown.
                _showHeaderFragment.setArguments(
                        m_showID,
                        _episodeDetailFragment != null && _episodesFragment == null ? m_episodeID : 0,//Show only in episode details
                        getResources().getInteger(R.integer.show_header_loader_id)
                );

                getSupportFragmentManager().beginTransaction().replace(R.id.show_header_content, _showHeaderFragment).commit();
            } else {
                frameContainer.setVisibility(View.GONE);
            }
        }
    }

    
    /**
     * Milliseconds, as Handler.postDelayed expects.
     */
    private static final int PREFERRED_CASTER_POLLING_INTERVAL = 10000; //10 seconds
    
    private Handler _preferredCasterCheckTimerHandler = new Handler();
    /**
     * One shared runnable, so removeCallbacks in onPause cancels whichever check is pending.
     */
    private Runnable _preferredCasterCheckTimerRunnable = new Runnable(){
        @Override
        public void run() {
            checkForPreferredCaster();
        }
    };
    
    
    private void checkForPreferredCaster()
    {
        // Keeps polling only while no caster is connected and a preferred device ID is remembered:
        // each pass refreshes the icon and posts itself 10 s later, and once connected or with no
        // preferred ID nothing is posted and the loop ends.
        CastingController castingController = CastingController.getInstance();
        
        //check to see if the caster is connected
        if(!castingController.isConnected() && null != castingController.getPreferredCastingDeviceID())
        {
            _toolbarManager.setCastingIcon();
            
            if(!castingController.isConnected())
                _preferredCasterCheckTimerHandler.postDelayed(_preferredCasterCheckTimerRunnable, PREFERRED_CASTER_POLLING_INTERVAL);
        }
    }

    @TargetApi(23)  // (Build.VERSION_CODES.M)
	@RequiresPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
	private void addToWhiteList() {
		// Runtime guard so older systems never call isIgnoringBatteryOptimizations, which the
		// annotations alone do not prevent.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Final so the dialog listener can capture it.
			final String packageName = getPackageName();

			// This only applies for android M version (badged 6.x).
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

			// The counter is raised before the dialog appears, so it counts prompts shown whatever
			// the user picks: stored 0 shows it and stores 1, stored 1 shows it and stores 2, and
			// from then on it is skipped.
			if (!pm.isIgnoringBatteryOptimizations(packageName)
					&& Utilities.getIntPreference(WHITE_LIST_RETRIES, 0) < WHITE_LIST_RETRY_MAX) {
				// Increment the retry to prevent annoying endless retries.
				Utilities.setIntPreference(WHITE_LIST_RETRIES, Utilities.getIntPreference(WHITE_LIST_RETRIES, 0) + 1);

				Utilities.alertModel(Utilities.getStringResource(R.string.white_list_title),
						Utilities.getStringResource(R.string.white_list_description),
						this,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                // The package URI names this app as the one to exempt in the
                                // system request screen.
                                intent.setData(Uri.parse("package:" + packageName));
								startActivity(intent);
							}
						}) ;
			}
		}
	}
}
