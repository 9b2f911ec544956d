/*
 * Turns two data sources into a two-section list for a pinned-header list view. Section 0 lists
 * trails visited from a JSON array, and section 1 lists comments from a list. The base adapter
 * asks for per-section counts and views. Each row is filled through a small holder class that
 * looks up its text views from the freshly inflated cell. Each section header shows a fixed title.
 */
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Comment;

public class SectionedAdapter extends SectionedBaseAdapter {

	JSONArray trailsVisitedArray;
	ArrayList<Comment> commentArray;

	public SectionedAdapter(JSONArray trailsVisitedArray, ArrayList<Comment> commentArray) {
		this.trailsVisitedArray = trailsVisitedArray;
		this.commentArray = commentArray;
	}

	/**
	 * Only section 1 gives back an item; section 0 rows return null, so callers cannot get a trail
	 * object from here.
	 */
	public Object getItem(int section, int position) {
		if (section == 0)
			return null;
		else
			return commentArray.get(position);
	}

	public long getItemId(int section, int position) {
		return 0;
	}

	public int getSectionCount() {
		return 2;
	}

	/**
	 * Any section other than 0 is counted from the comment list, which with two sections means
	 * only section 1.
	 */
	public int getCountForSection(int section) {
		if (section == 0)
			return trailsVisitedArray.length();
		else
			return commentArray.size();
	}

	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each trail entry needs a nested "trail" object with "trailName" and a top-level
		// "joinedTime"; if either is missing, the JSONException is printed and the row keeps
		// whatever text the layout defines.
		if (section == 0) { // trails visited
			view = inflater.inflate(R.layout.cell_profile_trails_visited, null);
			TrailsVisitedCell trailsVisitedCell = new TrailsVisitedCell(view);
			try {
				JSONObject trailVisited = (JSONObject) trailsVisitedArray.get(position);
				trailsVisitedCell.title.setText(((JSONObject) trailVisited.get("trail")).getString("trailName"));
				trailsVisitedCell.date.setText(trailVisited.getString("joinedTime"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (section == 1) { // comments
			view = inflater.inflate(R.layout.cell_profile_comments, null);
			CommentsFromUserCell commentsFromUserCell = new CommentsFromUserCell(view);
			Comment comment = commentArray.get(position);
			commentsFromUserCell.trail.setText(comment.getTrailName());
			commentsFromUserCell.date.setText(comment.getCommentDate());
			commentsFromUserCell.comment.setText(comment.getCommentText());
		}
		return view;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LinearLayout layout = null;
		// A recycled header is reused and only its title text is replaced, so the cast relies on
		// the header layout's root being a LinearLayout.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			layout = (LinearLayout) inflater.inflate(R.layout.header_pinned_header_listview, null);
		} else {
			layout = (LinearLayout) convertView;
		}

		if (section == 0) {
			((TextView) layout.findViewById(R.id.textItem)).setText("Trails visited");
		} else
			((TextView) layout.findViewById(R.id.textItem)).setText("Comments");
		return layout;
	}

	/**
	 * Holds the name and date text views of a trail row, found once in the inflated cell.
	 */
	static class TrailsVisitedCell {
		final TextView title;
		final TextView date;

		TrailsVisitedCell(View v) {
			title = (TextView) v.findViewById(R.id.cell_profile_trails_visited_trail_name);
			date = (TextView) v.findViewById(R.id.cell_profile_trails_visited_date);
		}
	}

	/**
	 * Holds the trail name, date and comment text views of a comment row.
	 */
	static class CommentsFromUserCell {
		final TextView date;
		final TextView trail;
		final TextView comment;

		CommentsFromUserCell(View v) {
			trail = (TextView) v.findViewById(R.id.cell_profile_comments_trail_name);
			date = (TextView) v.findViewById(R.id.cell_profile_comments_date);
			comment = (TextView) v.findViewById(R.id.cell_profile_comments_comment);
		}
	}

}
