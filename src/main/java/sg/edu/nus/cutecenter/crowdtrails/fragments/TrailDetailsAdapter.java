/*
 * Builds one scrolling list for a trail page: a header row with the trail's details, rows for its
 * comments, a footer row with comment buttons, then one row per spot. getItemViewType maps each
 * position to one of four row kinds from the comment count, and getItemId turns a position into an
 * index into the comment list or the spot list. getView inflates a row or reuses a recycled one,
 * keeping its looked-up views in the row's tag so later binds skip findViewById. One click
 * listener, supplied by the caller, is wired to the share button, the cover image, the footer
 * buttons, comment media and spot rows. Toggling like changes the trail's count at once and
 * reports it through ClientHelper, undoing the count if the request fails.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.CustomView.ExpandableTextView;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;
import sg.edu.nus.cutecenter.crowdtrails.models.Spot;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.ClientHelper;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;

class TrailDetailsAdapter extends BaseAdapter {


    private final Context context;
    /**
     * Shared with the like callbacks, which change its like count and liked state in place.
     */
    final Trail trail;
    /**
     * Its size decides the row layout; the switch in getItemViewType handles zero, one or two
     * comments.
     */
    ArrayList<Comment> commentArray;
    View.OnClickListener listener;

    /**
     * Set on each header bind and read by the header's listeners, so those listeners always act on
     * the most recently bound header cell.
     */
    TrailDetailsCell trailDetailsCell;

    public TrailDetailsAdapter(Context context, Trail trail, ArrayList<Comment> commentArray, View.OnClickListener listener) {
        super();
        this.trail = trail;
        this.context = context;
        this.commentArray = commentArray;
        this.listener = listener;

    }

    @Override
    public int getItemViewType(int position) {
        // Example with one comment and three spots: getCount is 6, position 0 is the header, 1 the
        // comment, 2 the footer, and 3 to 5 the spots. With two comments the footer moves to
        // position 3.
        switch (commentArray.size()) {
            case 0:
                if (position == 0) {
                    return 0;                   //Cell_trail_detail_cell
                } else if (position == 1) {
                    return 2;                   //Comments_no_more_comment_welcome_to_trail
                } else {
                    return 3;                   //Spot_cell
                }
            case 1:
                if (position == 0) {
                    return 0;                   //Cell_trail_detail_cell
                } else if (position == 1) {
                    return 1;                   //Cell_comment
                } else if (position == 2) {
                    return 2;                   //Comments_no_more_comment_welcome_to_trail
                } else {
                    return 3;                   //Spot_cell
                }
            case 2:
                if (position == 0) {
                    return 0;                   //Cell_trail_detail_cell
                } else if (position == 1 || position == 2) {
                    return 1;                   //Cell_comment
                } else if (position == 3) {
                    return 2;                   //Comments_more_comment_adn_create_comment
                } else {
                    return 3;                   //Spot_cell
                }

        }

        // Reached for any other comment count, in which case every position reports the header
        // type.
        return 0;

    }

    @Override
    public int getViewTypeCount() {
        // Four kinds, numbered 0 to 3, so every value from getItemViewType is below this count.
        return 4;

    }

    @Override
    public int getCount() {
        // The 2 covers the header row and the footer row around the comments and spots.
        return 2 + commentArray.size() + trail.getSpots().size();
    }

    @Override
    public Object getItem(int position) {
        return null;

    }

    @Override
    public long getItemId(int position) {
        // Header and footer rows get id 0. A comment's id is its index in commentArray because
        // only the header comes before it. A spot's id is its index in the trail's spots: with two
        // comments, position 4 gives 4 - 2 - 2 = 0, the first spot.
        long id = 0;
        if (getItemViewType(position) == 0) {       //Cell_trail_detail_cell
            id = 0;
        } else if (getItemViewType(position) == 1) {
            id = position - 1;
        } else if (getItemViewType(position) == 3) {
            id = position - 2 - commentArray.size();
        }
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View viewCell = convertView;
        SpotDetailsCell spotDetailsCell = null;
        ViewHolder holder = null;
        // Because view types are declared, a recycled view always comes from a row of the same
        // type, so the tag casts in the reuse branch below match what was stored here.
        if (viewCell == null) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (getItemViewType(position) == 0) {
                viewCell = inflater.inflate(R.layout.cell_trail_details, parent, false);
                trailDetailsCell = new TrailDetailsCell(viewCell);
                viewCell.setTag(trailDetailsCell);
            } else if (getItemViewType(position) == 1) {        //Cell_comment
                viewCell = inflater.inflate(R.layout.cell_comment, parent, false);
                holder = newCommentHolder(viewCell);
            } else if (getItemViewType(position) == 2) {
                // The footer keeps no holder; its buttons are found again on each bind.
                viewCell = inflater.inflate(R.layout.cell_more_comments_trail, parent, false);
            } else if (getItemViewType(position) == 3) {
                viewCell = inflater.inflate(R.layout.cell_spot_details, parent, false);
                // The spot passed here is replaced by setSpot during binding, so it only matters
                // until then.
                spotDetailsCell = new SpotDetailsCell(viewCell, trail.getSpots().get((int) getItemId(position)));
                spotDetailsCell.relativeLyt = (RelativeLayout) viewCell.findViewById(R.id.relativeLyt);
                viewCell.setTag(spotDetailsCell);
            }
        } else {
            if (getItemViewType(position) == 0)
                trailDetailsCell = (TrailDetailsCell) viewCell.getTag();
            else if (getItemViewType(position) == 1)
                holder = (ViewHolder) viewCell.getTag();
            else if (getItemViewType(position) == 3) {
                spotDetailsCell = (SpotDetailsCell) viewCell.getTag();
            }
        }

        // Binding is done after inflating or reusing, so fresh and recycled rows get the same
        // data.
        if (getItemViewType(position) == 0) {
            // fails early on a malformed like count
            Integer.parseInt(trail.getNumberLikes());

            trailDetailsCell.title.setText(trail.getName());
            trailDetailsCell.creatorTxtVw.setText("created by " + trail.getCreator().getUsFname());
            trailDetailsCell.likeShareTxtVw.setText((trail.getSpots().size()) + " spots, " + trail.getNumberLikes() + " likes");

            // The description font is loaded from the app's assets on every header bind.
            Typeface type = Typeface.createFromAsset(context.getAssets(), "AGaramondPro-Regular.otf");
            trailDetailsCell.trailDescription.setTypeface(type);
            trailDetailsCell.trailDescription.setText(trail.getDetails());

            // handle categories icon

            TypedArray categoryIcons = context.getResources().obtainTypedArray(R.array.categoryWhiteIcons);
            // Icons and names are parallel arrays: the icon at index i is shown when the trail's
            // categories contain the name at index i.
            String[] categoryNames = context.getResources().getStringArray(R.array.categoryNames);
            // Icons are 15 dp squares converted to pixels; the 2 margins are raw pixels.
            int px = Helper.dpToPixel(15, context);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
            params.setMargins(2, 2, 2, 2);

            // Clearing first keeps a rebound header from piling up icons from an earlier bind.
            trailDetailsCell.categoryLnrLyt.removeAllViews();

            for (int i = 0; i < categoryNames.length; i++) {

                // A trail with null categories gets no icons.
                if (trail.getCategories() != null && trail.getCategories().contains(categoryNames[i])) {
                    Drawable d = categoryIcons.getDrawable(i);
                    ImageView img = new ImageView(context);
                    img.setBackgroundDrawable(d);
                    img.setLayoutParams(params);
                    trailDetailsCell.categoryLnrLyt.addView(img);
                }
            }
            // The TypedArray is released once every icon has been read from it.
            categoryIcons.recycle();

            // The more/less toggle is shown only when the laid-out description runs past five
            // lines.
            trailDetailsCell.trailDescription.setOnLayoutListener(new ExpandableTextView.OnLayoutListener() {
                @Override
                public void onLayouted(TextView textView) {
                    if (textView.getLineCount() <= 5)
                        trailDetailsCell.moreLessBtn.setVisibility(View.GONE);
                    else
                        trailDetailsCell.moreLessBtn.setVisibility(View.VISIBLE);
                }
            });

            trailDetailsCell.moreLessBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked expands to 100 lines; unchecked collapses back to 5, the same
                    // threshold the layout listener uses.
                    if (isChecked)
                        trailDetailsCell.trailDescription.setCollapseLines(100);
                    else
                        trailDetailsCell.trailDescription.setCollapseLines(5);
                }
            });

            trailDetailsCell.shareBtn.setOnClickListener(listener);

            // The listener of an earlier bind must not take this for a tap.
            trailDetailsCell.likeBtn.setOnCheckedChangeListener(null);
            trailDetailsCell.likeBtn.setChecked(trail.isLiked());

            // Attached after setChecked, so only a change made after binding reaches this
            // listener.
            trailDetailsCell.likeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The count changes locally before the request is sent, for example "12"
                    // becomes "13". An error takes the count back and rebinds the button from the
                    // trail. Only a successful response records the liked state on the trail.
                    if (isChecked) {
                        trail.setNumberLikes(String.valueOf(Integer.parseInt(trail.getNumberLikes()) + 1));
                        trailDetailsCell.likeShareTxtVw.setText((trail.getSpots().size()) + " spots, " + trail.getNumberLikes() + " likes");
                    } else {
                        trail.setNumberLikes(String.valueOf(Integer.parseInt(trail.getNumberLikes()) - 1));
                        trailDetailsCell.likeShareTxtVw.setText((trail.getSpots().size()) + " spots, " + trail.getNumberLikes() + " likes");
                    }

                    // The callback captures isChecked, so both outcomes know which way the user
                    // toggled.
                    ClientHelper.FetchCallback<JSONObject> callback = new ClientHelper.FetchCallback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject obj) {
                            trail.setLiked(isChecked);
                        }

                        @Override
                        public void onError(VolleyError volleyError) {
                            // Undoes the local change: after a like, "13" goes back to "12"; after
                            // an unlike, one is added back.
                            trail.setNumberLikes(String.valueOf(Integer.parseInt(trail.getNumberLikes()) + (isChecked ? -1 : 1)));
                            // The rebind sets the button from trail.isLiked with its listener
                            // detached first, so reverting the toggle sends no second request.
                            notifyDataSetChanged();
                        }
                    };
                    ClientHelper.setLikeTrail(trail, callback);

                }
            });


            // Without an image the cover view is left untouched and gets no click listener from
            // this bind.
            if (trail.hasImage()) {
                trailDetailsCell.coverImage.setImageUrl(trail.getImageURL(), ApplicationStatus.getInstance(context).getImageLoader());
                // The URL travels in the tag next to the view that the shared listener receives.
                trailDetailsCell.coverImage.setTag(trail.getImageURL());
                trailDetailsCell.coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                trailDetailsCell.coverImage.setOnClickListener(listener);
            }
            // Only a true value changes the join button; false leaves it as it was.
            trailDetailsCell.setJoined(trail.getUserJoined());
        } else if (getItemViewType(position) == 1) {
            // getItemId gives the comment's index in commentArray.
            bindComment(context, holder, commentArray.get((int) getItemId(position)), listener);
        } else if (getItemViewType(position) == 2) {

            Button moreBtn = (Button) viewCell.findViewById(R.id.moreBtn);
            moreBtn.setOnClickListener(listener);

            Button commentBtn = (Button) viewCell.findViewById(R.id.commentBtn);
            commentBtn.setOnClickListener(listener);
            // Only one of the two buttons is visible; INVISIBLE rather than GONE keeps the
            // footer's layout the same either way.
            if (commentArray.size() > 0) {
                moreBtn.setVisibility(View.VISIBLE);
                commentBtn.setVisibility(View.INVISIBLE);
            } else {
                moreBtn.setVisibility(View.INVISIBLE);
                commentBtn.setVisibility(View.VISIBLE);
            }

        } else if (getItemViewType(position) == 3) {
            Spot spot = trail.getSpots().get((int) getItemId(position));

            spotDetailsCell.setSpot(spot);
            // Spots are numbered from 1: index 0 shows as "1. " followed by the spot name.
            spotDetailsCell.title.setText(String.format("%s. %s", (getItemId(position) + 1), spot.getName()));
            spotDetailsCell.relativeLyt.setOnClickListener(listener);
            // Tags keyed by resource ids carry the spot and its index with the clicked view, so
            // the shared listener gets them from the view it is handed.
            spotDetailsCell.relativeLyt.setTag(R.string.spot, trail.getSpots().get((int) getItemId(position)));
            spotDetailsCell.relativeLyt.setTag(R.string.position, (int) getItemId(position));
        }


        return viewCell;
    }

    /**
     * Finds the views of a cell_comment row and keeps them in its tag; SpotDetailsAdapter shares it.
     */
    static ViewHolder newCommentHolder(View viewCell) {
        // Created once per inflated comment row and reused for every later bind of that row.
        ViewHolder holder = new ViewHolder();
        holder.image = (NetworkImageView) viewCell.findViewById(R.id.cell_shoutout_image);
        holder.username = (TextView) viewCell.findViewById(R.id.cell_shoutout_username);
        holder.date = (TextView) viewCell.findViewById(R.id.cell_shoutout_date);
        holder.comment = (TextView) viewCell.findViewById(R.id.cell_shoutout_comment_text);
        holder.media = (NetworkImageView) viewCell.findViewById(R.id.cell_shoutout_media_imageView);
        // Stored in the tag so getView's reuse branch can cast it back to a ViewHolder.
        viewCell.setTag(holder);
        return holder;
    }

    /**
     * Binds a comment row; SpotDetailsAdapter shares it.
     */
    static void bindComment(Context context, ViewHolder holder, Comment comment, View.OnClickListener listener) {
        // An empty avatar URL falls back to ApplicationStatus.profile so the avatar view still
        // loads an image.
        if (!comment.getAvatarURL().equals(""))
            holder.image.setImageUrl(comment.getAvatarURL(), ApplicationStatus.getInstance(context).getImageLoader());
        else
            holder.image.setImageUrl(ApplicationStatus.profile, ApplicationStatus.getInstance(context).getImageLoader());
        holder.username.setText(comment.getUsername());
        holder.date.setText(comment.getCommentDate());
        holder.comment.setText(comment.getCommentText());

        // Any exception while reading media, for example from a null media list, hides the media
        // view instead of breaking the row.
        try {
            if (comment.getMedia().size() > 0) {
                holder.media.setVisibility(View.VISIBLE);
                // Only the first media item of a comment is shown.
                holder.media.setImageUrl(comment.getMedia().get(0).getMediaURL(), ApplicationStatus.getInstance(context).getImageLoader());
                holder.media.setOnClickListener(listener);
                // The media URL rides in the tag for the shared listener, as with the cover image.
                holder.media.setTag(comment.getMedia().get(0).getMediaURL());

            } else {
                // Hidden with GONE so a recycled row does not keep a previous comment's picture or
                // space.
                holder.media.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            holder.media.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the views of one comment row; filled by newCommentHolder and read by bindComment.
     */
    static class ViewHolder {

        NetworkImageView image;
        TextView username;
        TextView date;
        TextView comment;
        NetworkImageView media;

    }


    /**
     * Inner class holding the header row's views; getView keeps one in the row's tag and in the
     * adapter's field.
     */
    class TrailDetailsCell {

        final NetworkImageView coverImage;
        final TextView title;
        final TextView creatorTxtVw;
        final TextView likeShareTxtVw;
        LinearLayout categoryLnrLyt;
        final ToggleButton moreLessBtn;
        final ExpandableTextView trailDescription;
        Button shareBtn;
        ToggleButton likeBtn;
        final Button joinButton;

        /**
         * Starts false; setJoined is the only method shown that changes it.
         */
        Boolean joined = false;

        TrailDetailsCell(View titleLayout) {
            title = (TextView) titleLayout.findViewById(R.id.trail_details_trail_title);
            coverImage = (NetworkImageView) titleLayout.findViewById(R.id.trail_details_cover_image);
            creatorTxtVw = (TextView) titleLayout.findViewById(R.id.trail_creator);
            likeShareTxtVw = (TextView) titleLayout.findViewById(R.id.trail_like_share);
            categoryLnrLyt = (LinearLayout) titleLayout.findViewById(R.id.categoryLayout);
            joinButton = (Button) titleLayout.findViewById(R.id.trail_details_join_button);
            shareBtn = (Button) titleLayout.findViewById(R.id.shareBtn);
            likeBtn = (ToggleButton) titleLayout.findViewById(R.id.likeBtn);

            trailDescription = (ExpandableTextView) titleLayout.findViewById(R.id.trail_details_trail_description);
            moreLessBtn = (ToggleButton) titleLayout.findViewById(R.id.moreLessBtn);

            if (joined) {
                disableJoinButton();
            }
        }

        /**
         * Once the button is disabled, a later false does not restore it.
         */
        public void setJoined(boolean joined) {
            this.joined = joined;
            if (this.joined) {
                disableJoinButton();
            }
        }

        private void disableJoinButton() {
            // Shows the joined state by dimming the background, changing the text to "Joined" and
            // removing the click listener, so taps do nothing.
            joinButton.setBackgroundColor(Color.parseColor("#88000000"));
            joinButton.setTextColor(Color.parseColor("#1c6dff"));
            joinButton.setText("Joined");
            joinButton.setOnClickListener(null);
        }

    }

    /**
     * Holds a spot row's name view and its clickable container; getView assigns relativeLyt right
     * after construction.
     */
    class SpotDetailsCell {

        private Spot spot;
        final TextView title;
        RelativeLayout relativeLyt;

        SpotDetailsCell(View spotLayout) {
            // Delegates with no spot; setSpot supplies one during binding.
            this(spotLayout, null);
        }

        SpotDetailsCell(View spotLayout, Spot spot) {
            this.spot = spot;
            this.title = (TextView) spotLayout.findViewById(R.id.spot_details_spot_name);
        }

        public Spot getSpot() {
            return spot;
        }

        public void setSpot(Spot spot) {
            this.spot = spot;
        }
    }

}
