/*
 * Shows the profile of the user held in the static field user, which must be set before this
 * fragment's view is created. That user's object id selects the "userinfo" row and is matched
 * against FriendUserID in the current user's own "Friends2_" table to choose between add mode and
 * an "Already a Friend" label. In add mode a click hands the user to MainActivity.addFriend; this
 * class makes no daily count and has no chat branch. LoadData copies the row's fields in the
 * background, and setValues shows them only while the fragment is still added.
 */
package com.jalreren.guide;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.utils.CircleTransform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDetailFragment2 extends Fragment {

	protected TextView mViberID;
	protected TextView mEmail;
	protected TextView mFullName;
	protected TextView mPassword;
	protected TextView mCity;
	protected ImageView mProfilePicture;
	protected String mProfilePictureSource;
	protected String pPicture;
	protected Button mUpdateProfile;
	private AdView mAdView;
	/**
	 * Static, so it is shared by every instance; whichever user was assigned last is the one any
	 * new view shows, and it is read again on each click and query.
	 */
	public static ParseUser user;
	protected String InfoObjectId;

	/**
	 * userID holds the username here, not the object id, and is used only in the log line of
	 * getProfileInfo; queries use user.getObjectId() instead.
	 */
	protected String FullName, City, ViberID, Email, userID, userEmail;
	RelativeLayout progressBar;

	protected String currentDay;
	protected Button addFriendButton;
	boolean isAdd;

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_detail,
				container, false);
		this.userID = user.getUsername();

		// Copied into Email by LoadData, so the email shown comes from the ParseUser rather than
		// from the userinfo row.
		this.userEmail = user.getEmail();

		MainActivity.defaultInstance().setProgressBarIndeterminate(false);
		Date date = new Date();
		// Assigned before getProfileInfo runs below, since that method shows this overlay
		// immediately.
		this.progressBar = (RelativeLayout) rootView
				.findViewById(R.id.ProgressBarLayout);

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		this.currentDay = dateFormat.format(date);

		this.addFriendButton = (Button) rootView
				.findViewById(R.id.addFriendButton);
		this.addFriendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// In "Already a Friend" mode, and before the lookup returns while isAdd is still
				// false, a click does nothing.
				if (isAdd) {
					// Passes the shared static user; the mode and label are not changed here after
					// the call.
					MainActivity.defaultInstance().addFriend(UserDetailFragment2.user);

				}

			}
		});

		getProfileInfo();

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"Friends2_" + ParseUser.getCurrentUser().getObjectId());
		// The friend's object id is matched against FriendUserID. A null or empty result selects
		// add mode; a failed query is shown and leaves the button as it is.
		query.whereContains("FriendUserID", user.getObjectId());
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> friends, ParseException e) {
				if (e != null) {
					MainActivity.defaultInstance().showError(e.getMessage());
				} else if (friends == null || friends.size() == 0) {
					UserDetailFragment2.this.isAdd = true;
					UserDetailFragment2.this.addFriendButton.setText("Add Friend");
				} else {
					UserDetailFragment2.this.isAdd = false;
					UserDetailFragment2.this.addFriendButton.setText("Already a Friend");
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad view belongs to the host activity's layout, and each resume requests a fresh ad.
		mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Copies userinfo rows into the fragment's fields off the UI thread, then fills the views on
	 * the UI thread.
	 */
	class LoadData extends AsyncTask<Void, Void, Void> {

		List<ParseObject> objects;

		public LoadData(List<ParseObject> objects) {
			this.objects = objects;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			UserDetailFragment2.this.progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// With several rows each one overwrites the fields, so the last row wins; an empty
			// list leaves them unchanged.
			for (ParseObject thisUser : this.objects) {
				UserDetailFragment2.this.FullName = thisUser.getString("FullName");
				UserDetailFragment2.this.City = thisUser.getString("HomeTown");
				UserDetailFragment2.this.ViberID = thisUser.getString("ViberID");
				if (UserDetailFragment2.this.ViberID == null) UserDetailFragment2.this.ViberID = "";

				UserDetailFragment2.this.Email = UserDetailFragment2.this.userEmail;
				ParseFile file = thisUser.getParseFile(
						"profilePicture");
				// With no picture the URL stays null and setValues falls back on the placeholder
				// drawable.
				UserDetailFragment2.this.pPicture = file == null ? null : file.getUrl();

				UserDetailFragment2.this.InfoObjectId = thisUser.getObjectId();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A screen that was left meanwhile has no views to fill.
			if (isAdded()) {
				setValues();
			}
			UserDetailFragment2.this.progressBar.setVisibility(View.GONE);

		}

	}

	/**
	 * On success the overlay is hidden by LoadData after the views are filled; on failure it is
	 * hidden here and the error is only logged.
	 */
	public void getProfileInfo() {
		this.progressBar.setVisibility(View.VISIBLE);
		Log.d("============", "Retrieved " + this.userID + " scores");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("userinfo");
		// Matches the "UserId" column against the object id, the same key used for FriendUserID in
		// the lookup above.
		query.whereEqualTo("UserId", user.getObjectId());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					new LoadData(objects).execute();

				} else {
					Log.d("ProfileFragment.java", "Error: " + e.getMessage());
					UserDetailFragment2.this.progressBar.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Views are found through the host activity, so this must run on the UI thread while the
	 * fragment is attached.
	 */
	public void setValues() {
		this.mFullName = (TextView) getActivity().findViewById(R.id.fullnameField);
		this.mEmail = (TextView) getActivity().findViewById(R.id.emailField);
		this.mViberID = (TextView) getActivity().findViewById(R.id.viberIDField);
		this.mCity = (TextView) getActivity().findViewById(R.id.cityField);
		this.mProfilePicture = (ImageView) getActivity().findViewById(
				R.id.ProfilePicture);

		this.mFullName.setText(this.FullName);
		this.mEmail.setText(this.Email);
		this.mViberID.setText(this.ViberID);
		this.mCity.setText(this.City);
		// Resizes the picture to 400 by 400 pixels, center-crops it and cuts it to a circle.
		Picasso.with(getActivity()).load(this.pPicture).resize(400, 400)
				.centerCrop().transform(new CircleTransform())
				.placeholder(R.drawable.avatar_empty).into(this.mProfilePicture);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

}
