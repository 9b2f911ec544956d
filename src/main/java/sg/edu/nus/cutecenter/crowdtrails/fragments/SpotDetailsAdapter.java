/*
 * List adapter with three kinds of row. Position 0 is the spot header, positions 1 to n are the n
 * comments, and position n + 1 is the footer, so getCount is always at least 2. Each row is
 * inflated once per kind and then reused through convertView. Comment rows are built and filled by
 * TrailDetailsAdapter's static helpers. The cover image and footer buttons report to the single
 * listener passed in, and that same listener is handed to bindComment.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.PopUpWindow.DescriptionPopUpWindow;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;

/**
 * Backs the spot details list: one spot header, then the comments, then one footer row for
 * comments.
 */
class SpotDetailsAdapter extends BaseAdapter {

    private final Context context;
    private final Spot spot;
    /**
     * Shown before the name as the spot's number; it is not used as an index.
     */
    private final int spotPosition;
    /**
     * Stored as passed, not copied, so the rows follow later changes to this list once the list
     * view is refreshed.
     */
    private final ArrayList<Comment> commentArray;
    private final View.OnClickListener listener;

    public SpotDetailsAdapter(Context context, int trailId, Spot spot, int spotPosition, ArrayList<Comment> commentArray, View.OnClickListener listener) {
        this.context = context;
        this.spot = spot;
        this.spotPosition = spotPosition;
        this.commentArray = commentArray;
        this.listener = listener;
    }

    /**
     * 0: the spot header, 1: a comment, 2: the comments footer.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        // With 3 comments, row 0 is the header, rows 1 to 3 are comments, and row 4 is the footer.
        // With none, row 1 is the footer.
        return position <= commentArray.size() ? 1 : 2;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        return 2 + commentArray.size();
    }

    @Override
    public Object getItem(int position) {
        // The header and the footer both return the spot.
        return getItemViewType(position) == 1 ? commentArray.get(position - 1) : spot;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View viewCell = convertView;
        int type = getItemViewType(position);
        // A fresh row is inflated only here. ListView recycles views by getItemViewType, so a
        // convertView already has the layout this type needs.
        if (viewCell == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (type == 0) {
                viewCell = inflater.inflate(R.layout.cell_spot_details, parent, false);
            } else if (type == 1) {
                viewCell = inflater.inflate(R.layout.cell_comment, parent, false);
                // Sets up the holder that the comment branch below reads back with getTag().
                TrailDetailsAdapter.newCommentHolder(viewCell);
            } else {
                viewCell = inflater.inflate(R.layout.cell_more_comments_trail, parent, false);
            }
        }

        // The title joins the number and the name, so 2 and "Bridge" give "2. Bridge".
        if (type == 0) {
            ((TextView) viewCell.findViewById(R.id.spot_details_spot_name)).setText(String.format("%s. %s", spotPosition, spot.getName()));

            // The cover is the spot's first photo; its tag is that photo's index in the spot's
            // media, where the full-screen pages start.
            NetworkImageView coverImage = (NetworkImageView) viewCell.findViewById(R.id.spot_details_cover_image);
            // Hidden first so that a recycled header whose spot has no image does not show an old
            // picture; the loop shows it again at the first image it finds.
            coverImage.setVisibility(View.GONE);
            for (int i = 0; i < spot.getMedia().size(); i++) {
                if ("image".equals(spot.getMedia().get(i).getMediaType())) {
                    coverImage.setVisibility(View.VISIBLE);
                    coverImage.setImageUrl(spot.getMedia().get(i).getMediaURL(), ApplicationStatus.getInstance(context).getImageLoader());
                    coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    coverImage.setTag(Integer.valueOf(i));
                    coverImage.setOnClickListener(listener);
                    break;
                }
            }

            TextView description = (TextView) viewCell.findViewById(R.id.spot_details_description);
            description.setText(spot.getDetails());
            // The full description opens in a popup anchored to the tapped text.
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DescriptionPopUpWindow(context, spot.getDetails()).show(v);
                }
            });
        } else if (type == 1) {
            // Row position - 1 is the comment's index, since row 0 is the header.
            TrailDetailsAdapter.bindComment(context, (TrailDetailsAdapter.ViewHolder) viewCell.getTag(), commentArray.get(position - 1), listener);
        } else {
            Button moreBtn = (Button) viewCell.findViewById(R.id.moreBtn);
            moreBtn.setOnClickListener(listener);
            Button commentBtn = (Button) viewCell.findViewById(R.id.commentBtn);
            commentBtn.setOnClickListener(listener);
            // With comments, "more" is offered. Without them, "comment" is offered.
            moreBtn.setVisibility(commentArray.size() > 0 ? View.VISIBLE : View.INVISIBLE);
            commentBtn.setVisibility(commentArray.size() > 0 ? View.INVISIBLE : View.VISIBLE);
        }

        return viewCell;
    }
}
