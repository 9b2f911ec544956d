/*
 * Checks the usage log that HttpDataLogger keeps in the "CrowdTrailsPrefs" preferences and uploads
 * as CSV lines, which the tests read back through the inherited server field. setUp resets the
 * logger singleton and logs a user in before each test. The first test drives MainActivity with
 * simulated GPS fixes and checks three things: the stored position, the uploaded location lines
 * and the trail list reloaded around the last fix. The second test calls the logger directly to
 * check the fifty-line spool and flush.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.utils.HttpDataLogger;

@RunWith(RobolectricTestRunner.class)
public class UsageLogTest extends AppTestBase {

	private Context context;

	@Before
	public void setUp() throws Exception {
		// The logger is a static singleton that outlives the test's application; start each test without it.
		Field instance = HttpDataLogger.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// The first argument is null because the field is static.
		instance.set(null, null);
		context = ApplicationStatus.getAppContext();
		logIn("alice@example.com");
	}

	@Test
	public void gpsFixesSteerTheTrailListAndAreUploadedInBatches() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.trail_list_listView);
		// The trail list fills asynchronously, so this waits until the adapter exists and has a
		// row.
		waitFor(rows(list));
		assertEquals("Chinatown Heritage Walk", firstRow(list));

		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		long start = System.currentTimeMillis() / 1000;
		// 51 fixes are one more than the 50 lines the spool holds, so the last fix triggers the
		// upload of all 51 lines, as the second test shows.
		for (int i = 1; i <= 51; i++) {
			// The last fix is at Fort Canning.
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(i == 51 ? 1.2938 : 1.28);
			fix.setLongitude(i == 51 ? 103.847 : 103.85);
			fix.setSpeed(1.5f);
			fix.setBearing(90f);
			fix.setAccuracy(5f);
			// Fix times run from 1400000000001 to 1400000000051, so each uploaded line can be
			// matched to its fix.
			fix.setTime(1400000000000L + i);
			shadowOf(lm).simulateLocation(fix);
			// Runs the queued main-looper work so that each fix is handled before the next one is
			// sent.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1.2938, ApplicationStatus.getInstance(activity).getLatitude(), 0);
		assertEquals(103.847, ApplicationStatus.getInstance(activity).getLongitude(), 0);

		waitFor(csvCount(51));
		List<String> lines = server.csvLines();
		// A limit of 4 keeps the quoted payload, which has its own commas, whole in last[3].
		String[] last = lines.get(50).split(",", 4);
		assertEquals("1", last[0]);
		// The second field is a time in seconds, so it must lie between the test start and now.
		assertTrue(Long.parseLong(last[1]) >= start && Long.parseLong(last[1]) <= System.currentTimeMillis() / 1000);
		assertEquals("700", last[2]);
		// The payload is longitude, latitude, speed, bearing, fix time, accuracy and provider, in
		// that order; for fix 51 the time is 1400000000000 + 51.
		assertEquals("\"103.847,1.2938,1.5,90.0,1400000000051,5.0,gps\"", last[3]);
		assertTrue(lines.get(0).endsWith(",700,\"103.85,1.28,1.5,90.0,1400000000001,5.0,gps\""));

		// "skip" in the left menu loads the trails around the stored fix again.
		activity.findViewById(R.id.skipTxtVw).performClick();
		// The reload is asynchronous, so this waits until the list is refilled and headed by the
		// trail near the last fix.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 0 && firstRow(list).equals("Fort Canning Nature Trail");
			}
		});
	}

	@Test
	public void theSpoolSendsPastFiftyLinesAndOnFlush() throws Exception {
		HttpDataLogger logger = HttpDataLogger.getInstance(context);
		SharedPreferences prefs = context.getSharedPreferences("CrowdTrailsPrefs", Context.MODE_PRIVATE);
		for (int i = 0; i < 50; i++) {
			logger.log(HttpDataLogger.COMMENT);
		}
		// Fifty entries stay in the spool and nothing is sent yet.
		assertEquals(50, prefs.getInt("logSpoolCount", -1));
		assertEquals(50, prefs.getString("logSpool", "").split("\n").length);
		assertTrue(server.csvLines().isEmpty());

		// The 51st entry sends all 51 lines and empties the spool.
		logger.log(HttpDataLogger.VIEW_TRAIL_INFO, "trail,3");
		// The spool is emptied before this method returns, but the upload arrives later, hence the
		// waitFor below.
		assertEquals(0, prefs.getInt("logSpoolCount", -1));
		assertEquals("", prefs.getString("logSpool", null));
		waitFor(csvCount(51));
		// An entry with no extra values uploads an empty quoted payload ("" after the code 104);
		// the extra values "trail,3" follow code 603 unquoted.
		assertTrue(server.csvLines().get(0).matches("1,\\d+,104,\"\""));
		assertTrue(server.csvLines().get(50).matches("1,\\d+,603,trail,3"));

		// flush sends what is spooled and clears it.
		logger.log(HttpDataLogger.MAP_PRESS);
		logger.flush();
		assertEquals(0, prefs.getInt("logSpoolCount", -1));
		assertEquals("", prefs.getString("logSpool", null));
		waitFor(csvCount(52));
		// The single spooled MAP_PRESS line (code 820) arrives as the 52nd line.
		assertTrue(server.csvLines().get(51).matches("1,\\d+,820,\"\""));
	}

	private static String firstRow(ListView list) {
		// getView with a null convertView builds the row afresh; the trail name is read from its
		// cell_trail_list_trail_name TextView.
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cell_trail_list_trail_name))
				.getText().toString();
	}

	private static Callable<Boolean> rows(final ListView list) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		};
	}

	private Callable<Boolean> csvCount(final int n) {
		return new Callable<Boolean>() {
			public Boolean call() {
				int size = server.csvLines().size();
				// Fails at once if the server ever holds more lines than expected, for example
				// from a duplicate upload, instead of waiting forever.
				assertTrue("more lines than " + n, size <= n);
				return size == n;
			}
		};
	}
}
