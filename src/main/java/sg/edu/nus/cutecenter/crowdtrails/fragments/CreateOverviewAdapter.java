/*
 * Shows the user's created trails as list rows, each with a name, a cover image, the creator's
 * first name and an edit button. getView inflates the row layout only when no recycled row is
 * passed in. It keeps the row's child views in a ViewHolder stored as the row's tag, then binds
 * the trail at that position. Every edit button shares one click listener and carries its row
 * position as its tag, so the listener can tell which trail was pressed.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;

/**
 * Adapter Class for Trail Overview of created trails.
 */
class CreateOverviewAdapter extends ArrayAdapter<Trail> {

    private final Context context;
    private ArrayList<Trail> data = new ArrayList<>();
    /**
     * Click listener given by the caller and attached to every row's edit button; it tells rows
     * apart only by the Integer position set as the button's tag.
     */
    View.OnClickListener listener;

    public CreateOverviewAdapter(Context context,ArrayList<Trail> data, View.OnClickListener lis) {
        super(context, R.layout.cell_trail_created_overview, data);
        this.context=context;
        this.data = data;
        listener = lis;
    }

    /**
     * Only reassigns the list this class counts and binds from; nothing here asks the list view to
     * redraw.
     */
    public void setData(ArrayList<Trail> list){
        data = list;
    }

    @Override
    public int getCount() {
        // The count comes from this class's own list, not from the list handed to the ArrayAdapter
        // superclass, so a list set through setData is what the view counts.
        return data.size();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        Log.i("debug", "getView");

        if (row == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (getItemViewType(position) == 1){
                row = inflater.inflate(R.layout.cell_trail_created_overview,parent, false);
                holder = new ViewHolder();
                assert row != null;
                holder.trailName = (TextView) row.findViewById(R.id.cell_trail_created_overview_trail_name);
                holder.trailCover = (NetworkImageView) row.findViewById(R.id.trailCover);
                // The placeholder shows until the network image has loaded.
                holder.trailCover.setDefaultImageResId(R.drawable.default_placeholder);
                holder.likeTxtVw = (TextView) row.findViewById(R.id.likeTxtVw);
                holder.editBtn = (Button)row.findViewById(R.id.editBtn);
                holder.editBtn.setOnClickListener(listener);
                holder.editBtn.setTag(position);

                row.setTag(holder);
            }

        } // convertView == null
        else{
            if (getItemViewType(position) ==1){
                holder = (ViewHolder) row.getTag();
                // A recycled row still has the tag of the position it showed before, so it is
                // rewritten here; otherwise its edit button would open the wrong trail.
                holder.editBtn.setTag(position);

            }

        }

        if(getItemViewType(position) == 1){
            Trail item = data.get(position);
            assert holder != null;
            holder.trailName.setText(item.getName());
            // A cover URL equal to the text "null" falls back to the shared
            // ApplicationStatus.trailPhoto; both cases load through the application-wide image
            // loader.
            if(!item.getImageURL().equals("null"))
                holder.trailCover.setImageUrl(item.getImageURL(), ApplicationStatus.getInstance(context).getImageLoader());
            else
                holder.trailCover.setImageUrl(ApplicationStatus.trailPhoto, ApplicationStatus.getInstance(context).getImageLoader());

            holder.likeTxtVw.setText("created by "+item.getCreator().getUsFname());
        }

        return row;

    }

    static class ViewHolder {
        TextView trailName;
        NetworkImageView trailCover;
        TextView likeTxtVw;
        Button editBtn;
    }

}
