/*
 * Binds a list of Comment objects into rows that show an avatar, a username, a date, the comment
 * text and an optional attached photo. Each row keeps its child views in a ViewHolder stored as
 * the row's tag, so a recycled row skips the findViewById calls. Images load through the shared
 * ImageLoader from ApplicationStatus. Tapping an attached photo opens FullSpotImageActivity with
 * that photo's URL.
 */
package sg.edu.nus.cutecenter.crowdtrails.PopUpWindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.Activity.FullSpotImageActivity;
import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;

/**
 * List view adapter used to show comments.
 */

class ListViewAdapter extends ArrayAdapter<Comment> {

    /**
     * Must be an Activity, because getView casts it to get the layout inflater; it is also used to
     * start the full-image activity.
     */
    private final Context context;
    private final int layoutResourceId;

    /**
     * Refers to the same list handed to ArrayAdapter, so getView reads the rows the adapter holds.
     */
    private ArrayList<Comment> data = new ArrayList<Comment>();

    public ListViewAdapter(Context context, int layoutResourceId, ArrayList<Comment> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached. Otherwise the cached holder is reused and only the contents are
        // rebound.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            assert row != null;
            holder.image = (NetworkImageView) row.findViewById(R.id.cell_shoutout_image);
            holder.username = (TextView) row.findViewById(R.id.cell_shoutout_username);
            holder.date = (TextView) row.findViewById(R.id.cell_shoutout_date);
            holder.comment = (TextView) row.findViewById(R.id.cell_shoutout_comment_text);
            holder.media = (NetworkImageView) row.findViewById(R.id.cell_shoutout_media_imageView);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final Comment item = data.get(position);
        // An empty avatar URL falls back to the default profile image URL held in
        // ApplicationStatus.
        if (!item.getAvatarURL().equals("")) {
            holder.image.setImageUrl(item.getAvatarURL(), ApplicationStatus.getInstance(context).getImageLoader());
        } else {
            holder.image.setImageUrl(ApplicationStatus.profile, ApplicationStatus.getInstance(context).getImageLoader());
        }

        holder.username.setText(item.getUsername());
        holder.date.setText(item.getCommentDate());
        holder.comment.setText(item.getCommentText());
        // Any exception while reading the media list, such as a null list, hides the photo view
        // instead of failing the whole row.
        try{
            // Only the first media item is shown. The click listener is set again on each bind, so
            // a recycled row opens this comment's photo and not an earlier one's.
            if(item.getMedia().size()>0){
                holder.media.setVisibility(View.VISIBLE);
                holder.media.setImageUrl(item.getMedia().get(0).getMediaURL(), ApplicationStatus.getInstance(context).getImageLoader());
                holder.media.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent commentPhotoIntent = new Intent(context, FullSpotImageActivity.class);
                        commentPhotoIntent.putExtra("type", "commentPhoto");
                        commentPhotoIntent.putExtra("url", item.getMedia().get(0).getMediaURL());
                        context.startActivity(commentPhotoIntent);
                    }
                });
            }else{
                // Visibility is set in both branches because a recycled row may have been left
                // VISIBLE by an earlier comment that had media.
                holder.media.setVisibility(View.GONE);
            }
        }catch(Exception e){
            holder.media.setVisibility(View.GONE);
        }

        return row;
    }

    static class ViewHolder {
        NetworkImageView image;
        TextView username;
        TextView date;
        TextView comment;
        NetworkImageView media;
    }
}
