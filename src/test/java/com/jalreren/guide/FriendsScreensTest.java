/*
 * Exercises My Friends, Nearby, the friends grid and EditFriendsActivity against the server. Two
 * stores of friendship are involved. The per-user Friends2_ class feeds My Friends. The
 * friendsRelation feeds the friends grid and is changed by Nearby taps and by EditFriendsActivity.
 * relation() reads the relation back from the server, so background saves can be awaited by
 * polling it.
 */
package com.jalreren.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalreren.guide.activities.EditFriendsActivity;
import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.utils.RoundImage;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

public class FriendsScreensTest extends AppTestBase {

	private static List<String> relation(ParseUser me) throws Exception {
		List<String> ids = new ArrayList<>();
		// Queries the members afresh on each call, so a background save shows up once it reaches
		// the server.
		for (ParseUser user : me.<ParseUser>getRelation("friendsRelation").getQuery().find()) {
			ids.add(user.getObjectId());
		}
		return ids;
	}

	private static void tap(AdapterView<?> grid, int position) {
		// Builds a fresh row for the position and passes it as the clicked view, so the
		// AdapterView runs the same item-click handling as a real tap.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	@Test
	public void myFriendsListsTheFriendRowsWithInfoAndConnectsOnViber() throws Exception {
		ParseUser friend = signUp("friend");
		String name = unique("Fay ");
		info(friend, name, "Florence", "Female", "7");
		ParseUser noInfo = signUp("noinfo");
		ParseUser me = signUp("me");
		// Of the three rows, only the one whose user has a userinfo row is listed. A user without
		// info and a row without FriendUserID are both left out, and dates play no part.
		friendRow(me, friend.getObjectId(), null);
		friendRow(me, noInfo.getObjectId(), null);
		friendRow(me, null, null);
		start();
		click(R.id.tabMyFriends);
		waitFor("my friends", () -> names(R.id.friendsListView).contains(name));
		assertEquals(List.of(name), names(R.id.friendsListView));

		View row = row(R.id.friendsListView, name);
		assertTrue(((ImageView) row.findViewById(R.id.avatarImageView)).getDrawable() instanceof RoundImage);
		assertEquals("Florence", ((TextView) row.findViewById(R.id.subLabel)).getText().toString());
		View panel = row.findViewById(R.id.connectToChatLayout);
		assertEquals(View.GONE, panel.getVisibility());
		// The chat panel starts hidden, and the message icon reveals it before the connect button
		// is pressed.
		row.findViewById(R.id.messageIcon).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		row.findViewById(R.id.connectToChatButton).performClick();
		Intent viber = shadowOf(MainActivity.defaultInstance()).getNextStartedActivity();
		// The chat number here is the friend's username, not the Viber id "7" saved in the info
		// row.
		assertEquals("viber://chat?number=" + friend.getUsername(), viber.getDataString());
	}

	@Test
	public void nearbyTapsAddAndRemoveFriendsAndViewFriendsOpensMyFriends() throws Exception {
		ParseUser other = signUp("other");
		String name = unique("Otto ");
		info(other, name, "Oslo", "Male", "8");
		ParseUser me = signUp("me");
		start();
		click(R.id.tabFriends);
		pump(50);
		click(R.id.tabNearby);
		waitFor("nearby", () -> names(R.id.friendsGrid).contains(name));
		AdapterView<?> grid = (AdapterView<?>) MainActivity.defaultInstance().findViewById(R.id.friendsGrid);
		int position = names(R.id.friendsGrid).indexOf(name);

		// The first tap adds other to the relation and checks the cell, so a freshly built cell
		// shows the check mark. The second tap removes other, leaving the relation empty.
		tap(grid, position);
		waitFor("added", () -> call(() -> relation(me).contains(other.getObjectId())));
		assertEquals(View.VISIBLE, grid.getAdapter().getView(position, null, grid)
				.findViewById(R.id.checkImageView).getVisibility());
		tap(grid, position);
		waitFor("removed", () -> call(() -> relation(me).isEmpty()));

		// The view-friends button opens ViewFriendsFragment, whose screen carries the "My Friends"
		// text.
		click(R.id.viewFriendsButton);
		waitFor("My Friends", () -> screen().contains("My Friends") && MainActivity.defaultInstance()
				.getFragmentManager().findFragmentById(R.id.container) instanceof ViewFriendsFragment);
	}

	@Test
	public void nearbyNarrowsByGenderAndByHomeTownPrefixOfThreeOrMore() throws Exception {
		String man = unique("Max ");
		String woman = unique("Wanda ");
		String town = unique("Qtown");
		info(signUp("man"), man, town + "a", "Male", "1");
		info(signUp("woman"), woman, unique("Rtown"), "Female", "2");
		signUp("me");
		start();
		click(R.id.tabNearby);
		waitFor("nearby", () -> names(R.id.friendsGrid).containsAll(List.of(man, woman)));

		((Spinner) MainActivity.defaultInstance().findViewById(R.id.genderSpinner)).setSelection(2);
		// Spinner position 2 keeps only female users; position 0 brings back all genders.
		waitFor("women only", () -> names(R.id.friendsGrid).contains(woman) && !names(R.id.friendsGrid).contains(man));
		((Spinner) MainActivity.defaultInstance().findViewById(R.id.genderSpinner)).setSelection(0);
		EditText searchText = (EditText) MainActivity.defaultInstance().findViewById(R.id.searchText);
		searchText.setText("Qt");
		// "Qt" has only two letters, under the three needed, so the grid is not narrowed and both
		// users stay listed.
		waitFor("all for two letters", () -> names(R.id.friendsGrid).containsAll(List.of(man, woman)));
		searchText.setText(town);
		// The full unique town is a prefix of the man's town (town plus "a") but not of the
		// woman's, so only he remains.
		waitFor("the town only", () -> names(R.id.friendsGrid).equals(List.of(man)));
	}

	@Test
	public void friendsGridShowsRelationMembersWithInfoByUsername() throws Exception {
		ParseUser b = signUp("b");
		info(b, unique("Bea "), "Bath", "Female", "2");
		ParseUser a = signUp("a");
		ParseUser c = signUp("c");
		info(c, unique("Cid "), "Cork", "Male", "3");
		ParseUser me = signUp("me");
		// c, a and b are added out of order. a has no userinfo row, so only two cells appear. They
		// are sorted by username: unique("b") sorts before unique("c"), which puts Bea ahead of
		// Cid.
		me.getRelation("friendsRelation").add(c);
		me.getRelation("friendsRelation").add(a);
		me.getRelation("friendsRelation").add(b);
		me.save();
		start();
		click(R.id.tabFriends);
		waitFor("friends", () -> names(R.id.friendsGrid).size() == 2);
		assertTrue(names(R.id.friendsGrid).get(0).startsWith("Bea "));
		assertTrue(names(R.id.friendsGrid).get(1).startsWith("Cid "));

		AdapterView<?> grid = (AdapterView<?>) MainActivity.defaultInstance().findViewById(R.id.friendsGrid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Tapping the first cell logs b's objectId, with a leading space, under the tag "Clicked
		// item id".
		assertEquals(" " + b.getObjectId(), ShadowLog.getLogsForTag("Clicked item id").get(0).msg);
	}

	@Test
	public void editFriendsChecksTheMembersAndTapsAddOrRemove() throws Exception {
		ParseUser x = signUp("x");
		ParseUser y = signUp("y");
		ParseUser me = signUp("me");
		me.getRelation("friendsRelation").add(x);
		me.save();
		start();
		// The menu icon opens a popup whose Edit Friends item requests EditFriendsActivity. The
		// test takes that intent and builds the activity itself.
		MainActivity.defaultInstance().findViewById(R.id.menu_icon).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_edit_friends));
		Intent intent = shadowOf(MainActivity.defaultInstance()).getNextStartedActivity();
		EditFriendsActivity edit = Robolectric.buildActivity(EditFriendsActivity.class, intent).setup().get();
		ListView list = edit.getListView();
		// Waits for the adapter and for exactly one checked row, which is x, the only relation
		// member. The check arrives from a second query after the list first appears.
		waitFor("users", () -> list.getAdapter() != null && list.getCheckedItemCount() == 1);
		List<String> usernames = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			usernames.add((String) list.getAdapter().getItem(i));
		}
		int xAt = usernames.indexOf(x.getUsername());
		int yAt = usernames.indexOf(y.getUsername());
		assertTrue(list.isItemChecked(xAt));

		// Tapping y makes two members; tapping x then removes it, leaving only y in the relation
		// and x's row unchecked.
		tap(list, yAt);
		waitFor("y added", () -> call(() -> relation(me).size() == 2));
		tap(list, xAt);
		waitFor("x removed", () -> call(() -> relation(me).equals(List.of(y.getObjectId()))));
		assertFalse(list.isItemChecked(xAt));
	}
}
