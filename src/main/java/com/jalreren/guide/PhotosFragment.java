/*
 * Builds a grid and starts a background query for every Photos object, newest first, returning the
 * view before the query ends. The callback then either installs a PhotosAdapter over the results
 * or passes the error text to MainActivity's dialog. Both branches reach MainActivity through
 * defaultInstance(), so that activity must already be created.
 */
package com.jalreren.guide;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.appadapter.PhotosAdapter;
import com.jalreren.guide.utils.ParseConstants;

import java.util.List;

/**
 * Shared photos, newest first, in a grid; tapping one opens it in ViewImageActivity.
 */
public class PhotosFragment extends Fragment {

	protected GridView mGridView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.user_grid2, container, false);
		mGridView = (GridView) rootView.findViewById(R.id.friendsGrid);
		// The empty layout shows both while the grid has no adapter yet and when the query returns
		// zero photos.
		mGridView.setEmptyView(rootView.findViewById(R.id.emptyLayout));

		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(ParseConstants.CLASS_PHOTOS);
		query.addDescendingOrder(ParseConstants.KEY_CREATED_AT);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> photos, ParseException e) {
				if (e == null) {
					mGridView.setAdapter(new PhotosAdapter(MainActivity.defaultInstance(), photos));
				} else {
					MainActivity.defaultInstance().showError(e.getMessage());
				}
			}
		});
		return rootView;
	}
}
