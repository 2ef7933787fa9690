/*
 * Drives the search grid, the two profile screens and the add-friend button against the server. It
 * then checks the current user's Friends2_ rows and the Viber intent that gets started. The
 * button's label marks each state: "Add Friend", then "Start chat on Viber" once the user is a
 * friend; the screen without the add rule shows "Already a Friend" instead. Each test signs up the
 * other users first and "me" last, because signUp makes the newest account the current user.
 */
package com.jalreren.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.jalreren.guide.activities.MainActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FriendAddTest extends AppTestBase {

	private static String today() {
		// Uses the dd/MM/yyyy form that FriendAddedOn is checked against. A row dated today counts
		// toward the daily limit; one dated "01/01/2000" does not.
		return new SimpleDateFormat("dd/MM/yyyy").format(new Date());
	}

	private static String text(int id) {
		return ((TextView) MainActivity.defaultInstance().findViewById(id)).getText().toString().trim();
	}

	private static void waitForButton(String label) {
		// Checks that the button exists first, because the fragment's view is absent while screens
		// are being switched.
		waitFor("button " + label, () -> MainActivity.defaultInstance().findViewById(R.id.addFriendButton) != null
				&& text(R.id.addFriendButton).equals(label));
	}

	private static List<ParseObject> friendRows(ParseUser me) throws Exception {
		return new ParseQuery<ParseObject>("Friends2_" + me.getObjectId()).find();
	}

	@Test
	public void tappingASearchRowShowsTheProfile() throws Exception {
		ParseUser stranger = signUp("stranger");
		String name = unique("Stella ");
		info(stranger, name, "Sydney", "Female", "5551");
		signUp("me");
		start();
		waitFor("first load", () -> names(R.id.friendsGridView).contains(name));

		row(R.id.friendsGridView, name).performClick();
		waitFor("profile", () -> MainActivity.defaultInstance().findViewById(R.id.fullnameField) != null
				&& text(R.id.fullnameField).equals(name));
		assertEquals(stranger.getEmail(), text(R.id.emailField));
		assertEquals("5551", text(R.id.viberIDField));
		assertEquals("Sydney", text(R.id.cityField));
		waitForButton("Add Friend");

		// Leaving either profile screen before its profile has loaded.
		Bundle args = new Bundle();
		args.putString("userID", stranger.getObjectId());
		// Indexes 2 and 5 are the two profile screens. The pending transaction is run and then the
		// Friends tab is tapped at once, so each screen is removed before its queries answer. The
		// late callbacks must not throw.
		for (int index : new int[] { 2, 5 }) {
			MainActivity.defaultInstance().changeFragment(index, args);
			MainActivity.defaultInstance().getFragmentManager().executePendingTransactions();
			click(R.id.tabFriends);
			pump(500);
		}
	}

	@Test
	public void addFriendSavesTheRowThenOpensViber() throws Exception {
		ParseUser stranger = signUp("stranger");
		String name = unique("Victor ");
		info(stranger, name, "Vienna", "Male", "5552");
		ParseUser me = signUp("me");
		start();
		waitFor("first load", () -> names(R.id.friendsGridView).contains(name));
		row(R.id.friendsGridView, name).performClick();
		waitForButton("Add Friend");
		// The profile opened from search has no add rule; its button goes through addFriend, which
		// replaces it with UserDetailFragment.
		click(R.id.addFriendButton);
		waitFor("UserDetailFragment", () -> MainActivity.defaultInstance().getFragmentManager()
				.findFragmentById(R.id.container) instanceof UserDetailFragment);
		waitFor("profile", () -> text(R.id.fullnameField).equals(name));
		waitForButton("Add Friend");

		click(R.id.addFriendButton);
		waitForButton("Start chat on Viber");
		assertEquals(MainActivity.defaultInstance().getString(R.string.friend_added_successfully), dialogMessage());
		// The table starts empty, so the one saved row is at index 0.
		ParseObject row = friendRows(me).get(0);
		assertEquals(name, row.getString("FriendName"));
		assertEquals(stranger.getObjectId(), row.getString("FriendUserID"));
		assertEquals("5552", row.getString("FriendViberID"));
		assertEquals(today(), row.getString("FriendAddedOn"));
		assertEquals(stranger.getEmail(), row.getString("FriendEmail"));

		click(R.id.addFriendButton);
		Intent viber = shadowOf(MainActivity.defaultInstance()).getNextStartedActivity();
		assertEquals("viber://chat?number=5552", viber.getDataString());
	}

	@Test
	public void onlyThreeAddsADayCount() throws Exception {
		ParseUser first = signUp("first");
		info(first, unique("First "), "Rome", "Male", "1");
		ParseUser fourth = signUp("fourth");
		info(fourth, unique("Fourth "), "Rome", "Male", "4");
		ParseUser me = signUp("me");
		// Two rows dated today plus one old row make two adds so far today. Adding first makes the
		// third, giving four rows. Adding fourth is then refused and the count stays at four.
		friendRow(me, "a", today());
		friendRow(me, "b", today());
		friendRow(me, "c", "01/01/2000");
		start();

		MainActivity.defaultInstance().addFriend(first);
		waitForButton("Add Friend");
		click(R.id.addFriendButton);
		waitForButton("Start chat on Viber");
		assertEquals(4, friendRows(me).size());

		MainActivity.defaultInstance().addFriend(fourth);
		waitForButton("Add Friend");
		click(R.id.addFriendButton);
		waitFor("refusal", () -> MainActivity.defaultInstance().getString(R.string.already_3_user_added)
				.equals(dialogMessage()));
		assertEquals(4, friendRows(me).size());
		assertEquals("Add Friend", text(R.id.addFriendButton));
	}

	@Test
	public void aFriendIsFlaggedAndAMissingViberIdOrPictureIsSaid() throws Exception {
		ParseUser friend = signUp("friend");
		String name = unique("Nora ");
		// The info row is saved without a Viber id and then loses its picture, so this profile has
		// neither.
		ParseObject noPicture = info(friend, name, "Nice", "Female", null);
		noPicture.remove("profilePicture");
		noPicture.save();
		// noInfo never gets a userinfo row, yet is placed in me's Friends2_ table alongside
		// friend.
		ParseUser noInfo = signUp("noinfo");
		ParseUser me = signUp("me");
		friendRow(me, friend.getObjectId(), today());
		friendRow(me, noInfo.getObjectId(), today());
		start();
		waitFor("first load", () -> names(R.id.friendsGridView).contains(name));
		row(R.id.friendsGridView, name).performClick();
		waitForButton("Already a Friend");
		waitFor("profile", () -> text(R.id.fullnameField).equals(name));

		MainActivity.defaultInstance().addFriend(friend);
		waitForButton("Start chat on Viber");
		waitFor("profile", () -> text(R.id.fullnameField).equals(name));
		click(R.id.addFriendButton);
		// Without a Viber id, the tap shows the no_viber_id message and starts no activity.
		assertEquals(MainActivity.defaultInstance().getString(R.string.no_viber_id), dialogMessage());
		assertNull(shadowOf(MainActivity.defaultInstance()).getNextStartedActivity());

		MainActivity.defaultInstance().addFriend(noInfo);
		waitForButton("Start chat on Viber");
		click(R.id.addFriendButton);
		// For a friend with no userinfo row, the tap also starts no activity.
		assertNull(shadowOf(MainActivity.defaultInstance()).getNextStartedActivity());
	}
}
