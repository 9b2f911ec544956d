/*
 * Hosts a map screen with a sliding-up panel, two sliding menus and a custom action bar, and
 * passes events between the map fragment and whichever fragment fills the panel. The panel's
 * content container holds the trail list, a trail pager, a creation pager or a create overview,
 * and each is swapped in through back-stack transactions. Map callbacks from GMapListener reach
 * the list fragment, and list callbacks reach the map fragment, so neither fragment needs the
 * other. Fragment tags ("TrailList", "TrailPagerFragment", "CreationPagerFragment") and back-stack
 * entry names are the shared state that explore and back read to decide which controls to show.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.google.android.gms.maps.model.Marker;
import com.slidingmenu.lib.SlidingMenu;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.GMapListener;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.TrailListListener;
import sg.edu.nus.cutecenter.crowdtrails.fragments.CreateOverviewFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.CreationPagerFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.GMapFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.LeftMenuFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.RightMenuFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.TrailListFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.TrailPagerFragment;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.GPSService;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;
import sg.edu.nus.cutecenter.crowdtrails.utils.SessionManager;

public class MainActivity extends FragmentActivity implements GMapListener, TrailListListener, TrailListFragment.OnTrailListListener {

	/**
	 * Created on a first start and looked up by container id after recreation. Every map operation
	 * in this class goes through it.
	 */
	private GMapFragment gMapFragment;
	private UiLifecycleHelper uiHelper;
	private SlidingMenu leftSlidingMenu;
	private SlidingMenu rightSlidingMenu;
	private ImageButton createImgBtn;
	private TextView titleTxtVw;
	private Button redoSearchBtn;
	private ImageButton navigationBtn;
	private ImageButton searchImgBtn;
	private LinearLayout layout;
	private ProgressBar progressBar;
	private GPSService gpsService;
	private SlidingUpPanelLayout slidingUpPanelLayout;
	/**
	 * The view with id titles, kept hidden on start and when explore or back runs. In create it
	 * also serves as the panel's drag view.
	 */
	View indicator;
	
	/**
	 * While this is non-null, dispatchTouchEvent sends events straight to this view instead of
	 * through normal dispatch.
	 */
	private View touchTarget;
	/**
	 * Handed to the Facebook UiLifecycleHelper. This class takes no action on the session changes
	 * that arrive here.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {

		}
	};

	SessionManager session;

	/**
	 * Builds the screen in a fixed order. setSlidingUpPanel must run before setUpMap, create or
	 * any panel getter, because they read the field it assigns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Create a custom action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setTitle("");
		actionBar.setCustomView(R.layout.action_bar_layout);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		getActionBar().setDisplayShowHomeEnabled(false); 
		((ImageView) findViewById(android.R.id.home)).setPadding(100, 0, 0, 0);

		session = new SessionManager(getApplicationContext());
		session.checkLogin();
		setSlidingUpPanel();
		
		layout = (LinearLayout) findViewById(R.id.layout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// initializing map fragment, add it to its place holder. A recreated activity gets its
		// fragments and back stack back from the saved state, so they are added on a first start only.
		if (savedInstanceState == null) {
			gMapFragment = new GMapFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(R.id.gMapFragment, gMapFragment).commit();
		} else {
			// The restored fragment replaces the field, so map calls go to the instance that is
			// actually on screen.
			gMapFragment = (GMapFragment) getFragmentManager().findFragmentById(R.id.gMapFragment);
		}

		// checking GPS
		gpsService = new GPSService(this);

		// initialize fragment 
		if (savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			TrailListFragment trailListFragment = new TrailListFragment();

			// Every later list lookup uses the tag "TrailList". If the fragment is missing, those
			// lookups return null.
			fragmentTransaction.add(R.id.content_fragment, trailListFragment, "TrailList");
			// This puts the list at back-stack index 0. explore pops only from index 1 upward, so
			// the list stays in place.
			fragmentTransaction.addToBackStack("Open");
			fragmentTransaction.commit();
		}
		indicator = findViewById(R.id.titles);
		indicator.setVisibility(View.GONE);

		// facebook
		uiHelper = new UiLifecycleHelper(this, callback);
		// The Facebook helper must see each lifecycle call, so onResume, onPause, onActivityResult,
		// onSaveInstanceState and onDestroy forward to it as well.
		uiHelper.onCreate(savedInstanceState);

		// slidingMenu
		// left sliding menu
		leftSlidingMenu = new SlidingMenu(this);
		// With TOUCHMODE_NONE a swipe cannot open this menu. It opens only through toggle calls:
		// searchImgBtn, and searchAllTrails for the left menu; menuImgBtn, and explore for the
		// right menu.
		leftSlidingMenu.setMode(SlidingMenu.LEFT);
		leftSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		leftSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		leftSlidingMenu.setShadowDrawable(R.drawable.left_sliding_menu_shadow);
		leftSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		leftSlidingMenu.setFadeDegree(0.35f);
		// Both menus attach to the same window, one from each side.
		leftSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		leftSlidingMenu.setMenu(R.layout.left_menu_layout);
		// After recreation the menu fragment is restored by the framework, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.left_menu_container, new LeftMenuFragment()).commit();

		// right sliding menu
		rightSlidingMenu = new SlidingMenu(this);
		rightSlidingMenu.setMode(SlidingMenu.RIGHT);
		rightSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		rightSlidingMenu.setShadowWidthRes(R.dimen.slidingmenu_shadow_width);
		rightSlidingMenu.setShadowDrawable(R.drawable.right_sliding_menu_shadow);
		rightSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		rightSlidingMenu.setFadeDegree(0.35f);
		rightSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		rightSlidingMenu.setMenu(R.layout.right_menu_layout);
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.right_menu_container, new RightMenuFragment()).commit();

		// action bar and map buttons
		ImageButton menuImgBtn = (ImageButton) actionBar.getCustomView().findViewById(R.id.menuImgBtn);
		// Despite the layout names, the menu button toggles the right menu and the search button
		// toggles the left one.
		menuImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rightSlidingMenu.toggle();
			}
		});

		redoSearchBtn = (Button) findViewById(R.id.redoSearchBtn);
		redoSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redoSearch();
			}
		});
		
		navigationBtn = (ImageButton) findViewById(R.id.navigationBtn);
		navigationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigateCurrentLoc();
			}
		});

		searchImgBtn = (ImageButton) actionBar.getCustomView().findViewById(R.id.searchImgBtn);
		searchImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leftSlidingMenu.toggle();
			}
		});

		// These two views get no listener here. Other methods only change their visibility and
		// text.
		createImgBtn = (ImageButton) actionBar.getCustomView().findViewById(R.id.createTrailBtn);
		titleTxtVw = (TextView) actionBar.getCustomView().findViewById(R.id.titleTxtVw);

	}

	public SlidingMenu getRightSlidingMenu() {
		return rightSlidingMenu;
	}

	public SlidingMenu getLeftSlidingMenu() {
		return leftSlidingMenu;
	}
	
	/**
	 * When hiding, starts the fade-out animation and then sets GONE on the same call.
	 */
	@Override
	public void setVisibilityProgressBar(boolean visibility) {
		if (visibility == true) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.abc_fade_out));
			progressBar.setVisibility(View.GONE);
		}
	}

	public SlidingUpPanelLayout getSlidingUpPanelLayout() {
		return slidingUpPanelLayout;
	}

	/**
	 * The list is looked up by tag on each call, so the current instance is used even after
	 * recreation.
	 */
	public void filter(ArrayList<Trail> filteredTrailList) {
	
		TrailListFragment f = (TrailListFragment)getFragmentManager().findFragmentByTag("TrailList");
		f.filter(filteredTrailList);
	}
	
	@Override
	public void setUpMap() {
		
		// The start flag stays true once set, so this placement runs only on the first call.
		if (start == false) {
			start = true;
			// set up search button and navigation button
			int margin = Math.round((slidingUpPanelLayout.getHeight() - slidingUpPanelLayout.getPanelHeight()) * (1 - slidingUpPanelLayout.getmSlideOffset()));
			// With a 1000 px layout, a 270 px panel height and an offset of 0.6, margin =
			// round(730 * 0.4) = 292. Both buttons then get a top margin 35 dp less than 292 px,
			// and the map gets mapHeight - 292 of padding.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) redoSearchBtn.getLayoutParams();
			layoutParams.topMargin = margin - Helper.dpToPixel(35, this);
			
			RelativeLayout.LayoutParams navigationLayoutParams = (RelativeLayout.LayoutParams) navigationBtn.getLayoutParams();
			navigationLayoutParams.topMargin = margin - Helper.dpToPixel(35, this); 
			redoSearchBtn.setLayoutParams(layoutParams);
			navigationBtn.setLayoutParams(navigationLayoutParams);

			gMapFragment.setPadding(gMapFragment.getMapHeight() - margin);
		}
	}
	
	
	/**
	 * Applies the same placement as setUpMap for a margin supplied by the caller, keeping both
	 * buttons 35 dp above it.
	 */
	public void setRedoSearchBtnLayout(int margin) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) redoSearchBtn.getLayoutParams();
		layoutParams.topMargin = margin - Helper.dpToPixel(35, this);
		
		RelativeLayout.LayoutParams navigationLayoutParams = (RelativeLayout.LayoutParams) navigationBtn.getLayoutParams();
		navigationLayoutParams.topMargin = margin - Helper.dpToPixel(35, this);
	
		redoSearchBtn.setLayoutParams(layoutParams);
		navigationBtn.setLayoutParams(navigationLayoutParams);
	}
	
	/**
	 * Padding is the map height minus the margin, matching the calculation in setUpMap.
	 */
	public void setMapPadding(int margin) {
		gMapFragment.setPadding(gMapFragment.getMapHeight() - margin);
	}

	/**
	 * Each of the lifecycle methods below calls super first and then forwards to uiHelper.
	 */
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	public void moveMapToSpot(Spot spot) {
		gMapFragment.moveMapToSpot(spot);
	}


	public void zoomInMarkers(Trail tr) {
		gMapFragment.zoomInTrail(tr);
	}

	/**
	 * The search is centred on the map's central position. Nothing here hides the progress bar
	 * again; that happens only through setVisibilityProgressBar(false).
	 */
	private void redoSearch() {
		
		TrailListFragment f = (TrailListFragment)getFragmentManager().findFragmentByTag("TrailList");

		progressBar.setVisibility(ProgressBar.VISIBLE);
		f.redoSearch(gMapFragment.getCentralPosition());
	}

	private void navigateCurrentLoc() {
		gMapFragment.navigateCurrentLoc();
	}

	/**
	 * The back-stack entry is named by type, and back later reads that name. For example,
	 * selectTrail(t, "Explore") lets back restore the explore controls, while any other type makes
	 * back show the edit title.
	 */
	@Override
	public void selectTrail(Trail selectedTrail, String type) {
		
		redoSearchBtn.setVisibility(View.GONE);
		searchImgBtn.setVisibility(View.GONE);
		titleTxtVw.setVisibility(View.GONE);

		
		// Enable the Up button
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		// The four animators apply to enter, exit, pop-enter and pop-exit, so both opening and
		// leaving the pager fade.
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
		TrailPagerFragment trailPagerFragment = new TrailPagerFragment();
		trailPagerFragment.setTrail(selectedTrail);
		fragmentTransaction.replace(R.id.content_fragment, trailPagerFragment, "TrailPagerFragment");
		fragmentTransaction.addToBackStack(type);
		fragmentTransaction.commit();
		gMapFragment.zoomInTrail(selectedTrail);
	}

	/**
	 * A null trail gives the creation pager no existing trail. editTrail passes one and also zooms
	 * the map to it.
	 */
	public void createTrail() {
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);

		// The create button stays hidden until back or delTrail restores it.
		createImgBtn.setVisibility(View.GONE);
		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
		CreationPagerFragment creationPagerFragment = new CreationPagerFragment();
		creationPagerFragment.setTrail(null);
		fragmentTransaction.replace(R.id.content_fragment, creationPagerFragment, "CreationPagerFragment");
		fragmentTransaction.addToBackStack("Select Spot");
		fragmentTransaction.commit();

	}

	public void editTrail(Trail trail) {
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);

		createImgBtn.setVisibility(View.GONE);
		
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out);
		CreationPagerFragment creationPagerFragment = new CreationPagerFragment();
		creationPagerFragment.setTrail(trail);
		fragmentTransaction.replace(R.id.content_fragment, creationPagerFragment, "CreationPagerFragment");
		fragmentTransaction.addToBackStack("Select Spot");
		fragmentTransaction.commit();
		gMapFragment.zoomInTrail(trail);
	}

	/**
	 * Acts only while the creation pager is visible. Otherwise the call does nothing.
	 */
	public void delTrail() {
		Fragment creationPagerFragment = getFragmentManager().findFragmentByTag("CreationPagerFragment");
		if (creationPagerFragment != null && creationPagerFragment.isVisible()) {
			getFragmentManager().popBackStack();
			createImgBtn.setVisibility(View.VISIBLE);
			findViewById(R.id.titles).setVisibility(View.GONE);
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
		}
	}
	/**
	 * The Up button runs the same back logic as the hardware back key.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	
	
			case android.R.id.home:
				back();
				return true;
				
			default:
				return super.onOptionsItemSelected(item);

			}
	}
	
	/**
	 * Switches to creation mode. The content is replaced with an untagged CreateOverviewFragment
	 * under "Create", so the tag checks in back do not match it. The progress bar shown here is
	 * left visible.
	 */
	public void create() {
		ActionBar ab = this.getActionBar();
		ab.setDisplayHomeAsUpEnabled(false);
		setVisibilityProgressBar(true);
		
		searchImgBtn.setVisibility(View.GONE);
		redoSearchBtn.setVisibility(View.GONE);
		titleTxtVw.setVisibility(View.VISIBLE);
		titleTxtVw.setText(R.string.edit_title);

		// Creation lets the panel expand fully. The explore and pager modes reset the limit to 0.6
		// through resetSlidingPanel.
		slidingUpPanelLayout.setExpandedSlideOffset(1.0f);
		// Enables sliding and makes the hidden titles view the drag view, while setSlidingUpPanel
		// starts with no drag view.
		slidingUpPanelLayout.setSlidingEnabled(true);
		View v = findViewById(R.id.titles);
		slidingUpPanelLayout.setDragView(v);
		v.setVisibility(View.GONE);
		
		//to clear the old markers
		gMapFragment.clearMap();
		
		//finally and more importantly replace fragment
		FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_fragment, new CreateOverviewFragment());
		fragmentTransaction.addToBackStack("Create");
		fragmentTransaction.commit();
	}
	
	/**
	 * Returns 0 when the layout with id layout sits at the very top, and the panel's slide offset
	 * otherwise. getSlideOffset always returns the raw offset.
	 */
	public float getOffset(){
		if(layout.getTop() == 0){
			return 0f;
		}
		return slidingUpPanelLayout.getmSlideOffset();
	}
	
	public float getSlideOffset(){
		return slidingUpPanelLayout.getmSlideOffset();
	}
	/**
	 * Toggling closes the left menu when it is open. The list then reloads all trails while the
	 * progress bar shows.
	 */
	public void searchAllTrails() {
		leftSlidingMenu.toggle();
		
		TrailListFragment f = (TrailListFragment)getFragmentManager().findFragmentByTag("TrailList");
		progressBar.setVisibility(ProgressBar.VISIBLE);
		f.explore();

	}
	
	/**
	 * toggle closes the right menu when it is open. The UI reset waits in an OnClosedListener, so
	 * it runs only once the menu has finished closing.
	 */
	public void explore() {
		
		rightSlidingMenu.toggle(); 
		// get tail list
		setVisibilityProgressBar(true);

		rightSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				indicator.setVisibility(View.GONE);
				createImgBtn.setVisibility(View.GONE);
				searchImgBtn.setVisibility(View.VISIBLE);
				ActionBar ab = getActionBar();
				ab.setDisplayHomeAsUpEnabled(false);

				redoSearchBtn.setVisibility(View.VISIBLE);
				titleTxtVw.setVisibility(View.VISIBLE);
				titleTxtVw.setText(R.string.explore_title);
				
				//if in pager mode, clear back stack entry
				int i = getFragmentManager().getBackStackEntryCount();
				// Example: with entries [Open, Explore], count is 2, and popping inclusively from
				// index 1 leaves only [Open]. With one entry nothing is popped.
				if (i > 1) {
					int id = getFragmentManager().getBackStackEntryAt(1).getId();
					getFragmentManager().popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE); 
				}
				
				// fix slide up panel here
				resetSlidingPanel();
				// The listener removes itself so that later closes of the right menu do not repeat
				// the reset.
				rightSlidingMenu.setOnClosedListener(null);
			}
		});

	}
	
	public int getSlidingUpPanelLayoutHeight(){
		return slidingUpPanelLayout.getHeight();
	}
	
	/**
	 * Restores the 0.6 expansion limit set at startup, which undoes the full expansion that create
	 * allows.
	 */
	private void resetSlidingPanel() {
		slidingUpPanelLayout.setSlidingEnabled(true); 
		slidingUpPanelLayout.setExpandedSlideOffset(0.6f);
	}
	
	/**
	 * Sets a 90 dp panel height that may expand to 0.6 of its range and starts expanded. The
	 * covered area keeps a transparent fade, so the map is not dimmed.
	 */
	private void setSlidingUpPanel() {
		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);	
		slidingUpPanelLayout.setCoveredFadeColor(Color.TRANSPARENT);
		slidingUpPanelLayout.setPanelHeight(Helper.dpToPixel(90, this));
		slidingUpPanelLayout.setExpandedSlideOffset(0.6f);
		slidingUpPanelLayout.expandPanel();
		slidingUpPanelLayout.setDragView(null);
		slidingUpPanelLayout.setEnableDragViewTouchEvents(true);
	}
	
	/**
	 * Starts false and is set to true only by setUpMap. Nothing in this class resets it.
	 */
	boolean start = false;

	@Override
	public void zoomInTrails(ArrayList<Trail> trails) {
		gMapFragment.zoomInTrails(trails);
	}

	@Override
	public void updateMapWithTrails(ArrayList<Trail> trails) {
		Log.i("debug", "updateMapWithTrails");
		gMapFragment.setTrails(trails);
	}
	
	@Override
	public void highlightTrailInMap(int position, Boolean fromMap) {
		gMapFragment.highlightTrailInMap(position, fromMap);
	}
	
	@Override
	public void setMapToDefault() {
		gMapFragment.setTrailsToDefault();
	}
	
	/**
	 * Once set, the view receives all touches until its onTouchEvent returns false.
	 */
	public void setTouchTarget(View v) {
			touchTarget = v; 
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		Log.i("debug", "dispatchTouchEvent");
		boolean flag = false;
		
		if (touchTarget != null) {
			// forward the most recent events to the scrollView which should
			// technically be the last view to touch one of our children
			// we maintain the value touchTarget but more specifically we can
			// use:
			// how far the scrollView has got with the original event to
			// determine if the future event is handled there.
			flag = touchTarget.onTouchEvent(ev);
			// The event that the target refuses is not passed to the children. For example, if the
			// target consumes DOWN and MOVE but returns false on UP, the UP is dropped,
			// touchTarget is cleared, and the next event uses normal dispatch.
			if (!flag) {
				touchTarget = null;
			}
		} else {// otherwise this is a new event which is given to all children
			flag = super.dispatchTouchEvent(ev);
		}
		return flag;
	}

	/**
	 * Pops only when the trail pager or the creation pager is visible. In any other state the call
	 * changes nothing.
	 */
	void back() {
		
		Fragment trailPagerFragment = getFragmentManager().findFragmentByTag("TrailPagerFragment");
		
		if (trailPagerFragment != null && trailPagerFragment.isVisible()) {
			
			getFragmentManager().popBackStack();
			
			Fragment listFr = getFragmentManager().findFragmentByTag("TrailList");
			if (listFr != null && listFr.isVisible()) {
				Log.i("debug11", "hello");
			}
			// check back stack entry 
			int i = getFragmentManager().getBackStackEntryCount();
			// popBackStack is asynchronous, so the pager's own entry is still on top when this
			// runs. Its name is the type given to selectTrail, and since that entry exists, i is
			// at least 1.
			String type = getFragmentManager().getBackStackEntryAt(i-1).getName();
			if (type.equals("Explore")) {
				redoSearchBtn.setVisibility(View.VISIBLE);
				searchImgBtn.setVisibility(View.VISIBLE);
				titleTxtVw.setVisibility(View.VISIBLE);
				titleTxtVw.setText(R.string.explore_title);
			} else {
				titleTxtVw.setVisibility(View.VISIBLE);
				titleTxtVw.setText(R.string.edit_title);
			}
			
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
			View v = findViewById(R.id.titles);
			v.setVisibility(View.GONE);
			//sliding panel
			resetSlidingPanel();
		}

	
		Fragment fr = getFragmentManager().findFragmentByTag("CreationPagerFragment");
		if (fr != null && fr.isVisible()) {
			getFragmentManager().popBackStack();
			createImgBtn.setVisibility(View.VISIBLE);
			View v = findViewById(R.id.titles);
			v.setVisibility(View.GONE);
			ActionBar ab = getActionBar();
			ab.setDisplayHomeAsUpEnabled(false);
		}	
		
		
	}
	/**
	 * super is never called, so the back key never finishes the activity. It only leaves the pager
	 * or the creation pager.
	 */
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Forwards only while the trail list is visible.
	 */
	@Override
	public void selectTrailInPosition(int position) {
	
		TrailListFragment f = (TrailListFragment) getFragmentManager().findFragmentByTag("TrailList");

		if (f.isVisible()) {
			// A negative position (a map tap away from every route) clears the list's selection.
			f.selectTrailInPosition(position);
		}
	}

	@Override
	public void selectMarkerInList(Marker marker, Trail selectedTrail, int trailPos, int spotPos) {
		
		TrailListFragment f = (TrailListFragment) getFragmentManager().findFragmentByTag("TrailList");
		if (f.isVisible()) {
			// The map highlight is sent with fromMap false, and then the panel collapses.
			gMapFragment.highlightTrailInMap(trailPos, false);
			f.selectTrailInPosition(trailPos);
			slidingUpPanelLayout.setSlidingEnabled(true);
			slidingUpPanelLayout.collapsePanel();

		}
		// Pager pages are offset by one from spot positions, so spot 0 opens page 1. This runs
		// whenever the pager exists, without checking visibility.
		TrailPagerFragment p = (TrailPagerFragment) getFragmentManager().findFragmentByTag("TrailPagerFragment");
		if (p != null) {	
			p.selectPage(spotPos+1);
		}

	}

	@Override
	public void onMapClick() {
		Log.i("CrowdTrails", "map pressed");
		slidingUpPanelLayout.setSlidingEnabled(true);
		slidingUpPanelLayout.collapsePanel();
		
		//if map is clicked, when at explore, current selected item will get lost
		//just set current selected item again
		TrailListFragment f = (TrailListFragment) getFragmentManager().findFragmentByTag("TrailList");
		// Collapsing the panel loses the list's current selection, so the selection is applied
		// again here.
		f.setSelectedItem();

	}

	

}
