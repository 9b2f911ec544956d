/*
 * Checks how MainActivity starts up. Without a session it hands over to LoginActivity. With a
 * session it puts the map, the trail list and both sliding-menu fragments in place. After
 * recreation it still holds exactly one of each fragment, with the list as the only back stack
 * entry. logIn comes from the shared base class.
 */
package sg.edu.nus.cutecenter.crowdtrails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sg.edu.nus.cutecenter.crowdtrails.Activity.LoginActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.fragments.GMapFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.LeftMenuFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.RightMenuFragment;
import sg.edu.nus.cutecenter.crowdtrails.fragments.TrailListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

	@Test
	public void withoutSessionTheLoginScreenOpens() {
		// No logIn is made first, so there is no session.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getNextStartedActivity reads the intent the activity started without running it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withSessionTheMainScreenIsInPlace() throws Exception {
		logIn("alice@example.com");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.gMapFragment) instanceof GMapFragment);
		assertTrue(activity.getFragmentManager().findFragmentByTag("TrailList") instanceof TrailListFragment);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.left_menu_container) instanceof LeftMenuFragment);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.right_menu_container) instanceof RightMenuFragment);
		assertNotNull(activity.getLeftSlidingMenu());
		assertNotNull(activity.getRightSlidingMenu());
		assertNotNull(activity.findViewById(R.id.titles));
	}

	@Test
	public void aRecreatedMainScreenKeepsOneOfEachFragmentAndTheListAsBackStackFloor() throws Exception {
		logIn("alice@example.com");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		MainActivity activity = controller.get();
		// Four fragments after recreate means the restore added no duplicates of the map, list or
		// menus.
		assertEquals(4, activity.getFragmentManager().getFragments().size());
		// The list stays the single back stack entry, so back from a trail page returns to it.
		assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
		// the restored map serves the map buttons
		activity.findViewById(R.id.redoSearchBtn).performClick();
	}
}
