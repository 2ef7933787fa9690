package com.jalreren.guide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.uimodel.ParseUserWithInfo;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseTestReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the local Parse Server (server/start.sh). Each test
 * makes its own accounts and rows, named uniquely, through the Parse SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@After
	public void resetParse() {
		ParseTestReset.reset();
	}

	protected static String unique(String name) {
		return name + Long.toString(System.nanoTime(), 36);
	}

	/** Signs a new account up; it becomes the current user. */
	protected static ParseUser signUp(String name) throws ParseException {
		ParseUser user = new ParseUser();
		user.setUsername(unique(name));
		user.setPassword("secret");
		user.setEmail(user.getUsername() + "@example.com");
		user.signUp();
		return user;
	}

	/** Saves the user's userinfo row, with a profile picture. */
	protected static ParseObject info(ParseUser user, String fullName, String city, String gender,
			String viberId) throws ParseException {
		ParseObject info = new ParseObject("userinfo");
		info.put("UserId", user.getObjectId());
		info.put("FullName", fullName);
		info.put("HomeTown", city);
		info.put("Gender", gender);
		if (viberId != null) {
			info.put("ViberID", viberId);
		}
		info.put("profilePicture", new ParseFile("me.png", new byte[] { 1, 2, 3 }));
		info.save();
		return info;
	}

	/** Saves a row of the user's Friends2_ class; null leaves a field out. */
	protected static void friendRow(ParseUser me, String friendId, String addedOn) throws ParseException {
		ParseObject row = new ParseObject("Friends2_" + me.getObjectId());
		if (friendId != null) {
			row.put("FriendUserID", friendId);
		}
		if (addedOn != null) {
			row.put("FriendAddedOn", addedOn);
		}
		row.save();
	}

	/** Starts MainActivity as the launcher would and lets its first screen load. */
	protected static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pump(300);
		return activity;
	}

	/** Runs the main looper (Parse callbacks, AsyncTask results, frames) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		for (int i = 0; i < 300; i++) {
			pump(50);
			if (condition.getAsBoolean()) {
				return;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** For conditions that ask the server. */
	protected static boolean call(java.util.concurrent.Callable<Boolean> condition) {
		try {
			return condition.call();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static void pump(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the shown TextViews (buttons and list rows included) below the view. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view.isShown() && view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The full names of the users that a list or grid of the app holds, in its order. */
	protected static List<String> names(int listId) {
		AdapterView<?> list = (AdapterView<?>) MainActivity.defaultInstance().findViewById(listId);
		List<String> names = new ArrayList<>();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((ParseUserWithInfo) list.getAdapter().getItem(i)).getUserInfo().getString("FullName"));
		}
		return names;
	}

	/** The row that the list's adapter makes for the user with that full name. */
	protected static View row(int listId, String fullName) {
		AdapterView<?> list = (AdapterView<?>) MainActivity.defaultInstance().findViewById(listId);
		return list.getAdapter().getView(names(listId).indexOf(fullName), null, list);
	}

	protected static void click(int viewId) {
		MainActivity.defaultInstance().findViewById(viewId).performClick();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	protected static List<String> screen() {
		return texts(MainActivity.defaultInstance().getWindow().getDecorView());
	}
}
