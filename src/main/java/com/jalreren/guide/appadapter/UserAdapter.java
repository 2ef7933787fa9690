/*
 * Binds ParseUserWithInfo items into recycled user_item rows. A ViewHolder kept in the row's tag
 * lets a recycled row skip the view lookups. The picture comes from the user's profile-picture
 * file and the name from the info object's full-name field. The check mark copies the grid's
 * checked state at that position. refill swaps the contents of the list that both the base adapter
 * and mUsers hold.
 */
package com.jalreren.guide.appadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.squareup.picasso.Picasso;
import com.jalreren.guide.R;
import com.jalreren.guide.uimodel.ParseUserWithInfo;
import com.jalreren.guide.utils.ParseConstants;

import java.util.List;

/**
 * Grid of users: profile picture (or the empty avatar), full name, and a check mark for the
 * grid's checked state.
 */
public class UserAdapter extends ArrayAdapter<ParseUserWithInfo> {

	protected Context mContext;
	protected List<ParseUserWithInfo> mUsers;

	public UserAdapter(Context context, List<ParseUserWithInfo> users) {
		super(context, R.layout.user_item, users);
		mContext = context;
		mUsers = users;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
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
		ParseUserWithInfo user = mUsers.get(position);
		ParseFile thePhoto = user.getUser().getParseFile(ParseConstants.KEY_PROFILE_PICTURE);
		// Without a picture Picasso loads nothing and shows the placeholder.
		Picasso.with(mContext).load(thePhoto == null ? null : thePhoto.getUrl()).resize(400, 400).
            centerCrop().
            placeholder(R.drawable.avatar_empty).
            into(holder.userImageView);

		holder.nameLabel.setText(user.getUserInfo().getString(ParseConstants.TYPE_INFO_FULLNAME));

		// The cast assumes the adapter sits in a GridView; any other parent throws
		// ClassCastException. The check mark is read only when the row is bound, so a new check
		// shows once the grid rebinds that row.
		GridView gridView = (GridView) parent;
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

	/**
	 * Replaces the contents of the shared list in place and redraws.
	 */
	public void refill(List<ParseUserWithInfo> users) {
		// Refilling the same list object keeps the base adapter and mUsers in step.
		// notifyDataSetChanged then makes the grid rebind its rows.
		mUsers.clear();
		mUsers.addAll(users);
		notifyDataSetChanged();
	}
}
