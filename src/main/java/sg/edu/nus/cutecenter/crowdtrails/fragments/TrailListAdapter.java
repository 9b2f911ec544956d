/*
 * Fills list rows with trail summaries from an ArrayList it holds by reference, so later changes
 * to that list are what getCount and getView read. Each row shows the name, a like count with the
 * creator's first name, a cover image from the trail's URL or a default photo, and a small icon
 * for each category the trail has. Row views are reused when the list view passes one back.
 */
package sg.edu.nus.cutecenter.crowdtrails.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sg.edu.nus.cutecenter.crowdtrails.ApplicationStatus;
import sg.edu.nus.cutecenter.crowdtrails.R;
import sg.edu.nus.cutecenter.crowdtrails.models.Trail;
import sg.edu.nus.cutecenter.crowdtrails.utils.Helper;

class TrailListAdapter extends BaseAdapter { 
	Context context;
	ArrayList<Trail> trailList ;
	LayoutInflater inflater;
	ImageLoader imageLoader;
	
	TrailListAdapter(Context context,  ArrayList<Trail> trailList) {
        this.context = context;
        this.trailList = trailList;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The image loader comes from the app-wide ApplicationStatus instance, so all rows use one
        // loader.
        imageLoader = ApplicationStatus.getInstance(context).getImageLoader();

    }
	
	@Override
	public int getCount() {
		return trailList.size();
	}

	@Override
	public Object getItem(int position) {
		return trailList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled view keeps its old content, so every field below is set again, including the
        // category icons.
        if (convertView == null) {
        	convertView = inflater.inflate(R.layout.cell_trail_list, parent, false);
        }
        
        TextView title = ((TextView)convertView.findViewById(R.id.cell_trail_list_trail_name));
        NetworkImageView trailCover = (NetworkImageView)convertView.findViewById(R.id.trailCover);
        LinearLayout layout = ((LinearLayout) convertView.findViewById(R.id.categoryLayout));
        TextView likeTxtVw = ((TextView) convertView.findViewById(R.id.likeTxtVw));
        
        Trail trail = trailList.get(position);
        title.setText(trail.getName());
        // The like count arrives as a string and is parsed; only counts above 1 get the plural, so
        // "0" reads "0 like" and "3" reads "3 likes". A non-numeric count throws
        // NumberFormatException.
        if(Integer.parseInt(trail.getNumberLikes())>1){
        	likeTxtVw.setText(trail.getNumberLikes()+" likes, created by "+trail.getCreator().getUsFname());
        }else{
        	likeTxtVw.setText(trail.getNumberLikes()+" like, created by "+trail.getCreator().getUsFname());
        }
        
        // A null or empty URL falls back to the shared default trail photo.
        if(trail.getImageURL() != null && !trail.getImageURL().equals("")){
        	trailCover.setImageUrl(trail.getImageURL(), imageLoader);
        }
        else{
        	trailCover.setImageUrl(ApplicationStatus.trailPhoto, imageLoader);
        }
      //set category icons
		TypedArray categoryIcons = context.getResources().obtainTypedArray(R.array.categoryIconsNoText);
		String [] categoryNames = context.getResources().getStringArray(R.array.categoryNames);
		int px = Helper.dpToPixel(25, context);
		LinearLayout.LayoutParams layoutParams = 
	        new LinearLayout.LayoutParams(px, px);
		int margin = Helper.dpToPixel(4, context);
		layoutParams.setMargins(margin, 0, 0, 0);
		// Cleared first because a recycled row may still hold another trail's icons.
		layout.removeAllViews();
        // Icon i pairs with category name i, so both resource arrays must keep the same order.
        // Each matching category adds a 25 dp square icon with a 4 dp left margin, and all icons
        // share one LayoutParams.
        for(int i=0; i<categoryNames.length; i++){
			if(trail.getCategories() != null && trail.getCategories().contains(categoryNames[i])){
		        Drawable d = categoryIcons.getDrawable(i);	        
		        ImageView imgView = new ImageView(context);
		        imgView.setBackgroundDrawable(d);
		        imgView.setLayoutParams(layoutParams);
		        layout.addView(imgView);
			}
		}
		// The TypedArray is recycled once its drawables have been read.
		categoryIcons.recycle();
			      
        return convertView;
	}

}
