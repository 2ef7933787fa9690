package com.jalreren.guide.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.jalreren.guide.FindPeopleFragment;
import com.jalreren.guide.FriendsFragment;
import com.jalreren.guide.PhotosFragment;
import com.jalreren.guide.R;
import com.jalreren.guide.ShowMatchingFriendsFragment;
import com.jalreren.guide.UserDetailFragment;
import com.jalreren.guide.UserDetailFragment2;
import com.jalreren.guide.ViewFriendsFragment;
import com.jalreren.guide.utils.ParseConstants;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

/**
 * Hosts the top-level screens under a row of tabs. Fragments and adapters reach it through
 * defaultInstance() to switch screens, show progress, add a friend or open Viber.
 */
public class MainActivity extends Activity {

	public static final int TAKE_PHOTO_REQUEST = 0;
	public static final int PICK_PHOTO_REQUEST = 1;

	private static MainActivity instance;
	protected View mProgressBar;

	public static MainActivity defaultInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_main);
		mProgressBar = findViewById(R.id.progressBar);

		// Each tab opens its screen by the same index the fragments use.
		int[] tabs = { R.id.tabSearch, R.id.tabNearby, R.id.tabMyFriends, R.id.tabFriends,
				R.id.tabPhotos };
		int[] indices = { 0, 1, 3, 4, 6 };
		for (int i = 0; i < tabs.length; i++) {
			final int index = indices[i];
			findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeFragment(index, null);
				}
			});
		}

		if (savedInstanceState == null) {
			changeFragment(0, null);
		}
	}

	public void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void hideProgressBar() {
		mProgressBar.setVisibility(View.GONE);
	}

	/**
	 * index: 0 search, 1 nearby, 2 profile of UserDetailFragment2.user, 3 my friends, 4 friends,
	 * 5 profile with add rule (args "userID", "userEmail"), 6 photos.
	 */
	public void changeFragment(int index, Bundle args) {
		Fragment fragment;
		switch (index) {
		case 1:
			fragment = new ShowMatchingFriendsFragment();
			break;
		case 2:
			fragment = new UserDetailFragment2();
			break;
		case 3:
			fragment = new ViewFriendsFragment();
			break;
		case 4:
			fragment = new FriendsFragment();
			break;
		case 5:
			fragment = new UserDetailFragment();
			break;
		case 6:
			fragment = new PhotosFragment();
			break;
		default:
			fragment = new FindPeopleFragment();
			break;
		}
		fragment.setArguments(args);
		// The shown screen's view goes first: the screens look up their lists in onResume.
		FragmentManager manager = getFragmentManager();
		Fragment shown = manager.findFragmentById(R.id.container);
		if (shown != null) {
			manager.beginTransaction().remove(shown).commit();
			manager.executePendingTransactions();
		}
		manager.beginTransaction().add(R.id.container, fragment).commit();
	}

	/**
	 * Opens a Viber chat with the given Viber id.
	 */
	public void openViberApp(String viberId) {
		Intent viber = new Intent(Intent.ACTION_VIEW,
				Uri.parse("viber://chat?number=" + Uri.encode(viberId)));
		startActivity(viber);
	}

	/**
	 * Hands the add to UserDetailFragment, where the daily limit is applied.
	 */
	public void addFriend(ParseUser user) {
		Bundle args = new Bundle();
		args.putString("userID", user.getObjectId());
		args.putString("userEmail", user.getEmail());
		changeFragment(5, args);
	}

	public DialogInterface.OnClickListener mDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case 0: // Take Photo
				Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(takePhoto, TAKE_PHOTO_REQUEST);
				break;
			case 1: // Choose Photo
				Intent choosePhoto = new Intent(Intent.ACTION_GET_CONTENT);
				choosePhoto.setType("image/*");
				startActivityForResult(choosePhoto, PICK_PHOTO_REQUEST);
				break;
			}
		}
	};

	/**
	 * Saves the camera's or the picker's image as a Photos object from the current user, then
	 * opens the Photos screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		Bitmap image;
		try {
			// The camera hands back a small bitmap; the picker the address of the chosen image.
			image = requestCode == TAKE_PHOTO_REQUEST ? (Bitmap) data.getExtras().get("data")
					: BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
		} catch (FileNotFoundException e) {
			showError(e.getMessage());
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

		ParseObject photo = new ParseObject(ParseConstants.CLASS_PHOTOS);
		photo.put(ParseConstants.KEY_FILE, new ParseFile("photo.jpg", bytes.toByteArray()));
		photo.put(ParseConstants.KEY_FILE_TYPE, ParseConstants.TYPE_IMAGE);
		photo.put(ParseConstants.KEY_SENDER_ID, ParseUser.getCurrentUser().getObjectId());
		photo.put(ParseConstants.KEY_SENDER_NAME, ParseUser.getCurrentUser().getUsername());
		photo.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					changeFragment(6, null);
				} else {
					showError(e.getMessage());
				}
			}
		});
	}

	/**
	 * Shows a query or save error in a dialog titled error_title.
	 */
	public void showError(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(R.string.error_title)
				.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
