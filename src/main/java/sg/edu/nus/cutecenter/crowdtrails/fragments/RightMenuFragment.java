/*
 * Builds the right sliding menu as a four-item list and routes each tap by its position. Explore
 * and Edit Trails call methods on the hosting MainActivity. Profile and About start
 * ProfileActivity and AboutActivity with explicit intents.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import sg.edu.nus.cutecenter.crowdtrails.Activity.AboutActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.MainActivity;
import sg.edu.nus.cutecenter.crowdtrails.Activity.ProfileActivity;
import sg.edu.nus.cutecenter.crowdtrails.R;

public class RightMenuFragment extends Fragment {

	ListView menuLstVw;
	private List<String> mItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_right_menu, container, false);

		menuLstVw = (ListView) view.findViewById(R.id.menuLstVw);

		// fill in Object in the array
		mItems = new ArrayList<>();
		// The order of these entries fixes the positions that the click switch maps, so reordering
		// them needs matching changes to the cases.
		mItems.add("Explore");
		mItems.add("Edit Trails");
		mItems.add("Profile");
		mItems.add("About");

		MenuListAdapter adapter = new MenuListAdapter(getActivity(), mItems);

		menuLstVw.setAdapter(adapter);

		menuLstVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A position outside 0 to 3 matches no case and does nothing.
				switch (position) {
					case 0:				
						((MainActivity) getActivity()).explore();
						break;
					// Edit Trails toggles the right menu before MainActivity.create runs.
					case 1:
						((MainActivity) getActivity()).getRightSlidingMenu().toggle();
						((MainActivity) getActivity()).create();
						break;
					case 2:
						profile();
						break;
					case 3:
						about();
						break;
				}

			}

		});

        return view;
    }

	/**
	 * profile and about differ only in the target class. Each starts its activity on top of the
	 * current one, which is not finished.
	 */
	private void profile() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), ProfileActivity.class);
		startActivity(intent);
	}

	private void about() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), AboutActivity.class);
		startActivity(intent);
	}


}
