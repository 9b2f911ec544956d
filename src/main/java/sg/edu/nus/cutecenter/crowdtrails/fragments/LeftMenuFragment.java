/*
 * Builds the left sliding search panel: a name field, eight category toggles, a distance seek bar,
 * a reset link and a go button. Toggle clicks only show a brief toast, and seek-bar moves only
 * recolour three labels, so neither sends anything. The go button reads every input in searchTrail
 * and posts it, with the device location, to the trail/filterTrails endpoint through the shared
 * Volley queue. The parsed trails are then handed to the hosting MainActivity, while the reset
 * link clears the inputs and asks MainActivity for all trails. Every callback casts getActivity()
 * to MainActivity, so the fragment must be hosted there.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.JSONHelper;

public class LeftMenuFragment extends Fragment {

	private TextView skipTxtVw, textView1, textView2, textView3;
	private EditText searchEdtTxt;
	private ImageButton goImgBtn;
	private SeekBar seekBar;
	/**
	 * Loaded in onCreateView from the categoryNames string array. searchTrail indexes it from 0 to
	 * 7 by toggle, so the array must hold at least eight entries in toggle order.
	 */
	String[] categoryNames;

	private ToggleButton toggleButton1, toggleButton2, toggleButton3, toggleButton4,
    toggleButton5, toggleButton6, toggleButton7, toggleButton8;
	
	/**
	 * Shared by all eight toggle listeners, and each click replaces it with a new toast. An
	 * earlier toast is still cancelled by its own pending cancelToast call.
	 */
	Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_left_menu, container, false);

		// Read before any listener is attached, so searchTrail can rely on the array once the view
		// exists.
		categoryNames = getActivity().getResources().getStringArray(
				R.array.categoryNames);

        skipTxtVw = (TextView) view.findViewById(R.id.skipTxtVw);
		goImgBtn = (ImageButton) view.findViewById(R.id.goImgBtn);
		seekBar = (SeekBar) view.findViewById(R.id.seekBar);
		searchEdtTxt = (EditText) view.findViewById(R.id.searchEdtTxt);
		toggleButton1 = (ToggleButton) view.findViewById(R.id.toggleBtn1);
		toggleButton2 = (ToggleButton) view.findViewById(R.id.toggleBtn2);
		toggleButton3 = (ToggleButton) view.findViewById(R.id.toggleBtn3);
		toggleButton4 = (ToggleButton) view.findViewById(R.id.toggleBtn4);
		toggleButton5 = (ToggleButton) view.findViewById(R.id.toggleBtn5);
		toggleButton6 = (ToggleButton) view.findViewById(R.id.toggleBtn6);
		toggleButton7 = (ToggleButton) view.findViewById(R.id.toggleBtn7);
		toggleButton8 = (ToggleButton) view.findViewById(R.id.toggleBtn8);

		// All eight toggle listeners follow one pattern. Each picks the selected or deselected
		// message from the new checked state, shows it, and schedules its cancellation.
		toggleButton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton1.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Heritage selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Heritage deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				// Cancelling after 1000 ms makes each message disappear after about a second
				// instead of lasting the full short duration.
				cancelToast(toast);
			}
		});

		toggleButton2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton2.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Food selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Food deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton3.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Shopping selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Shopping deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton4.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Nature selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Nature deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton5.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Nightlife selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Nightlife deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton6.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton6.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Entertainment selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Entertainment deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton7.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton7.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Attraction selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Attraction deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		toggleButton8.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (toggleButton8.isChecked()) {
					toast = Toast.makeText(getActivity(),
							"Active selected", Toast.LENGTH_SHORT);
				} else {
					toast = Toast.makeText(getActivity(),
							"Active deselected", Toast.LENGTH_SHORT);
				}

				toast.show();
				cancelToast(toast);
			}
		});

		textView1 = (TextView) view.findViewById(R.id.txtVw1);
		textView2 = (TextView) view.findViewById(R.id.txtVw2);
		textView3 = (TextView) view.findViewById(R.id.txtVw3);

		// The bar's progress is the distance that searchTrail sends. This listener only mirrors
		// that value by lighting textView1 to textView3 as a three-step scale.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// With a max of 10, progress 10 lights all three, 5 to 9 light two, 1 to 4
						// light one, and 0 lights none. getMax()/2 uses integer division, so with
						// a max of 9 a progress of 4 already lights two.
						if (progress == seekBar.getMax()) {
							textView1.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
							textView2.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
							textView3.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
						} else if (progress >= seekBar.getMax() / 2
								&& progress < seekBar.getMax()) {
							textView1.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
							textView2.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
							textView3.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
						} else if (progress < seekBar.getMax() / 2
								&& progress > 0) {
							textView1.setTextColor(getActivity().getResources().getColor(R.color.greenish_blue));
							textView2.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
							textView3.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
						} else {
							textView1.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
							textView2.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
							textView3.setTextColor(getActivity().getResources().getColor(R.color.grey_color));
						}
					}
				});

		skipTxtVw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// handle skip
                searchEdtTxt.setText("");
                // Returns every input to its starting state. setChecked does not run the toggles'
                // click listeners, so no toasts appear during the reset.
                toggleButton1.setChecked(false);
                toggleButton2.setChecked(false);
                toggleButton3.setChecked(false);
                toggleButton4.setChecked(false);
                toggleButton5.setChecked(false);
                toggleButton6.setChecked(false);
                toggleButton7.setChecked(false);
                toggleButton8.setChecked(false);
                // The midpoint lights two labels through the seek-bar listener, which fires when
                // the progress actually changes.
                seekBar.setProgress(seekBar.getMax()/2);
				((MainActivity)getActivity()).searchAllTrails();
			}
		});

		goImgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ((MainActivity)getActivity()).setVisibilityProgressBar(true);
				// The progress bar is shown before the request is queued. The menu is toggled
				// straight after, without waiting for the reply.
				searchTrail();
				((MainActivity) getActivity()).getLeftSlidingMenu().toggle();
			}
		});

        return view;
    }

	/**
	 * Posts a cancel one second later on a Handler bound to the calling thread's looper, and the
	 * click listeners call it from the UI thread. The toast is captured as a parameter rather than
	 * read from the shared field, so a later click cannot redirect which toast this cancels.
	 */
	private void cancelToast(final Toast toast) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, 1000);
	}
	
	/**
	 * Collects the current inputs, builds the JSON body with JSONHelper and queues a POST. The
	 * JSON array in the reply becomes the filtered trail list.
	 */
	private void searchTrail(){
        String name = searchEdtTxt.getText().toString();
		String categories = "";
		// The raw progress value is sent as the distance, with no scaling.
		int distance = seekBar.getProgress();
		
		// Each checked toggle appends its category name plus a comma, in toggle order. With only
		// toggles 1 and 3 checked the result is categoryNames[0] + "," + categoryNames[2] + ",",
		// and with none checked it stays empty.
		if (toggleButton1.isChecked()) {
			categories += categoryNames[0] + ",";
		}
		if (toggleButton2.isChecked()) {
			categories += categoryNames[1] + ",";
		}
		if (toggleButton3.isChecked()) {
			categories += categoryNames[2] + ",";
		}
		if (toggleButton4.isChecked()) {
			categories += categoryNames[3] + ",";
		}
		if (toggleButton5.isChecked()) {
			categories += categoryNames[4] + ",";
		}
		if (toggleButton6.isChecked()) {
			categories += categoryNames[5] + ",";
		}
		if (toggleButton7.isChecked()) {
			categories += categoryNames[6] + ",";
		}
		if (toggleButton8.isChecked()) {
			categories += categoryNames[7] + ",";
		}
		
		String url = ApplicationStatus.url + "trail/filterTrails";
		// Location is read from the ApplicationStatus singleton at the moment of the search, not
		// when the menu was opened.
		double longitude = ApplicationStatus.getInstance(getActivity()).getLongitude();
		double latitude = ApplicationStatus.getInstance(getActivity()).getLatitude();

		JSONObject params = JSONHelper.getSearchTrailParams(name, distance, longitude, latitude, categories);

		// Volley delivers both listeners on the main thread, so they can update views and call
		// MainActivity directly.
		JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, params,
				new Response.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						Log.i("debug", "filter" + response.toString());
						// The parsed trails go to MainActivity.filter, which decides what the user
						// now sees.
						ArrayList<Trail> trails = JSONHelper.parseTrailFromResponse(response);
						((MainActivity) getActivity()).filter(trails);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("CrowdTrails Log", "filter:"+error.getMessage());
						// The search ends with the list as it was, and the user is told.
						((MainActivity) getActivity()).setVisibilityProgressBar(false);
						Toast.makeText(getActivity(), "Search failed", Toast.LENGTH_SHORT).show();
					}
				});

		// The request goes into the app-wide queue kept by ApplicationStatus.
		RequestQueue queue = ApplicationStatus.getInstance(getActivity()).getRequestQueue();
		queue.add(request);
	}

}
