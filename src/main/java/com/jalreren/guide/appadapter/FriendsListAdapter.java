/*
 * Binds each ParseUserWithInfo to a friends-list row showing an avatar, a full name, a home town
 * and a tick icon. The avatar is a rounded default image when the user has no profile picture;
 * otherwise it is loaded from the picture's URL. Tapping the tick slides a hidden chat layout in
 * from the right. Tapping that layout's button either passes the username to the main activity or
 * shows an error dialog. refill swaps the list contents in place and redraws.
 */
package com.jalreren.guide.appadapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.jalreren.guide.R;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.uimodel.ParseUserWithInfo;
import com.jalreren.guide.utils.ImageLoader;
import com.jalreren.guide.utils.ParseConstants;
import com.jalreren.guide.utils.RoundImage;

import java.util.List;

public class FriendsListAdapter extends ArrayAdapter<ParseUserWithInfo> {

	protected Context mContext;
	/**
	 * The same List object passed to super, so changing it here also changes what ArrayAdapter
	 * counts and returns.
	 */
	protected List<ParseUserWithInfo> mUsers;

	public FriendsListAdapter(Context context, List<ParseUserWithInfo> users) {

		super(context, R.layout.message_item, users);
		mContext = context;
		mUsers = users;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated for every position and convertView is not read, so no state from
		// an earlier row carries over.
		View view = LayoutInflater.from(mContext).inflate(R.layout.friends_list_item, null);
		
		final ViewHolder holder = new ViewHolder();
		holder.userImageView = (ImageView) view.findViewById(R.id.avatarImageView);
		holder.nameLabel = (TextView) view.findViewById(R.id.nameLabel);
		holder.subLabel = (TextView) view.findViewById(R.id.subLabel);
		holder.checkImageView = (ImageView) view.findViewById(R.id.messageIcon);
	
		// The ParseUser supplies the picture and username, while the separate userInfo object
		// supplies the name and city.
		final ParseUser user = mUsers.get(position).getUser();

		ParseFile thePhoto = user.getParseFile(ParseConstants.KEY_PROFILE_PICTURE);
		// A null file means the user has no profile picture, so the bundled empty avatar is
		// decoded and wrapped in RoundImage.
		if (thePhoto == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.defaultInstance().getResources(), R.drawable.avatar_empty);
			 RoundImage roundImage = new RoundImage(bitmap);
			 holder.userImageView.setImageDrawable(roundImage);
		}
		else {
			String uPhoto = thePhoto.getUrl();
			// A new ImageLoader is built per row and shows the avatar_empty placeholder until the
			// URL image is set into the view.
			ImageLoader loader = new ImageLoader(mContext);
		    loader.DisplayImage(uPhoto, R.drawable.avatar_empty, holder.userImageView);
		}
		
		holder.nameLabel.setText(mUsers.get(position).getUserInfo().getString(ParseConstants.TYPE_INFO_FULLNAME));
		String city = mUsers.get(position).getUserInfo().getString(ParseConstants.TYPE_INFO_CITY);
		
		holder.checkImageView.setImageResource(R.drawable.tick_icon);
		// GONE removes the sub label from the layout when the city is null or ""; the row is
		// freshly inflated, so it never needs making visible again.
		if (city != null && !city.isEmpty())
		 holder.subLabel.setText(city);
		else 
			holder.subLabel.setVisibility(View.GONE);
		
    	// Declared final so the tick listener below can show this row's own chat layout.
    	final RelativeLayout chatLayout = (RelativeLayout ) view.findViewById(R.id.connectToChatLayout);
		ImageButton connectButton = (ImageButton) view.findViewById(R.id.connectToChatButton);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String viberID = user.getUsername();
    			// An empty username gets the error dialog, built on the main activity instance
    			// rather than the adapter's context.
    			if (viberID.isEmpty()) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.defaultInstance());
    				builder.setMessage(R.string.no_viber_id).setTitle(R.string.login_error_title)
			       .setPositiveButton(android.R.string.ok, null);		
    				AlertDialog dialog = builder.create();
	    		    dialog.show();   		
    			}
    			else MainActivity.defaultInstance().openViberApp(viberID);
			}
			
		});
		
		
		holder.checkImageView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
			 // The layout is made visible before the animation is attached, so it is drawn while
			 // sliding in.
			 chatLayout.setVisibility(View.VISIBLE);
			 chatLayout.setAnimation(inFromRightAnimation());
			
			}
			 
		 });
		return view;
	}

	/**
	 * Only gathers this call's views locally; this adapter never stores it on the row as a tag.
	 */
	private static class ViewHolder {
		ImageView userImageView;
		TextView nameLabel;
		TextView subLabel;
		ImageView checkImageView;
	}
	/**
	 * Clears, then copies, the shared list. Passing the adapter's own list as users would leave it
	 * empty, because clear runs first.
	 */
	public void refill(List<ParseUserWithInfo> users) {
		mUsers.clear();
		mUsers.addAll(users);
		notifyDataSetChanged();
	}
	
	/**
	 * fromX 1.0 relative to the parent starts the view one full parent width to the right, and toX
	 * 0.0 ends it at its laid-out place. The slide lasts 500 ms and speeds up towards the end.
	 */
	private Animation inFromRightAnimation() {

		Animation inFromRight = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
		Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;

		} 

		private Animation outToRightAnimation() {
			Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
			);
			outtoRight.setDuration(500);
			outtoRight.setInterpolator(new AccelerateInterpolator());
			return outtoRight;

			}
	
}
