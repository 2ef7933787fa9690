/*
 * Lists the current user's friends under a header whose menu icon offers camera choices or the
 * friend editing screen. Loading is a chain of three background queries. Friend rows from the
 * user's own "Friends2_" table give FriendUserID values, those ids select ParseUser records, and
 * the same ids select "userinfo" rows. Each user is paired with a matching info row, and the pairs
 * fill a FriendsListAdapter that is created on first load and refilled after that. The activity's
 * progress indicator is switched on at the start and off once the user query returns or an earlier
 * step ends the chain.
 */
package com.jalreren.guide;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.jalreren.guide.activities.EditFriendsActivity;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.appadapter.FriendsListAdapter;
import com.jalreren.guide.uimodel.ParseUserWithInfo;

import java.util.ArrayList;
import java.util.List;

public class ViewFriendsFragment extends Fragment {
	/**
	 * Filled by the second query; the third query's callback reads the users from this field to
	 * build the pairs.
	 */
	protected List<ParseUser> mUsers;
	/**
	 * Reassigned from the activity's view tree in onResume; the query callbacks use whatever this
	 * field holds when they run.
	 */
	protected ListView mListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_view_friends,
				container, false);

		TextView title = (TextView) rootView.findViewById(R.id.title);
		title.setText("My Friends");
		
		ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
		icon.setImageResource(R.drawable.your_freinds_icon);
		
		final ImageView iconMenu = (ImageView) rootView.findViewById(R.id.menu_icon);
		iconMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The popup is anchored to the menu icon and inflated from the same menu resource
				// each time the icon is tapped.
				PopupMenu popup = new PopupMenu(MainActivity.defaultInstance(), iconMenu);
		        
		        popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
		        
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						int id = item.getItemId();
						
						switch (id) {
						case R.id.action_camera:
							AlertDialog.Builder builder = new AlertDialog.Builder(
									MainActivity.defaultInstance());
							builder.setItems(R.array.camera_choices,
									MainActivity.defaultInstance().mDialogListener);
							AlertDialog dialog = builder.create();
							dialog.show();
							break;
						case R.id.action_edit_friends:
							Intent editFriends = new Intent(MainActivity.defaultInstance(),
									EditFriendsActivity.class);
							startActivity(editFriends);
							break;
							
						default:
							break;
						}
						
						
						// Returns true for every item, including ones that fall to the default
						// branch.
						return true;
					}
				});
		        
		        popup.show();
			}
		});
		this.mListView = (ListView) rootView.findViewById(R.id.friendsListView);
		LinearLayout emptyLayout = (LinearLayout) rootView
				.findViewById(R.id.emptyLayout);
		// The empty layout shows whenever the list has no adapter or no rows, which covers the
		// time before the chain finishes.
		this.mListView.setEmptyView(emptyLayout);
		
		doSearchAndShowMatchingFriends();

		return rootView;
	}

	private void doSearchAndShowMatchingFriends() {

		MainActivity.defaultInstance().setProgressBarIndeterminateVisibility(
				true);
		
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Friends2_"+ ParseUser.getCurrentUser()
				.getObjectId());
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					
				ArrayList<String> userIDs = new ArrayList<String>();
					
				// Rows without a FriendUserID are skipped, and repeated ids are kept in the list
				// as they are.
				for (ParseObject object : objects) {
					
					String id = object.getString("FriendUserID"); 	
					if(id!=null){
						userIDs.add(id);
					}
				}
					// With no ids the chain stops here: only the indicator is switched off, and on
					// first load the empty layout stays visible.
					if (userIDs.size()>0) {
						ParseQuery<ParseUser> query = ParseUser.getQuery();
						query.whereContainedIn("objectId", userIDs);
						query.findInBackground(new FindCallback<ParseUser>() {
							@Override
							public void done(List<ParseUser> users,
									ParseException e) {
								MainActivity.defaultInstance()
										.setProgressBarIndeterminateVisibility(
												false);
								if (e == null) {
									
									ViewFriendsFragment.this.mUsers = users;
									ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("userinfo");
									// The same id list that selected the users now selects their
									// userinfo rows by the "UserId" column.
									query.whereContainedIn("UserId",userIDs);
									query.findInBackground(new FindCallback<ParseObject>() {
										
										@Override
										public void done(List<ParseObject> infos, ParseException e) {
											
											// Any non-null list counts as success; an empty one
											// builds an empty list of pairs.
											if (infos!=null) {
												
												ArrayList<ParseUserWithInfo> userWithInfos = new ArrayList<ParseUserWithInfo>();
												
												// Pairs keep the order of the users list, and each
												// user takes the first info row whose UserId matches
												// their object id, ignoring case. Users with no
												// matching row are left out, so three users with
												// info rows for only two of them give two list
												// entries.
												for (ParseUser user : ViewFriendsFragment.this.mUsers) {
													
											
													for (ParseObject info : infos) {
														
														if (info.getString("UserId").equalsIgnoreCase(user.getObjectId())) {
															// Removing the matched row stops it pairing with a
															// later user, and the break straight after ends the
															// loop before its iterator is used again on the
															// changed list.
															infos.remove(info);
															ParseUserWithInfo userWithInfo = new ParseUserWithInfo(user,info,true);
															userWithInfos.add(userWithInfo);
															break;
														}
													}
												}
												
												
												// A list that already has an adapter is refilled
												// instead of getting a new one.
												if (ViewFriendsFragment.this.mListView.getAdapter() == null) {
													FriendsListAdapter adapter = new FriendsListAdapter(MainActivity.defaultInstance(),userWithInfos);
													
													ViewFriendsFragment.this.mListView.setAdapter(adapter);

												} else {
													// Refill the adapter;
													((FriendsListAdapter) ViewFriendsFragment.this.mListView
															.getAdapter())
															.refill(userWithInfos);
												
													
												}
										
											} else {
												MainActivity.defaultInstance().showError(e.getMessage());
											}
										}
									});
									
									
								} else {
									// A failed user query is shown in a dialog and the third query
									// is not started.
									AlertDialog.Builder builder = new AlertDialog.Builder(
											MainActivity.defaultInstance());
									builder.setMessage(
											"Error1:" + e.getMessage())
											.setTitle(R.string.error_title)
											.setPositiveButton(
													android.R.string.ok, null);
									AlertDialog dialog = builder.create();
									dialog.show();
								}
								
								MainActivity.defaultInstance()
								.setProgressBarIndeterminateVisibility(
										false);

							}

						});
					} else {
						MainActivity.defaultInstance()
								.setProgressBarIndeterminateVisibility(
										false);
					}
				} else {
					MainActivity.defaultInstance().setProgressBarIndeterminateVisibility(false);
					MainActivity.defaultInstance().showError(e.getMessage());
				}
			}
		});
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onResume() {
		super.onResume();
		this.mAdView = (AdView) getActivity().findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		this.mAdView.loadAd(adRequest);

		// Re-reads the list view from the activity's view tree, so callbacks still running after a
		// resume write to the view found here.
		this.mListView = (ListView) getActivity().findViewById(R.id.friendsListView);

	}

	private AdView mAdView;

}
