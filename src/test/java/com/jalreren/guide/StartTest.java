/*
 * Starts the app with two users signed up and checks that the first screen is Search, listing the
 * other user but not oneself, and that an ad was requested. It then checks that each bottom tab
 * puts its own fragment in the container.
 */
package com.jalreren.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalreren.guide.activities.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {

	@Test
	public void searchScreenListsTheOtherUsersButNotMe() throws Exception {
		ParseUser other = signUp("other");
		String otherName = unique("Olga ");
		info(other, otherName, "Oslo", "Female", "111");
		ParseUser me = signUp("me");
		String myName = unique("Me ");
		info(me, myName, "Oslo", "Male", "222");

		start();

		waitFor("the other user on the Search screen", () -> names(R.id.friendsGridView).contains(otherName));
		assertTrue(screen().contains("SEARCH FRIENDS"));
		assertFalse(names(R.id.friendsGridView).contains(myName));
		assertFalse(ShadowLog.getLogsForTag("Ads").isEmpty());

		// tabs[i] must show screens[i], checked in this order and ending on Search.
		int[] tabs = { R.id.tabNearby, R.id.tabMyFriends, R.id.tabFriends, R.id.tabPhotos, R.id.tabSearch };
		Class<?>[] screens = { ShowMatchingFriendsFragment.class, ViewFriendsFragment.class,
				FriendsFragment.class, PhotosFragment.class, FindPeopleFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			click(tabs[i]);
			pump(50);
			assertEquals(screens[i], MainActivity.defaultInstance().getFragmentManager()
					.findFragmentById(R.id.container).getClass());
		}
		// Tapping Search while already on it must list the other user again.
		click(R.id.tabSearch);
		waitFor("the other user on Search opened from Search", () -> names(R.id.friendsGridView).contains(otherName));
	}
}
