/*
 * Shows the current user's friends in a grid. On every resume it loads a banner ad and queries the
 * users in the current user's "friendsRelation", sorted by username. It then queries the
 * "userinfo" rows whose UserId is among those friends. Each friend is paired with the first
 * matching row and a friend flag of true, and the list fills or refills a UserAdapter. Friends
 * without a userinfo row do not appear, and clicking a cell only logs its id.
 */
package com.jalreren.guide;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.appadapter.UserAdapter;
import com.jalreren.guide.uimodel.ParseUserWithInfo;

import java.util.ArrayList;
import java.util.List;

public class FriendsFragment extends Fragment {

	public static final String TAG = FriendsFragment.class.getSimpleName();

	protected ParseUser mCurrentUser;
	/**
	 * Set from the relation query and read by the nested userinfo callback, which must see the
	 * same list.
	 */
	protected List<ParseUser> mFriends;
	protected ParseRelation<ParseUser> mFriendsRelation;
	protected GridView mGridView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_grid2, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.friendsGrid);
		LinearLayout emptyLayout =(LinearLayout) rootView.findViewById(R.id.emptyLayout); 
		mGridView.setEmptyView(emptyLayout);
		mGridView.setOnItemClickListener(mOnItemClickListener);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		//Loading Ads
		mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		// Read again on every resume, so the list reloads each time the fragment comes back to the
		// foreground.
		mCurrentUser = ParseUser.getCurrentUser();
		mFriendsRelation = mCurrentUser.getRelation("friendsRelation");

		// The indicator is turned off as soon as the relation query returns, before the userinfo
		// query finishes.
		getActivity().setProgressBarIndeterminateVisibility(true);

		ParseQuery<ParseUser> query = mFriendsRelation.getQuery();
		query.addAscendingOrder("username");	
		query.findInBackground(new FindCallback<ParseUser>() {
			@Override
			public void done(List<ParseUser> friends, ParseException e) {
				MainActivity.defaultInstance()
						.setProgressBarIndeterminateVisibility(false);

				if (e == null) {

					mFriends = friends;
					String[] usernames = new String[mFriends.size()];
					int i = 0;
					
					// These objectIds become the whereContainedIn filter for the userinfo query.
					ArrayList<String> ids = new ArrayList<>();
					for (ParseUser user : mFriends) {
						usernames[i] = user.getUsername();
						ids.add(user.getObjectId());
						i++;
						
					}
					
					
					 ParseQuery<ParseObject> infoQuery = new ParseQuery<ParseObject>("userinfo");
						infoQuery.whereContainedIn("UserId", ids);
					infoQuery.findInBackground(new FindCallback<ParseObject>() {
						   public void done(List<ParseObject> infos, ParseException e) {
							   if (e != null) {
								   MainActivity.defaultInstance().showError(e.getMessage());
								   return;
							   }
							   ArrayList<ParseUserWithInfo> userWithInfos = new ArrayList<>();
								
								// Pairs the rows in friend order, and remove plus break keeps the
								// loop from advancing over a changed list. Example: friends [A,B]
								// with only B's row present give a grid holding only B.
								for(ParseUser user:mFriends) {
									for(ParseObject info:infos) {
										if(info.getString("UserId").equalsIgnoreCase(user.getObjectId())) {
											infos.remove(info);
											ParseUserWithInfo userWithInfo = new ParseUserWithInfo(user, info, true);
											userWithInfos.add(userWithInfo);
											break;
										}
									}
								}
								
								

								// The first load creates the adapter, and later resumes refill it
								// in place.
								if (mGridView.getAdapter() == null) {
									UserAdapter adapter = new UserAdapter(
											MainActivity.defaultInstance(), userWithInfos);
									mGridView.setAdapter(adapter);
					
								} else {
									((UserAdapter) mGridView.getAdapter()).refill(
											userWithInfos);
									
								}
						   }
						});
					
					

				} else {
					// A relation query failure is logged and then shown in a dialog.
					Log.e(TAG, e.getMessage());
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.defaultInstance());
					builder.setMessage(e.getMessage())
							.setTitle(R.string.error_title)
							.setPositiveButton(android.R.string.ok, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}

			}
		});

	}

	protected AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			// Only logs the clicked friend's objectId. The grid leaves out friends without a
			// userinfo row, so the friend is read from the grid, not from mFriends.
			ParseObject friend = ((ParseUserWithInfo) adapterView.getItemAtPosition(position)).getUser();
			String friendId = friend.getObjectId();
			Log.d("Clicked item id", " " + friendId);
			
		}
	};
	private AdView mAdView;

}
