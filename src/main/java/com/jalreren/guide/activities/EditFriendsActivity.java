/*
 * Rebuilds the list on every resume, reading the current user and that user's friendsRelation
 * fresh each time. It queries up to 1000 users by username, lists their names as checkable rows,
 * and then queries the relation to tick the rows of existing friends. A tap reads the row's new
 * checked state, adds that user to the relation or removes them, and saves the current user in the
 * background; a failed save is only logged. Rows and mUsers share positions, so a row's index is
 * also its index into mUsers.
 */
package com.jalreren.guide.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.jalreren.guide.R;
import com.jalreren.guide.utils.ParseConstants;

import java.util.List;

/**
 * Lists all users, with the members of the current user's friendsRelation checked. A tap adds or
 * removes that user and saves.
 */
public class EditFriendsActivity extends ListActivity {

	public static final String TAG = EditFriendsActivity.class.getSimpleName();

	protected ParseRelation<ParseUser> mFriendsRelation;
	protected ParseUser mCurrentUser;
	protected List<ParseUser> mUsers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Multiple choice gives each row its own checked state, which addFriendCheckmarks sets and
		// onListItemClick reads.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCurrentUser = ParseUser.getCurrentUser();
		mFriendsRelation = mCurrentUser.getRelation(ParseConstants.KEY_FRIENDS_RELATION);

		ParseQuery<ParseUser> query = ParseUser.getQuery();
		query.orderByAscending(ParseConstants.KEY_USERNAME);
		// Users past the first 1000 by username never appear, so they cannot be added or removed
		// here.
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> users, ParseException e) {
				if (e == null) {
					mUsers = users;
					String[] usernames = new String[mUsers.size()];
					for (int i = 0; i < usernames.length; i++) {
						usernames[i] = mUsers.get(i).getUsername();
					}
					setListAdapter(new ArrayAdapter<String>(EditFriendsActivity.this,
							android.R.layout.simple_list_item_checked, usernames));
					// Called only after mUsers and the adapter are set, because the checkmark
					// callback indexes mUsers by list position.
					addFriendCheckmarks();
				} else {
					Log.e(TAG, e.getMessage());
					AlertDialog.Builder builder = new AlertDialog.Builder(EditFriendsActivity.this);
					builder.setMessage(e.getMessage())
							.setTitle(R.string.error_title)
							.setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
	}

	private void addFriendCheckmarks() {
		mFriendsRelation.getQuery().findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> friends, ParseException e) {
				if (e == null) {
					for (int i = 0; i < mUsers.size(); i++) {
						for (ParseUser friend : friends) {
							// Compares objectIds, so a friend matches the listed user whichever
							// query produced each object. Every user is checked against every
							// friend.
							if (friend.getObjectId().equals(mUsers.get(i).getObjectId())) {
								getListView().setItemChecked(i, true);
							}
						}
					}
				} else {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The list has already toggled the row before this runs, so a checked row means this tap
		// has just added the user.
		if (getListView().isItemChecked(position)) {
			mFriendsRelation.add(mUsers.get(position));
		} else {
			mFriendsRelation.remove(mUsers.get(position));
		}
		mCurrentUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e != null) {
					Log.e(TAG, e.getMessage());
				}
			}
		});
	}
}
