/*
 * Shows one other user's profile, chosen by the "userID" and "userEmail" arguments, and drives a
 * single button that either adds that user to the current user's own friends table or opens a
 * Viber chat with them. onCreateView reads the arguments, formats today's date, wires the button
 * and then starts two background queries. getProfileInfo fetches the matching "userinfo" rows, and
 * LoadData copies their fields into the fragment before setValues pushes them into views. The
 * friends-table lookup sets isAdd and the button label. The add path counts the rows already
 * stamped with today's date before saving a new one.
 */
package com.jalreren.guide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.utils.CircleTransform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class UserDetailFragment extends Fragment {

	/**
	 * Taken from the "userID" argument; it filters the userinfo query, is matched against
	 * FriendUserID in the lookup and is saved as FriendUserID when adding.
	 */
	protected String userID;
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
	protected String InfoObjectId;

	/**
	 * Written by LoadData on a background thread and read by setValues and the add click; Email is
	 * copied from userEmail, not read from the userinfo row.
	 */
	protected String FullName, City, ViberID, Email, userEmail;
	RelativeLayout progressBar;

	/**
	 * Set once in onCreateView as two-digit day, two-digit month and four-digit year joined by
	 * slashes; it is both stored as FriendAddedOn and used to find today's rows, so the two must
	 * keep the same format.
	 */
	protected String currentDay;
	protected Button addFriendButton;
	/**
	 * Defaults to false, so until the friends lookup returns, a click takes the Viber branch
	 * rather than the add branch.
	 */
	boolean isAdd;

	@SuppressLint("SimpleDateFormat")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_detail,
				container, false);
		// Both arguments are read once here; the fragment must be created with a bundle carrying
		// them.
		userID = this.getArguments().getString("userID");

		this.userEmail = this.getArguments().getString("userEmail");

		// Calls onto MainActivity.defaultInstance() throughout this class, so the class relies on
		// that activity being available.
		MainActivity.defaultInstance().setProgressBarIndeterminate(false);
		Date date = new Date();
		// Must be assigned before getProfileInfo runs below, since that method shows this overlay
		// straight away.
		this.progressBar = (RelativeLayout) rootView
				.findViewById(R.id.ProgressBarLayout);

		// SimpleDateFormat uses the device's default time zone, so the day boundary used for the
		// daily count follows the device clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		currentDay = dateFormat.format(date);

		this.addFriendButton = (Button) rootView
				.findViewById(R.id.addFriendButton);
		this.addFriendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isAdd) {
					// Query the Friend table to see if any user's Friends are
					// today
					// if friends are today, check if that users have reached 3
					// limit
					// If not reached three, allow the add
					// if reached three, present a popup(user has finished 3
					// friends for the day)

					ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
							"Friends2_" + ParseUser.getCurrentUser().getObjectId());
					System.out.println("CurrentDay " + currentDay);
					// whereContains matches rows whose FriendAddedOn contains today's text, and
					// the rows returned are counted below.
					query.whereContains("FriendAddedOn", currentDay);
					query.findInBackground(new FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> friends, ParseException e) {
							if (e == null) {

								// With three or more rows for today the add is refused; with two
								// rows a third one is saved.
								if (friends != null
										&& friends.size() >= 3) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.defaultInstance());
									builder.setMessage(
											R.string.already_3_user_added)
											.setTitle(R.string.login_error_title)
											.setPositiveButton(
													android.R.string.ok, null);
									AlertDialog dialog = builder.create();
									dialog.show();
								} else {
									// The row goes into the table named "Friends2_" plus the
									// current user's object id, which is the same table the count
									// above and the lookup below read.
									ParseObject friendRow = new ParseObject(
											"Friends2_" + ParseUser.getCurrentUser()
													.getObjectId()
													);
									friendRow.put("FriendName",
											UserDetailFragment.this.FullName);
									friendRow.put("FriendUserID",
											UserDetailFragment.this.userID);
									friendRow.put("FriendViberID",
											UserDetailFragment.this.ViberID);
									friendRow.put("FriendAddedOn",
											UserDetailFragment.this.currentDay);
									friendRow.put("FriendEmail",
											UserDetailFragment.this.Email);

									System.out.println("User "+UserDetailFragment.this.FullName+" "+UserDetailFragment.this.userID+" "+UserDetailFragment.this.ViberID
											+" "+UserDetailFragment.this.currentDay+" "+UserDetailFragment.this.Email+" "+ParseUser.getCurrentUser().getObjectId());

									System.out.println("User "+friendRow.getString("FriendName")+" "+friendRow.getString("FriendUserID")+" "+friendRow.getString("FriendViberID")
											+" "+friendRow.getString("FriendAddedOn")+" "+friendRow.getString("FriendEmail")+" "+ParseUser.getCurrentUser().getObjectId());

									// The save runs in the background; only its success callback
									// flips the button to chat mode, and a failure leaves add mode
									// in place so the user can try again.
									friendRow
											.saveInBackground(new SaveCallback() {
												public void done(
														ParseException e) {
													if (e == null) {
														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity
																		.defaultInstance());
														builder.setMessage(
																R.string.friend_added_successfully)
																.setTitle(
																		R.string.app_name)
																.setPositiveButton(
																		android.R.string.ok,
																		null);
														AlertDialog dialog = builder
																.create();
														dialog.show();
														// Switching the mode here means the next click opens
														// Viber without a new lookup.
														isAdd = false;
														addFriendButton
																.setText("Start chat on Viber");
													} else {

														AlertDialog.Builder builder = new AlertDialog.Builder(
																MainActivity
																		.defaultInstance());
														builder.setMessage(
																"Error:"
																		+ e.getLocalizedMessage())
																.setTitle(
																		R.string.login_error_title)
																.setPositiveButton(
																		android.R.string.ok,
																		null);
														AlertDialog dialog = builder
																.create();
														dialog.show();

													}
												}
											});
								}
							} else {

								// A failed count query is shown as a dialog and nothing is saved.
								AlertDialog.Builder builder = new AlertDialog.Builder(
										MainActivity.defaultInstance());
								builder.setMessage(e.getLocalizedMessage())
										.setTitle(R.string.login_error_title)
										.setPositiveButton(
												android.R.string.ok,
												null);
								AlertDialog dialog = builder.create();
								dialog.show();

							}
						}
					});
				} else {
					// LoadData turns a missing ViberID into an empty string, so empty here means
					// the profile has none; null means no profile row has been loaded.
					if (UserDetailFragment.this.ViberID == null
							|| UserDetailFragment.this.ViberID.isEmpty()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MainActivity.defaultInstance());
						builder.setMessage(R.string.no_viber_id)
								.setTitle(R.string.login_error_title)
								.setPositiveButton(android.R.string.ok, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					} else {

						// Hands the ID to the activity, which opens the chat.
						MainActivity.defaultInstance().openViberApp(UserDetailFragment.this.ViberID);
					}
				}

			}
		});

		getProfileInfo();

		// Sets the button mode: any row already naming this user means they are a friend, and a
		// null or empty result selects add mode. A failed lookup is shown and leaves the mode as is.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
				"Friends2_" + ParseUser.getCurrentUser().getObjectId());
		query.whereContains("FriendUserID", this.userID);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> friends, ParseException e) {
				if (e != null) {
					MainActivity.defaultInstance().showError(e.getMessage());
				} else if (friends == null || friends.size() == 0) {
					isAdd = true;
					addFriendButton.setText("\t\t\t\tAdd Friend\t\t\t\t");
				} else {
					isAdd = false;
					addFriendButton.setText("Start chat on Viber");
				}
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The ad view is looked up in the host activity, not in this fragment's layout, and a new
		// ad is requested on every resume.
		mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Copies the userinfo rows into the fragment's fields off the UI thread, then fills the views
	 * on the UI thread after that.
	 */
	class LoadData extends AsyncTask<Void, Void, Void> {

		List<ParseObject> objects;

		public LoadData(List<ParseObject> objects) {
			this.objects = objects;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown again although getProfileInfo already showed it; onPostExecute is what hides
			// it on success.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// With several matching rows each one overwrites the fields, so the last row wins; an
			// empty list leaves the fields as they were.
			for (ParseObject thisUser : objects) {
				FullName = thisUser.getString("FullName");
				City = thisUser.getString("HomeTown");
				ViberID = thisUser.getString("ViberID");
				if (ViberID == null)
					ViberID = "";
				Email = UserDetailFragment.this.userEmail;
				ParseFile file = thisUser.getParseFile(
						"profilePicture");
				// A profile without a picture leaves the URL null, so setValues loads no image and
				// the placeholder drawable stays in the view.
				pPicture = file == null ? null : file.getUrl();

				InfoObjectId = thisUser.getObjectId();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, where views may be touched, and hides the overlay shown in
			// onPreExecute. A screen that was left meanwhile has no views to fill.
			if (isAdded()) {
				setValues();
			}
			progressBar.setVisibility(View.GONE);

		}

	}

	/**
	 * Shows the overlay and queries userinfo; on success LoadData hides the overlay after filling
	 * the views, and on failure it is hidden here with only a log entry.
	 */
	public void getProfileInfo() {

		this.progressBar.setVisibility(View.VISIBLE);
		Log.d("============", "Retrieved " + userID + " scores");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("userinfo");
		// The row is found by equality on the "UserId" column against this fragment's userID.
		query.whereEqualTo("UserId", userID);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					new LoadData(objects).execute();

				} else {
					Log.d("ProfileFragment.java", "Error: " + e.getMessage());
					progressBar.setVisibility(View.GONE);
				}

			}
		});
	}

	/**
	 * Views are found through getActivity() rather than the fragment's root view, so they must be
	 * in the activity's current view tree, and the method must run on the UI thread.
	 */
	public void setValues() {
		mFullName = (TextView) getActivity().findViewById(R.id.fullnameField);
		mEmail = (TextView) getActivity().findViewById(R.id.emailField);
		mViberID = (TextView) getActivity().findViewById(R.id.viberIDField);
		mCity = (TextView) getActivity().findViewById(R.id.cityField);
		mProfilePicture = (ImageView) getActivity().findViewById(
				R.id.ProfilePicture);

		mFullName.setText(FullName);
		mEmail.setText(Email);
		mViberID.setText(ViberID);
		mCity.setText(City);
		// The picture is resized to 400 by 400 pixels, center-cropped and then cut to a circle by
		// CircleTransform.
		Picasso.with(getActivity()).load(pPicture).resize(400, 400)
				.centerCrop().transform(new CircleTransform())
				.placeholder(R.drawable.avatar_empty).into(mProfilePicture);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opts into options-menu callbacks, though onCreateOptionsMenu below adds no items of its
		// own.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

}
