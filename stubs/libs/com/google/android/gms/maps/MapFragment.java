// Stand-in for Google Play services' com.google.android.gms.maps.MapFragment. The map renderer is not
// rebuilt: the fragment's view is a plain FrameLayout and getMap() gives the GoogleMap model behind it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    /** Null until the fragment's view is created. */
    public GoogleMap getMap() {
        return map;
    }
}
