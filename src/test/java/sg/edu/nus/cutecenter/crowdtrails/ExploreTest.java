/*
 * Drives the explore screen under Robolectric: a logged-in user with a simulated GPS fix opens
 * MainActivity, the trail list fills from the test server, and each trail's route and spots are
 * drawn on the map. The @Before method fixes the location before start() builds the activity, then
 * stores the list view and map in fields that click, tapRow, highlighted and waitForList read. The
 * tests cover redo search at the map centre, failed requests, routes that answer late, search with
 * filters, selection by row, marker and map tap, and the polyline decoding and distance helpers.
 * After every click or tap the main looper is idled, so posted UI work has run before an
 * assertion.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.fragments.GMapFragment;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.PolylineUtils;

/** Explore, redo search, search and filter, map and list selection. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest extends AppTestBase {

	/** The device stands at Lau Pa Sat, the first spot of alice's "Hidden Food Spots". */
	static final double LAT = 1.2807, LNG = 103.8504;
	static final List<String> BY_DEVICE = Arrays.asList("Hidden Food Spots", "Chinatown Heritage Walk", "Marina Bay Loop",
			"Fort Canning Nature Trail");

	MainActivity activity;
	/**
	 * Reassigned in the selection test once the list fragment is shown again, because the row and
	 * adapter checks must read the ListView that is currently on screen.
	 */
	ListView list;
	GoogleMap map;

	@Before
	public void explore() throws Exception {
		// The session and the location must both be in place before start(), because the first
		// search runs as soon as the activity is set up.
		logIn("alice@example.com");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setTime(System.currentTimeMillis());
		// Feeds the fix to the shadow of the LocationManager that the application context returns,
		// so the app's location reads see LAT/LNG.
		shadowOf((LocationManager) ApplicationStatus.getAppContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		activity = start();
		list = (ListView) activity.findViewById(R.id.trail_list_listView);
		map = ((GMapFragment) activity.getFragmentManager().findFragmentById(R.id.gMapFragment)).getMap();
		// Waits for the four names and for four polylines, because the routes come from their own
		// requests after the list has shown.
		waitForList(BY_DEVICE, 4);
	}

	/** Starts MainActivity and waits until its list is in. */
	static MainActivity start() throws Exception {
		// setup() runs the activity up to resume. The list fills asynchronously, so the method
		// waits for the names. After server.stop(), only a stored answer can satisfy this wait.
		final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> names(a).equals(BY_DEVICE));
		return a;
	}

	static List<String> names(MainActivity a) {
		ListView l = (ListView) a.findViewById(R.id.trail_list_listView);
		List<String> names = new ArrayList<>();
		// The null checks let names() return an empty list while the view or adapter is not ready
		// yet, so waitFor can poll it without a NullPointerException.
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
			names.add(trail(l, i).getName());
		}
		return names;
	}

	static Trail trail(ListView l, int position) {
		return (Trail) l.getAdapter().getItem(position);
	}

	void waitForList(final List<String> names, final int routes) throws Exception {
		waitFor(() -> names(activity).equals(names) && map.getPolylines().size() == routes);
	}

	void click(int id) {
		View v = activity.findViewById(id);
		(v != null ? v : activity.getActionBar().getCustomView().findViewById(id)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	void tapRow(int position) {
		// A real row view from getView is passed, so the click listener sees the same arguments as
		// a user tap would give it.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The trails whose route is drawn red, in list order. */
	List<String> highlighted() {
		List<String> red = new ArrayList<>();
		// Every listed trail must already have its polyline, or getColor throws, so call this only
		// after waitForList has counted the routes.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Polyline p = trail(list, i).getPolyline();
			if (p.getColor() == Color.RED) {
				red.add(trail(list, i).getName());
			}
		}
		return red;
	}

	@Test
	public void exploreListsTheTrailsAroundTheDeviceAndDrawsTheirRoutes() throws Exception {
		// The expected like text uses "like" for 0 and 1 and "likes" for 2. The icons array gives
		// the number of category views in each row.
		String[] likes = { "0 like, created by Alice Tan", "1 like, created by Alice Tan", "2 likes, created by Bob Lim",
				"0 like, created by Carol Ng" };
		int[] icons = { 1, 2, 2, 3 };
		for (int i = 0; i < 4; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(BY_DEVICE.get(i), ((TextView) row.findViewById(R.id.cell_trail_list_trail_name)).getText().toString());
			assertEquals(likes[i], ((TextView) row.findViewById(R.id.likeTxtVw)).getText().toString());
			assertEquals(icons[i], ((LinearLayout) row.findViewById(R.id.categoryLayout)).getChildCount());
			// each spot a marker, the route of trail/findRoutes through the spots in order
			JSONArray spots = server.trail(BY_DEVICE.get(i)).getJSONArray("wayPoints");
			List<LatLng> route = trail(list, i).getPolyline().getPoints();
			assertEquals(spots.length(), route.size());
			for (int s = 0; s < spots.length(); s++) {
				// Route points must match the spot coordinates to 1e-5, while marker latitudes
				// must match exactly (1e-9).
				assertEquals(spots.getJSONObject(s).getDouble("latitude"), route.get(s).latitude, 1e-5);
				assertEquals(spots.getJSONObject(s).getDouble("longitude"), route.get(s).longitude, 1e-5);
				assertEquals(spots.getJSONObject(s).getDouble("latitude"), trail(list, i).getMarkers().get(s).getPosition().latitude, 1e-9);
			}
		}
		// One marker per spot, so 11 is the total number of spots over the four trails.
		assertEquals(11, map.getMarkers().size());
		// alice visited "Marina Bay Loop"
		waitFor(() -> trail(list, 2).getUserJoined());
		assertFalse(trail(list, 0).getUserJoined() || trail(list, 1).getUserJoined() || trail(list, 3).getUserJoined());

		// without the server a new start shows the last saved answer
		server.stop();
		// With the server stopped, a new activity still lists BY_DEVICE, which can only come from
		// a saved earlier answer.
		assertEquals(BY_DEVICE, names(start()));
	}

	@Test
	public void redoSearchListsTheTrailsAtTheMapCentreAndNavigationReturnsToTheDevice() throws Exception {
		// Moves the camera away from the device, so redo search has to use the camera target and
		// not the GPS fix.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1.2936, 103.8466), 15));
		// The count is checked while the server's monitor is held, before the answer can be
		// applied, so the click itself has to clear the rows.
		synchronized (server) {
			click(R.id.redoSearchBtn);
			// while the answer is pending the list knows its rows are gone
			assertEquals(0, list.getCount());
		}
		// The same four trails come back in reverse order, ranked from the new centre.
		waitForList(Arrays.asList("Fort Canning Nature Trail", "Marina Bay Loop", "Chinatown Heritage Walk", "Hidden Food Spots"), 4);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());

		click(R.id.navigationBtn);
		// The navigation button has to bring the camera target back to the simulated fix exactly.
		assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-9);
	}

	@Test
	public void aFailedRedoSearchOrSearchEndsTheLoading() throws Exception {
		server.stop();
		// With no server the redo search fails. The progress bar must still hide, and no rows or
		// routes may remain.
		click(R.id.redoSearchBtn);
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, map.getPolylines().size());

		click(R.id.searchImgBtn);
		click(R.id.goImgBtn);
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// The search path reports its failure with this toast, as well as hiding the progress bar.
		assertEquals("Search failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void routesThatArriveAfterTheTrailsChangedGoToTheirOwnTrailOnly() throws Exception {
		Trail first = JSONHelper.parseTrailFromDictionary(server.trail(BY_DEVICE.get(0)), 0);
		Trail second = JSONHelper.parseTrailFromDictionary(server.trail(BY_DEVICE.get(1)), 1);
		AtomicInteger routes = new AtomicInteger();
		// Counts the finished findRoutes requests, whatever their outcome.
		ApplicationStatus.getInstance(activity).getRequestQueue().addRequestFinishedListener(r -> {
			if (r.getUrl().contains("findRoutes"))
				routes.incrementAndGet();
		});
		// The second call replaces the trails before the first routes return. That makes two route
		// requests plus one, so the test waits for 3.
		activity.updateMapWithTrails(new ArrayList<>(Arrays.asList(first, second)));
		activity.updateMapWithTrails(new ArrayList<>(Arrays.asList(second)));
		waitFor(() -> routes.get() == 3);
		// The late answer for the dropped trail must not attach to it. Only the second trail's
		// line is on the map, with one point per spot.
		assertNull(first.getPolyline());
		assertEquals(Arrays.asList(second.getPolyline()), map.getPolylines());
		assertEquals(second.getSpots().size(), second.getPolyline().getPoints().size());
	}

	@Test
	public void searchShowsOnlyTheMatchingTrailsAndSkipShowsAllAgain() throws Exception {
		click(R.id.searchImgBtn);
		assertTrue(activity.getLeftSlidingMenu().isMenuShowing());
		EditText name = (EditText) activity.findViewById(R.id.searchEdtTxt);
		name.setText("e");
		click(R.id.toggleBtn1); // Heritage
		click(R.id.toggleBtn2); // Food
		((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(1);
		click(R.id.goImgBtn);
		assertFalse(activity.getLeftSlidingMenu().isMenuShowing());
		// public trails with "e" in the name, Heritage or Food, a spot within 1 km
		waitForList(Arrays.asList("Chinatown Heritage Walk"), 1);
		// Only the four spots of the single matching trail keep markers.
		assertEquals(4, map.getMarkers().size());

		click(R.id.searchImgBtn);
		click(R.id.skipTxtVw);
		// Skip clears the name and the toggles and reruns the unfiltered search, which restores
		// all routes and the 11 markers.
		assertEquals("", name.getText().toString());
		assertFalse(((android.widget.ToggleButton) activity.findViewById(R.id.toggleBtn1)).isChecked());
		waitForList(BY_DEVICE, 4);
		assertEquals(11, map.getMarkers().size());
	}

	@Test
	public void tapsOnRowsMarkersAndRoutesSelectTrails() throws Exception {
		// first tap: the trail's route red, its markers numbered; the others stay plain
		tapRow(1);
		assertEquals(Arrays.asList("Chinatown Heritage Walk"), highlighted());
		for (Marker m : trail(list, 1).getMarkers()) {
			// Numbered markers carry generated bitmaps, while markers of trails that are not
			// selected keep the circle drawable resource.
			assertNotNull(m.getIcon().getBitmap());
		}
		assertEquals(R.drawable.circle, trail(list, 2).getMarkers().get(0).getIcon().getResourceId());
		// The camera moves to the selected trail's first spot latitude.
		assertEquals(1.2814, map.getCameraPosition().target.latitude, 1e-9);

		// second tap: the trail's page, the map shows that trail only
		tapRow(1);
		assertTrue(activity.getFragmentManager().findFragmentByTag("TrailPagerFragment").isVisible());
		// Opening the page leaves only that trail's route and its four markers.
		assertEquals(1, map.getPolylines().size());
		assertEquals(4, map.getMarkers().size());

		// "Explore" in the right menu: back to the list and all trails
		click(R.id.menuImgBtn);
		ListView menu = (ListView) activity.findViewById(R.id.menuLstVw);
		// Menu item 0 is the Explore entry.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		waitFor(() -> activity.getFragmentManager().findFragmentByTag("TrailList").isVisible());
		assertNull(activity.getFragmentManager().findFragmentByTag("TrailPagerFragment"));
		// The list view is looked up again, because the list fragment has been shown anew.
		list = (ListView) activity.findViewById(R.id.trail_list_listView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.redoSearchBtn).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertEquals(4, map.getPolylines().size());
		assertEquals(11, map.getMarkers().size());

		// a marker of "Marina Bay Loop" selects it in the list
		map.performMarkerClick(trail(list, 2).getMarkers().get(1));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The marker click checks row 2 in the list and turns its route red.
		assertEquals(2, list.getCheckedItemPosition());
		assertEquals(Arrays.asList("Marina Bay Loop"), highlighted());

		// a tap beside the route of "Fort Canning Nature Trail" selects it
		map.performMapClick(new LatLng(1.2939, 103.8471));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, list.getCheckedItemPosition());
		assertEquals(Arrays.asList("Fort Canning Nature Trail"), highlighted());

		// a tap far from every route clears the selection: the next tap on that row only highlights
		map.performMapClick(new LatLng(1.35, 103.95));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// No row stays checked and no route is red, so the selection state is fully reset.
		assertEquals(ListView.INVALID_POSITION, list.getCheckedItemPosition());
		assertEquals(new ArrayList<String>(), highlighted());
		tapRow(3);
		assertEquals(Arrays.asList("Fort Canning Nature Trail"), highlighted());
		// The list stays visible, because a tap on a row that is not selected only highlights it.
		assertTrue(activity.getFragmentManager().findFragmentByTag("TrailList").isVisible());
	}

	@Test
	public void routesAreReadInGooglesFormatAndMeasuredInMetres() {
		// The decoded points are compared pairwise with the expected array to 1e-9.
		List<LatLng> route = PolylineUtils.decodePoly("_p~iF~ps|U_ulLnnqC_mqNvxq`@");
		double[] expected = { 38.5, -120.2, 40.7, -120.95, 43.252, -126.453 };
		assertEquals(3, route.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[2 * i], route.get(i).latitude, 1e-9);
			assertEquals(expected[2 * i + 1], route.get(i).longitude, 1e-9);
		}
		// 0.0027 degrees beside the middle of a segment, and beyond its end, are about 300 m
		List<LatLng> line = Arrays.asList(new LatLng(1.29, 103.80), new LatLng(1.29, 103.82));
		// Worked numbers: 0.0027 degrees of latitude × about 111.2 km per degree ≈ 300.2 m,
		// measured across from the segment's middle. Tolerance is 1 m.
		assertEquals(300.2, PolylineUtils.distanceToPolyline(new LatLng(1.2927, 103.81), line), 1);
		// This point lies past the segment's end, so the distance is taken to the endpoint along
		// the parallel: 0.0027 degrees of longitude at latitude 1.29 ≈ 300.1 m.
		assertEquals(300.1, PolylineUtils.distanceToPolyline(new LatLng(1.29, 103.8227), line), 1);
	}
}
