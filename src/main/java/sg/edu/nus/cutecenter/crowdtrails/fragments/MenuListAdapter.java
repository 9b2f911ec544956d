/*
 * A plain ArrayAdapter that inflates cell_menu_item for each row and writes each string into its
 * textItem view; everything else is ArrayAdapter's default behaviour.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

import sg.edu.nus.cutecenter.crowdtrails.R;

/**
 * The right menu's rows: one text row an item.
 */
class MenuListAdapter extends ArrayAdapter<String> {

    public MenuListAdapter(Context context, List<String> items) {
        super(context, R.layout.cell_menu_item, R.id.textItem, items);
    }
}
