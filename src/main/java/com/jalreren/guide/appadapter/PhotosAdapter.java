/*
 * Shows photo ParseObjects in a GridView, recycling row views through a ViewHolder stored as the
 * view's tag. Picasso loads each photo's file URL, resized to 400x400 and center-cropped, with
 * avatar_empty as the placeholder. The sender name fills the label. A check icon appears when the
 * grid marks that position checked. Tapping the image starts ViewImageActivity with the URL under
 * the extra "image".
 */
package com.jalreren.guide.appadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.squareup.picasso.Picasso;
import com.jalreren.guide.R;
import com.jalreren.guide.activities.ViewImageActivity;
import com.jalreren.guide.utils.ParseConstants;

import java.util.List;

public class PhotosAdapter extends ArrayAdapter<ParseObject> {

	protected Context mContext;
	protected List<ParseObject> mPhotos;

	public PhotosAdapter(Context context, List<ParseObject> photos) {

		super(context, R.layout.message_item, photos);
		mContext = context;
		mPhotos = photos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means nothing to recycle, so the row is inflated and its holder is
		// attached. Otherwise the existing holder is read back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.user_item, null);
			holder = new ViewHolder();
			holder.userImageView = (ImageView) convertView.findViewById(R.id.userImageView);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.nameLabel);
			holder.checkImageView = (ImageView) convertView.findViewById(R.id.checkImageView);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		final ParseObject photo = mPhotos.get(position);
		// Each photo object must hold a file under KEY_FILE, because getUrl is called with no null
		// check.
		final String thePhoto = photo.getParseFile(ParseConstants.KEY_FILE).getUrl();
		Picasso.with(mContext).load(thePhoto).resize(400, 400).
            centerCrop().
            placeholder(R.drawable.avatar_empty).
            into(holder.userImageView); 
		
		// The listener is set again on every bind so a recycled view opens the current photo, not
		// the one it showed before.
		holder.userImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent theImage = new Intent(mContext, ViewImageActivity.class);
				theImage.putExtra("image", thePhoto);
				mContext.startActivity(theImage);
				
			}
		});
		
		holder.nameLabel.setText(photo.getString(ParseConstants.KEY_SENDER_NAME));
		
		// The parent must be a GridView, or this cast throws ClassCastException.
		GridView gridView = (GridView) parent;
		// Both branches set the visibility, because a recycled view may still carry the last row's
		// state. INVISIBLE keeps the icon's space, so rows keep their layout.
		if (gridView.isItemChecked(position))
			holder.checkImageView.setVisibility(View.VISIBLE);
		else
			holder.checkImageView.setVisibility(View.INVISIBLE);
		
		return convertView;
	}

	private static class ViewHolder {
		ImageView userImageView;
		TextView nameLabel;
		ImageView checkImageView;
	}
	public void refill(List<ParseObject> photos) {
		mPhotos.clear();
		mPhotos.addAll(photos);
		notifyDataSetChanged();
	}
}
