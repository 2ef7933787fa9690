/*
 * Binds search results, as ParseUserWithInfo entries, to rows with an avatar, a full name, a home
 * town and an icon for friend or not-friend status. Avatars come from the profile picture URL
 * through Picasso, or from an unrounded default bitmap. Tapping a row stores the chosen ParseUser
 * in the static field UserDetailFragment2.user and asks the main activity to switch to fragment 2.
 * refill replaces the shared list contents in place.
 */
package com.jalreren.guide.appadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.jalreren.guide.R;
import com.jalreren.guide.UserDetailFragment2;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.uimodel.ParseUserWithInfo;
import com.jalreren.guide.utils.ParseConstants;

import java.util.List;

public class SearchFriendsListAdapter extends ArrayAdapter<ParseUserWithInfo> {

		protected Context mContext;
		protected List<ParseUserWithInfo> mUsers;

		public SearchFriendsListAdapter(Context context,
				List<ParseUserWithInfo> users) {

			super(context, R.layout.friends_list_item, users);
			mContext = context;
			mUsers = users;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every call inflates a new row and never reads convertView, so the holder set as the
			// tag below is never read back here.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.friends_list_item_new, null);

			final ViewHolder holder = new ViewHolder();
			holder.userImageView = (ImageView) view
					.findViewById(R.id.avatarImageView);
			holder.nameLabel = (TextView) view.findViewById(R.id.nameLabel);
			holder.subLabel = (TextView) view.findViewById(R.id.subLabel);
			holder.checkImageView = (ImageView) view
					.findViewById(R.id.messageIcon);

			view.setTag(holder);
			final ParseUser user = mUsers.get(position).getUser();

			ParseFile thePhoto = user
					.getParseFile(ParseConstants.KEY_PROFILE_PICTURE);
			if (thePhoto == null) {
				Bitmap bitmap = BitmapFactory.decodeResource(MainActivity.defaultInstance()
						.getResources(), R.drawable.avatar_empty);
				// Unlike the friends list, the default avatar is set as a plain bitmap with no
				// rounding.
				holder.userImageView.setImageBitmap(bitmap);
			} else {
				String uPhoto = thePhoto.getUrl();
				
				 Picasso.with(mContext).load(uPhoto).resize(400, 400).
		            centerCrop().
		            placeholder(R.drawable.avatar_empty).
		            into(holder.userImageView);  
			}
			holder.nameLabel.setText(mUsers.get(position).getUserInfo()
					.getString(ParseConstants.TYPE_INFO_FULLNAME));
			String city = mUsers.get(position).getUserInfo().getString(
					ParseConstants.TYPE_INFO_CITY);

			// A null or empty city hides the sub label with GONE, removing it from the row's
			// height.
			if (city != null && !city.isEmpty())
				holder.subLabel.setText(city);
			else
				holder.subLabel.setVisibility(View.GONE);
			// isFriend picks between friend_added and friend_not_added, so the flag must be
			// current when the list is bound.
			if (mUsers.get(position).isFriend())
				holder.checkImageView
						.setImageResource(R.drawable.friend_added);
			else
				holder.checkImageView
						.setImageResource(R.drawable.friend_not_added);
			view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static field must be set before changeFragment, as the fragment reads its
				// user from there and not from an argument, which is passed as null.
				UserDetailFragment2.user = user;
				MainActivity.defaultInstance().changeFragment(2, null);
			}
        	});

			return view;
		}

		private class ViewHolder {
			ImageView userImageView;
			TextView nameLabel;
			TextView subLabel;
			ImageView checkImageView;
		}

		/**
		 * Clears and refills the list shared with ArrayAdapter, then notifies it to redraw.
		 * Passing this adapter's own list leaves it empty.
		 */
		public void refill(List<ParseUserWithInfo> users) {
			mUsers.clear();
			mUsers.addAll(users);
			notifyDataSetChanged();
		}
}
