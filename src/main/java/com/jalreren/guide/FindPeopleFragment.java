/*
 * Shows a grid of other users found through a chain of Parse queries. Every search goes through
 * doSearchByCityOrGender: the initial load, the three filter buttons and the search button. It
 * first cancels any work still in flight, then queries the "userinfo" class and hands the rows to
 * LoadData. LoadData collects their UserId values and fetches the matching users. LoadData1 then
 * drops the current user, reads the current user's "Friends2_" class, and pairs each user with an
 * info row and a friend flag before filling the grid. The fields mUserInfo, mUsers, loadData and
 * loadData1 are shared across these steps, so a new search must cancel the old tasks before
 * starting its own.
 */
package com.jalreren.guide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.jalreren.guide.activities.EditFriendsActivity;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.appadapter.SearchFriendsListAdapter;
import com.jalreren.guide.uimodel.ParseUserWithInfo;

import java.util.ArrayList;
import java.util.List;

public class FindPeopleFragment extends Fragment{

	protected GridView mGridView;
	protected ImageView suggestedFriendsImage;
	/**
	 * Written by LoadData1 on a worker thread and read later by the "Friends2_" callback on the
	 * main thread.
	 */
	protected List<ParseUser> mUsers;
	protected String finalFriendName;
	/**
	 * Replaced by each LoadData constructor. The pairing loop removes rows from it as they match,
	 * so it shrinks during a pass.
	 */
	List<ParseObject> mUserInfo;

	Button searchButton;
	Button search_filter_1, search_filter_2, search_filter_3, search_filter_4;
	EditText searchText;
	/**
	 * These are the tasks of the newest search. doSearchByCityOrGender flags, cancels and nulls
	 * them so a stale chain stops before it reaches the grid.
	 */
	LoadData loadData;
	LoadData1 loadData1;


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A permit-all thread policy means StrictMode flags nothing that runs on this thread
		// afterwards.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		StrictMode.setThreadPolicy(policy);

	}
	
	
	ParseQuery<ParseUser> query;
	/**
	 * These are kept as fields so the next search can cancel them before it replaces them.
	 */
	ParseQuery<ParseObject> infoQuery;
	ParseQuery<ParseUser> userQuery;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_find_people, container, false);
		
		mGridView = (GridView) rootView.findViewById(R.id.friendsGridView);
		
		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText("SEARCH FRIENDS");
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.search_frnd_icon);
		
		
		final ImageView menuIcon = (ImageView) rootView.findViewById(R.id.menu_icon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  // The popup is anchored to the menu icon and uses the activity from
				  // MainActivity.defaultInstance() as its context.
				  PopupMenu popup = new PopupMenu(MainActivity.defaultInstance(),menuIcon);
		          //Inflating the Popup using xml file
		          popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
		 
		         
		          //registering popup with OnMenuItemClickListener
		          popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		              public boolean onMenuItemClick(MenuItem item) {
		                  int id = item.getItemId();
		              	
		              	switch (id) {
						case R.id.action_edit_friends:
							Intent editFriends = new Intent(MainActivity.defaultInstance(),
									EditFriendsActivity.class);
							startActivity(editFriends);
							break;
						case R.id.action_camera:
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.defaultInstance()); 
						       // The item list comes from R.array.camera_choices, and a tap is
						       // handled by MainActivity's mDialogListener.
						       builder.setItems(R.array.camera_choices, MainActivity.defaultInstance().mDialogListener);
						       AlertDialog dialog = builder.create();
						       dialog.show();
						       break;
						}
		              	
		             
		              	
		                // Returns true for every item, including ids the switch ignores, so each
		                // click counts as consumed.
		                return true;
		              }
		            });
		         
		          popup.show();//showing popup menu
			}
		});
		// Filter 1 runs search type 0 (no filter), filter 2 runs type 1 (Male) and filter 3 runs
		// type 2 (Female).
		search_filter_1 = (Button) rootView.findViewById(R.id.search_filter_1);
		search_filter_2 = (Button) rootView.findViewById(R.id.search_filter_2);
		search_filter_3 = (Button) rootView.findViewById(R.id.search_filter_3);

		searchButton = (Button) rootView.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Type 4 builds its query from the search box text. An interstitial ad is also
				// requested on every press.
				doSearchByCityOrGender(4); 
				showFullScreenAd();
			}
		});

		search_filter_1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen filter gets a transparent background and the other two get
				// active_row_bg, which marks the active filter.
				search_filter_1.setBackgroundResource(android.R.color.transparent);
				search_filter_2.setBackgroundResource(R.drawable.active_row_bg);
				search_filter_3.setBackgroundResource(R.drawable.active_row_bg);
				
				doSearchByCityOrGender(0); 

			}
		});

		search_filter_2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search_filter_1.setBackgroundResource(R.drawable.active_row_bg);
				search_filter_2.setBackgroundResource(android.R.color.transparent);
				search_filter_3.setBackgroundResource(R.drawable.active_row_bg);

				doSearchByCityOrGender(1); 

			}
		});

		search_filter_3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Perform action on clicks
				search_filter_1.setBackgroundResource(R.drawable.active_row_bg);
				search_filter_2.setBackgroundResource(R.drawable.active_row_bg);
				search_filter_3.setBackgroundResource(android.R.color.transparent);
				
				doSearchByCityOrGender(2); 

			}
		});

		LinearLayout emptyLayout =(LinearLayout) rootView.findViewById(R.id.emptyLayout); 
		// The GridView shows emptyLayout in its place whenever the adapter holds no items.
		mGridView.setEmptyView(emptyLayout);
		searchText = (EditText) rootView.findViewById(R.id.searchText);

		// The first load uses type 0, so the userinfo query carries no constraint.
		doSearchByCityOrGender(0); 
		return rootView;
	}
	
	private InterstitialAd fullScreenAd;
    private AdRequest fullScreenRequest;
	
    /**
     * Each call builds a new ad and a new request. The ad is shown from onAdLoaded, so it appears
     * only after it has loaded.
     */
    private void showFullScreenAd() {
        
        fullScreenAd = new InterstitialAd(getActivity());
        fullScreenAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
        fullScreenRequest = new AdRequest.Builder().build();
        fullScreenAd.loadAd(fullScreenRequest);
        fullScreenAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                fullScreenAd.show();
            }
        });
    }
	
	/**
	 * Type codes are 0 for no filter, 1 for Gender Male, 2 for Gender Female, 3 for the current
	 * user's HomeTown prefix and 4 for the search box text. Any other value builds the same query
	 * as 0.
	 */
	private void doSearchByCityOrGender(int type) { 

		System.out.println("doSearchByCityOrGender");
		MainActivity.defaultInstance().showProgressBar();
		if(loadData != null) {
			// AsyncTask.cancel stops onPostExecute, but it cannot reach Parse callbacks that are
			// already queued. The setCancel flag is what those later callbacks read.
			loadData.setCancel(true);
			loadData.cancel(true);
			loadData = null;
		}
		if(loadData1 != null) {
			loadData1.setCancel(true);
			loadData1.cancel(true);
			loadData1 = null;
		}
		// Cancels pending Parse queries so their callbacks do not start tasks for a search the
		// user has replaced.
		if(query != null) {
			query.cancel();
		}
		if(infoQuery != null) {
			infoQuery.cancel();
		}
		if(userQuery != null) {
			userQuery.cancel();
		}
		// Each search builds a new userinfo query. For types 0, 1, 2 and 4 the shared
		// findInBackground below runs it.
		infoQuery = ParseQuery.getQuery("userinfo"); 

		if(type == 1) { 
			infoQuery.whereEqualTo("Gender", "Male"); 
		} else if(type == 2) { 
			infoQuery.whereEqualTo("Gender", "Female"); 
		} else if(type == 3) { 
			// Type 3 first looks up the current user's own userinfo row and takes its HomeTown. It
			// then finds rows whose HomeTown starts with that value. The current user's own row
			// matches too, and LoadData1 removes that user later. If the lookup fails or finds no
			// row, the chain stops there.
			ParseQuery<ParseObject> myQuery = ParseQuery.getQuery("userinfo"); 
			myQuery.whereEqualTo("UserId", ParseUser.getCurrentUser()
					.getObjectId()); 

			myQuery.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> objects,
						ParseException e) {


					if (e == null) {
						if ((objects != null) && (objects.size() > 0)) {
							String city = objects.get(0).getString("HomeTown");

							infoQuery.whereStartsWith("HomeTown", city);
							infoQuery.findInBackground(new FindCallback<ParseObject>() {
								public void done(List<ParseObject> objects,
										ParseException e) {
									if (e != null) {
										MainActivity.defaultInstance().hideProgressBar();
										MainActivity.defaultInstance().showError(e.getMessage());
										return;
									}
									// Replaces any earlier LoadData so that only one task feeds
									// the grid.
									if(loadData != null) {
										loadData.cancel(true);
										loadData = null;
									}
									loadData = new LoadData(objects);
									loadData.execute();
								}
							}); 

						}
					}
				}

			});

			// Returns so the shared query below does not also run for type 3.
			return;
		} else if(type == 4) { 
			// Blank text, or text of two characters or fewer, adds no constraint, for example
			// "ab". "female" in any case matches Gender Female. Other text such as "Lon" becomes
			// HomeTown starts-with "Lon". The length check uses the untrimmed text, so "  a"
			// passes.
			String city = searchText.getText().toString(); 

			if (!city.trim().equalsIgnoreCase("")) {
				if(city.length() > 2) { 
					if ((city.equalsIgnoreCase("Male"))) {
						infoQuery.whereEqualTo("Gender", "Male");
					} else if((city.equalsIgnoreCase("Female"))) {
						infoQuery.whereEqualTo("Gender", "Female");
					} else {
						infoQuery.whereStartsWith("HomeTown", city);
					}
				}

			}
		}


		// This is the completion for types 0, 1, 2 and 4. On success it hands the rows to a new
		// LoadData.
		infoQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects,
					ParseException e) {
				if (e != null) {
					MainActivity.defaultInstance().hideProgressBar();
					MainActivity.defaultInstance().showError(e.getMessage());
					return;
				}
				System.out.println("Objects count "+objects.size());
				if(loadData != null) {
					loadData.cancel(true);
					loadData = null;
				}
				loadData = new LoadData(objects);
				loadData.execute();
			}
		});
	}


	@Override
	@SuppressLint("DefaultLocale")
	public void onResume() {
		super.onResume();
		
		//Loading Ads
		mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		mGridView = (GridView)getActivity().findViewById(R.id.friendsGridView);

	}
	
	private AdView mAdView;
	
	/**
	 * LoadData is the second step. It turns userinfo rows into the user ids to fetch, then fetches
	 * those users.
	 */
	class LoadData extends AsyncTask<Void, Void, Void> {
		boolean isCancelled;
		ArrayList<String> userIDs;

		/**
		 * Sets the fragment's mUserInfo rather than a field of the task. The later pairing step in
		 * LoadData1 reads that shared list.
		 */
		public LoadData(List<ParseObject> objects) {
			mUserInfo = objects;
		}

		public void setCancel(boolean cancel) {
			this.isCancelled = cancel;
		}
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity.defaultInstance().showProgressBar();
		}

		/**
		 * Collects each row's UserId in row order and keeps duplicates.
		 */
		protected Void doInBackground(Void... params) {
			if(!isCancelled) {
				userIDs = new ArrayList<String>();
				for(ParseObject obj : mUserInfo) {
					userIDs.add(obj.getString("UserId"));
				}
			}
			return null;
		}

		/**
		 * Runs on the main thread. It asks for users whose objectId is in userIDs, and on success
		 * passes them to a new LoadData1.
		 */
		protected void onPostExecute(Void result) { 
			super.onPostExecute(result);
			if(isCancelled) {
				MainActivity.defaultInstance().hideProgressBar();
			} else {
				userQuery = ParseUser.getQuery();
				userQuery.whereContainedIn("objectId", userIDs);
				userQuery.findInBackground(new FindCallback<ParseUser>() {
					public void done(List<ParseUser> users, ParseException e) {
						// users may be null when e is set, so the log guards the size call.
						System.out.println("Users count "+(users != null ? users.size() : 0));
						if (e == null) {
							if(loadData1 != null) {
								loadData1.cancel(true);
								loadData1.setCancel(true);
								loadData1 = null;
							}
							System.out.println("Objects count2 "+users.size());
							loadData1 = new LoadData1(users);
							loadData1.execute();
						} else {

							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.defaultInstance());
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

	}

	/**
	 * LoadData1 is the last step. It drops the current user, reads the friend rows and fills the
	 * grid.
	 */
	class LoadData1 extends AsyncTask<Void, Void, Void> {
		List<ParseUser> users;
		boolean isCancelled;
		public LoadData1(List<ParseUser> users) {
			this.users = users;
		}

		public void setCancel(boolean cancel) {
			this.isCancelled = cancel;
		}
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Compares objectIds without regard to case. When the flag is already set, mUsers keeps
		 * the previous search's list.
		 */
		protected Void doInBackground(Void... params) {
			if(!isCancelled) {
				// Leave the current user out of the results
				mUsers = new ArrayList<ParseUser>();
				if (users.size() > 0) {
					for (ParseUser user : users) {
						if(!user.getObjectId().equalsIgnoreCase(ParseUser
								.getCurrentUser().getObjectId()))
							mUsers.add(user);
					}
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if(isCancelled) {
				MainActivity.defaultInstance().hideProgressBar();
			} else {
				// The class name is built per user, for example "Friends2_abc" for objectId "abc".
				// Each row's FriendUserID names one friend.
				ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Friends2_"+ParseUser.getCurrentUser().getObjectId());
				query.findInBackground(new FindCallback<ParseObject>() {

					@Override
					public void done(List<ParseObject> friends, ParseException e) {
						// A newer search has cancelled this one and now owns mUsers, mUserInfo and
						// the grid.
						if (isCancelled) {
							return;
						}
						ArrayList<ParseUserWithInfo> userWithInfos = new ArrayList<>();
						// When friends is null or empty, every entry gets a friend flag of false.
						boolean hasFriends = (friends!=null && friends.size()>0);
						
						// Each user takes the first info row whose UserId matches its objectId,
						// and users with no row are left out. Each remove is followed at once by
						// break, so the for-each loop never advances an iterator over a changed
						// list. Example: users [A,B], infos [B,A] and friends [A] give [A friend,
						// B not friend].
						for(ParseUser user:mUsers) {
							for(ParseObject info:mUserInfo) {
								if(info.getString("UserId").equalsIgnoreCase(user.getObjectId())) {
									mUserInfo.remove(info);
									boolean thisFriendExists=false;
									if(hasFriends) {
										for(ParseObject friend:friends) {
											if(user.getObjectId().equalsIgnoreCase
													(friend.getString("FriendUserID"))) {
												thisFriendExists=true;
												friends.remove(friend);
												break;
											}
										}
									}
									ParseUserWithInfo userWithInfo = new ParseUserWithInfo(user, info, thisFriendExists);
									userWithInfos.add(userWithInfo);
									break;
								}
							}
						}

						// The first result creates the adapter. Later results refill the same
						// adapter.
						if (mGridView.getAdapter() == null) {
							SearchFriendsListAdapter adapter = new SearchFriendsListAdapter(
									MainActivity.defaultInstance(), userWithInfos);
							mGridView.setAdapter(adapter);
			
						} else {
							((SearchFriendsListAdapter) mGridView.getAdapter()).refill(
									userWithInfos);
						}

						// Hides the progress bar only after the grid has been updated.
						MainActivity.defaultInstance().hideProgressBar();
					}
				});
			}
		}

	}

}
