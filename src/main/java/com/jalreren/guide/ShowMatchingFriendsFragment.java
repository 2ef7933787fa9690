/*
 * Shows other users' userinfo rows from a Parse backend in a multi-select grid, where ticking or
 * unticking a cell adds or removes that user in the current user's friendsRelation and saves it in
 * the background. Loading runs as a chain: a userinfo query, then LoadData, which gathers user IDs
 * (and geocodes hometowns on the first load), then a ParseUser query for those IDs, then
 * LoadData1, which builds the list the grid adapter shows. Typing a city or choosing a gender
 * restarts the chain with a filtered query after cancelling the running tasks and queries. The
 * callbacks and tasks share mUsers, loadData, loadData1 and the query fields, and isActive, set in
 * onResume and cleared in onPause, keeps late results away from the views.
 */
package com.jalreren.guide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.appadapter.UserAdapter;
import com.jalreren.guide.uimodel.LocationItem;
import com.jalreren.guide.uimodel.ParseUserWithInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShowMatchingFriendsFragment extends Fragment {
	/**
	 * The fragment's ListView/GridView.
	 */
	protected GridView mGridView;
	protected Button viewFriendsButton;

	protected ParseUser mCurrentUser;
	protected ParseRelation<ParseUser> mFriendsRelation;
	/**
	 * Rebuilt by every LoadData1 run; the click listener reads it by grid position.
	 */
	protected ArrayList<ParseUser> mUsers;
	/**
	 * Filled from the current user's own userinfo row and geocoded by LoadData when its index is
	 * 1; stays empty if that row has no HomeTown.
	 */
	String myCity = "";
	/**
	 * The running tasks of each stage; a new search or onPause cancels them and sets them to null.
	 */
	LoadData loadData;
	LoadData1 loadData1;
	/**
	 * Kept in fields so doSearchByCityOrGender can cancel any query that is still in flight before
	 * it starts a new one.
	 */
	ParseQuery<ParseObject> myInfoQuery;
	ParseQuery<ParseObject> infoQuery;
	ParseQuery<ParseUser> userQuery;
	RelativeLayout progressBar;
	EditText searchText;
	Spinner genderSpinner;

	/**
	 * True between onResume and onPause; task and query callbacks check it before touching the
	 * views.
	 */
	boolean isActive;
	private AdView mAdView;

	// -------------------------------------------------------------------------
	// onViewCreated
	// -------------------------------------------------------------------------
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A permit-all thread policy turns off StrictMode detection for the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_show_matching_friends,
				container, false);
		mGridView = (GridView) rootView.findViewById(R.id.friendsGrid);
		LinearLayout emptyLayout = (LinearLayout) rootView
				.findViewById(R.id.emptyLayout);

		// The grid shows emptyLayout in its place whenever its adapter has no items.
		mGridView.setEmptyView(emptyLayout);

		progressBar = (RelativeLayout) rootView
				.findViewById(R.id.ProgressBarLayout);

		viewFriendsButton = (Button) rootView
				.findViewById(R.id.viewFriendsButton);
		searchText = (EditText) rootView.findViewById(R.id.searchText);
		// Reruns the search after every edit, so each keystroke cancels the previous run and
		// starts a new chain.
		TextWatcher watcher = new TextWatcher() {

			public void onTextChanged(CharSequence s,
									  int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s,
										  int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				doSearchByCityOrGender();
			}

		};
		searchText.addTextChangedListener(watcher);
		genderSpinner = (Spinner) rootView.findViewById(R.id.genderSpinner);
		genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				doSearchByCityOrGender();
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		viewFriendsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				MainActivity.defaultInstance().changeFragment(
						3, null);
			}
		});
		// Load the matching users
		doSearchAndShowMatchingFriends();
		return rootView;
	}

	// -------------------------------------------------------------------------
	// mOnItemClickListener
	// -------------------------------------------------------------------------
	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		// In CHOICE_MODE_MULTIPLE the grid flips the checked state before this listener runs, so
		// isItemChecked already gives the new state.
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			ImageView checkImageView = (ImageView) view
					.findViewById(R.id.checkImageView);
			if (mGridView.isItemChecked(position)) {
				mFriendsRelation.add(mUsers.get(position));
				checkImageView.setVisibility(View.VISIBLE);
			} else {
				mFriendsRelation.remove(mUsers.get(position));
				checkImageView.setVisibility(View.INVISIBLE);
			}
			// Saves the whole current user, including the changed relation; a failure only shows
			// the error message.
			mCurrentUser.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					if (e != null) {
						MainActivity.defaultInstance().showError(e.getMessage());
					}
				}
			});
		}
	};
	Address myLocation;
	/**
	 * Geocodes a place name and keeps the first of up to five matches. If the lookup fails or
	 * finds nothing, it returns a new Address with no coordinates, and getLatitude on that throws
	 * IllegalStateException, which the callers catch. It makes a blocking Geocoder call, so it is
	 * only called from doInBackground.
	 */
	Address findLatLng(String myAddress) {

		Geocoder coder = new Geocoder(MainActivity.defaultInstance());
		Address location = new Address(Locale.getDefault());
		try {
			// May throw an IOException
			List<Address> address = coder.getFromLocationName(myAddress, 5);

			
			// A null list only gets logged here, and address.get(0) then throws; the catch below
			// turns that, an empty list and an IOException into the blank Address.
			if (address == null) {
				Log.d("Test", "############Address not correct #########");
			}
			Address loc = address.get(0);
			if (loc != null)
				location = loc;

		} catch (Exception ex) {

			Log.d("Test", "MY_ERROR : ############Address Not Found");
		}
		return location;
	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6367000 m, with longitude passed
	 * before latitude. The result is rounded to whole metres. Example: two points one degree of
	 * latitude apart on the same meridian give c ≈ 0.017453, so about 111125 m.
	 */
	private double calculateDistance(double fromLong, double fromLat,
									 double toLong, double toLat) {

		double d2r = 0.017453292519943295; // degrees to radians
		double dLong = (toLong - fromLong) * d2r;
		double dLat = (toLat - fromLat) * d2r;
		double a = Math.pow(Math.sin(dLat / 2.0), 2.0)
				+ Math.cos(fromLat * d2r)
				* Math.cos(toLat * d2r) * Math.pow(Math.sin(dLong / 2.0), 2.0);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = 6367000 * c; // metres

		return Math.round(distance);
	}

	private void doSearchByCityOrGender() {

    // Shows the progress bar for the whole chain; the later stages hide it.
    progressBar.setVisibility(View.VISIBLE);

		// setCancel makes doInBackground skip its work if it has not started yet, and cancel(true)
		// stops onPostExecute from running.
		if (loadData != null) {
      loadData.setCancel(true);
			loadData.cancel(true);
			loadData = null;
		}
		if (loadData1 != null) {
			loadData1.setCancel(true);
			loadData1.cancel(true);
			loadData1 = null;
		}
		if (myInfoQuery != null) {
			myInfoQuery.cancel();
		}
		if (infoQuery != null) {
			infoQuery.cancel();
		}
		if (userQuery != null) {
			userQuery.cancel();
		}
		this.infoQuery = ParseQuery.getQuery("userinfo");
		// Position 0 means no gender filter. Every other position is looked up at the same index
		// of gender_arrays, so the spinner entries must line up with that array.
		if (genderSpinner.getSelectedItemPosition() > 0) {
			String gender = MainActivity
					.defaultInstance()
					.getResources()
					.getStringArray(R.array.gender_arrays)[genderSpinner
					.getSelectedItemPosition()];
			infoQuery.whereEqualTo("Gender",
					gender);
		}

		String city = searchText.getText().toString();
		// The city filter applies only from three characters on, and the length counts the
		// untrimmed text. "Pa" filters nothing, while "Par" matches HomeTown values that start
		// with "Par".
		if (!city.trim().equalsIgnoreCase("") && city.length() > 2) {
			infoQuery.whereStartsWith("HomeTown",
					city);
		}

		infoQuery.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> objects, ParseException e) {

				if (e != null) {
					progressBar.setVisibility(View.GONE);
					MainActivity.defaultInstance().showError(e.getMessage());
					return;
				}
				// Replaces any LoadData that an earlier callback started, so only the newest
				// result set goes on. Index 2 skips geocoding.
				if (loadData != null) {
					loadData.cancel(true);
					loadData = null;
				}
				loadData = new LoadData(objects, 2);
				loadData.execute();

			}
		});

	}

	private void doSearchAndShowMatchingFriends() {

    progressBar.setVisibility(View.VISIBLE);

		// Requires a logged-in user, since the relation and the UserId filter are both taken from
		// it.
		mCurrentUser = ParseUser.getCurrentUser();
		mFriendsRelation = mCurrentUser.getRelation("friendsRelation");
		myInfoQuery = ParseQuery.getQuery("userinfo");
		
		myInfoQuery.whereEqualTo("UserId", ParseUser.getCurrentUser().getObjectId());
		myInfoQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					// If several rows match, the last one's HomeTown wins; if none match, myCity
					// keeps its previous value.
					for (ParseObject thisUser : objects) {
						// find the user's hometown
						myCity = thisUser.getString("HomeTown");	
					}
					// set up query
					infoQuery = ParseQuery.getQuery("userinfo");
					
						// This query has no filter, so the first load lists users regardless of
						// city or gender.
						infoQuery.findInBackground(new FindCallback<ParseObject>() {
							public void done(List<ParseObject> objects,ParseException e) {
								if (e != null) {
									progressBar.setVisibility(View.GONE);
									MainActivity.defaultInstance().showError(e.getMessage());
									return;
								}
								if (loadData != null) {
									loadData.cancel(true);
									loadData = null;
								}
								loadData = new LoadData(objects, 1);
								loadData.execute();
							}
						});
					
				} else {
					Log.d("ShowMatchingFriendsFragment.java","Error: " + e.getMessage());
				}
			}
		});

	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onResume() {
		super.onResume();
		isActive = true;

		// A new ad request is made on every resume.
		mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// The grid is looked up from the activity again, and its choice mode and click listener
		// are set here, after onCreateView.
		mGridView = (GridView) getActivity().findViewById(R.id.friendsGrid);
		mGridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
		mGridView.setOnItemClickListener(mOnItemClickListener);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stops both stages; callbacks of Parse queries that are still running see isActive false
		// and drop their results.
		if (loadData != null) {
			loadData.setCancel(true);
			loadData.cancel(true);
			loadData = null;
		}
		if (loadData1 != null) {
			loadData1.setCancel(true);
			loadData1.cancel(true);
			loadData1 = null;
		}
		isActive = false;
	}

	/**
	 * First stage of the load chain: it turns userinfo rows into a list of user IDs, then queries
	 * the matching ParseUser objects and passes them, with the same rows, to LoadData1.
	 */
	class LoadData extends AsyncTask<Void, Void, Void> {
		ArrayList<String> userIDs;
		List<ParseObject> objects;
		int index;
		boolean isCancelled;

		public LoadData(List<ParseObject> objects, int index) {
			this.objects = objects;
			this.index = index;

		}

		public void setCancel(boolean cancel) {
			this.isCancelled = cancel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
      progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("Objects count1 " + objects.size());
			// If cancelled before it runs, userIDs stays null.
			if (!isCancelled) {
				// Index 1 geocodes myCity and each row's HomeTown, one Geocoder call per row. A
				// row whose lookup fails gets coordinates 0.0, 0.0.
				if (index == 1) {
					myLocation = findLatLng(myCity);
					// to sort the location of all user based on hometown
					ArrayList<LocationItem> locations = new ArrayList<LocationItem>();
					for (ParseObject obj : objects) {

						double lat = 0.0, lng = 0.0;
						try {

							Address address = findLatLng(obj
									.getString("HomeTown"));
							lat = address.getLatitude();
							lng = address.getLongitude();

						} catch (Exception e) {
						}

						LocationItem location = new LocationItem(
								obj.getString("UserId"),
								obj.getString("HomeTown"),
								lat, lng);
						locations.add(location);

					}
					// Orders the items by distance from myLocation, nearest first.
					Collections.sort(locations, new LocationComparator()); // object
																			// comes
																			// in
																			// sorted
																			// order

					userIDs = new ArrayList<String>();
					// userIDs follows the order of the query results.
					for (ParseObject obj : objects) {
						userIDs.add(obj
								.getString("UserId"));

					}

				} else {

					userIDs = new ArrayList<String>();
					for (ParseObject obj : objects) {
						userIDs.add(obj
								.getString("UserId"));

					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (!isActive) {
        progressBar.setVisibility(View.GONE);
				return;
			}

			if (isCancelled) {
        progressBar.setVisibility(View.GONE);
				return;
			}

			// Stored in a field so a new search can cancel it.
			userQuery = ParseUser.getQuery();
			userQuery.whereContainedIn("objectId",
					userIDs);

			userQuery.findInBackground(new FindCallback<ParseUser>() {

				public void done(List<ParseUser> users, ParseException e) {

					// When the fragment is paused, it returns without touching the views.
					if (!isActive) {
						return;
					}
					if (e == null) {

						// Cancels a LoadData1 from an earlier result so only one fills the grid.
						if (loadData1 != null) {
							loadData1.cancel(true);
							loadData1.setCancel(true);
							loadData1 = null;
						}
						System.out.println("Objects count2 " + users.size());
						loadData1 = new LoadData1(users, objects);
						loadData1.execute();

						// We found objects!

					} else {
						// Something went wrong.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						builder.setMessage(e.getMessage())
								.setTitle(R.string.error_title)
								.setPositiveButton(android.R.string.ok, null);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			});
		}
	}

	/**
	 * Fills mUsers with the fetched users minus the current user, and shows them in the grid, in
	 * mUsers order, each with its userinfo row. The ID comparison ignores case.
	 */
	class LoadData1 extends AsyncTask<Void, Void, Void> {
		List<ParseUser> users;
		List<ParseObject> infos;
		boolean isCancelled;

		public LoadData1(List<ParseUser> users, List<ParseObject> infos) {
			this.users = users;
			this.infos = infos;

		}

		public void setCancel(boolean cancel) {
			this.isCancelled = cancel;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled) {

				// A new list is assigned each run, on the background thread.
				mUsers = new ArrayList<ParseUser>();
				if (users.size() > 0) {
					for (ParseUser user : users) {
						if (!user.getObjectId().equalsIgnoreCase(
								ParseUser.getCurrentUser().getObjectId()))
							mUsers.add(user);

					}

				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isActive) {
        progressBar.setVisibility(View.GONE);
				return;
			}
			if (isCancelled) {
        progressBar.setVisibility(View.GONE);
				return;
			}
			ArrayList<ParseUserWithInfo> userWithInfos = new ArrayList<ParseUserWithInfo>();
			// Each user is paired with the first info row whose UserId matches; a user with no
			// matching row is left out of the grid.
			for (ParseUser user : mUsers) {
				for (ParseObject info : infos) {
					if (info.getString("UserId").equalsIgnoreCase(user.getObjectId())) {
						userWithInfos.add(new ParseUserWithInfo(user, info, false));
						break;
					}
				}
			}
			// The first run creates the adapter, and later runs refill it, so the grid keeps its
			// adapter across searches.
			if (mGridView.getAdapter() == null) {
				mGridView.setAdapter(new UserAdapter(getActivity(), userWithInfos));
			} else {
				((UserAdapter) mGridView.getAdapter()).refill(userWithInfos);
			}
      progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Orders LocationItems by their distance in whole metres from myLocation, cut to int. If the
	 * distance can't be computed, for example because myLocation has no coordinates, the exception
	 * is caught and the distances not yet computed stay 0. Example: 111125 against 5000 gives a
	 * positive result, so the farther item sorts after.
	 */
	public class LocationComparator implements Comparator<LocationItem> {
		@Override
		public int compare(LocationItem object1, LocationItem object2) {

			int distance1 = 0, distance2 = 0;
			try {
				distance1 = (int) calculateDistance(
						myLocation.getLongitude(),
						myLocation.getLatitude(), object1.getLng(),
						object1.getLat());
				distance2 = (int) calculateDistance(
						myLocation.getLongitude(),
						myLocation.getLatitude(), object2.getLng(),
						object2.getLat());

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Earth distances stay below about 20,000,000 m, so this subtraction cannot overflow
			// an int.
			return distance1 - distance2;

			// Short the object based on distance

		}

	}
}
