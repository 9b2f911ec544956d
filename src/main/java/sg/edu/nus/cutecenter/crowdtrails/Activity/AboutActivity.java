/*
 * Inflates the about layout and turns on the action bar's home-as-up arrow in onCreate;
 * onOptionsItemSelected catches android.R.id.home and finishes, passing every other menu item to
 * the base class.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * About screen. The up arrow closes it.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
