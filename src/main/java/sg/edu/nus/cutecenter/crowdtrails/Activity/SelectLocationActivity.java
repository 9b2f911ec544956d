/*
 * Shows a map titled with the "orderId" extra (0 when it is missing) and waits for one tap. The
 * tapped latitude and longitude go back as doubles under "lat" and "long" with RESULT_OK, and the
 * screen closes at once. Leaving with back returns Android's default cancelled result with no
 * data.
 */
package sg.edu.nus.cutecenter.crowdtrails.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * A map for picking a spot's location: the tapped point goes back as "lat" and "long".
 */
public class SelectLocationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		setTitle("Location of spot " + getIntent().getIntExtra("orderId", 0));

		GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.selectMap)).getMap();
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				Intent data = new Intent();
				data.putExtra("lat", point.latitude);
				data.putExtra("long", point.longitude);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
