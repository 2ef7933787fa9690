/*
 * Checks the Search screen's user grid: the gender filter buttons, the search box and what each
 * row shows. Each test signs up users with unique names and towns, starts the app and polls the
 * grid's names with waitFor, since results come from background lookups. The filter tests call
 * twoStrangers first, because it sets the four fields they compare.
 */
package com.jalreren.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreren.guide.activities.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

public class SearchTest extends AppTestBase {

	private String man, woman, manTown, womanTown;

	private void twoStrangers() throws Exception {
		man = unique("Mark ");
		woman = unique("Fiona ");
		manTown = unique("Mtown");
		womanTown = unique("Wtown");
		info(signUp("man"), man, manTown, "Male", "1");
		info(signUp("woman"), woman, womanTown, "Female", "2");
		signUp("me");
		start();
		// Both strangers listed means the first unfiltered load has finished.
		waitFor("first load", () -> names(R.id.friendsGridView).containsAll(List.of(man, woman)));
	}

	/**
	 * Both conditions must hold in one poll, so a list still holding the hidden user from the
	 * previous filter keeps waiting.
	 */
	private void waitForOnly(String shown, String hidden) {
		waitFor(shown + " without " + hidden, () -> names(R.id.friendsGridView).contains(shown)
				&& !names(R.id.friendsGridView).contains(hidden));
	}

	private void search(String text) {
		((EditText) MainActivity.defaultInstance().findViewById(R.id.searchText)).setText(text);
		click(R.id.searchButton);
	}

	@Test
	public void filterButtonsAndSearchButtonNarrowTheList() throws Exception {
		twoStrangers();
		// Female is tapped while Male's friend lookup is out: its late answer must not fill the grid.
		FindPeopleFragment search = (FindPeopleFragment) MainActivity.defaultInstance().getFragmentManager()
				.findFragmentById(R.id.container);
		click(R.id.search_filter_2);
		// Idles the main looper, at least 1 ms per pass and at most 10000 passes, until loadData1
		// exists and has finished; only then is Female tapped.
		for (int i = 0; i < 10000 && (search.loadData1 == null
				|| search.loadData1.getStatus() != AsyncTask.Status.FINISHED); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1);
		}
		click(R.id.search_filter_3);
		// The pause gives the Male request's late answer time to arrive, and idling delivers it
		// before the woman is checked.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(names(R.id.friendsGridView).contains(woman));
		waitForOnly(woman, man);
		click(R.id.search_filter_2);
		waitForOnly(man, woman);
		click(R.id.search_filter_1);
		waitFor("all again", () -> names(R.id.friendsGridView).containsAll(List.of(man, woman)));

		search(manTown);
		waitForOnly(man, woman);
		// By now an interstitial has been shown, recorded under the Ads log tag.
		assertTrue(ShadowLog.getLogsForTag("Ads").stream()
				.anyMatch(log -> log.msg.startsWith("interstitial shown")));
	}

	@Test
	public void searchTextOfThreeOrMoreCharactersFiltersByGenderOrHomeTownPrefix() throws Exception {
		twoStrangers();
		// Gender text ignores case: FEMALE finds the woman, and male finds only the man although
		// Female contains it.
		search("FEMALE");
		waitForOnly(woman, man);
		search("male");
		waitForOnly(man, woman);
		search(womanTown.substring(0, 3));
		waitForOnly(woman, man);
		// Two characters are below the minimum, so everyone stays listed; three spaces below do
		// the same.
		search("Mt");
		waitFor("all for short text", () -> names(R.id.friendsGridView).containsAll(List.of(man, woman)));
		search(womanTown);
		waitForOnly(woman, man);
		search("   ");
		waitFor("all for blank text", () -> names(R.id.friendsGridView).containsAll(List.of(man, woman)));
	}

	@Test
	public void rowsShowTheCityOnlyWhenSetAndWhetherTheUserIsAFriend() throws Exception {
		ParseUser friend = signUp("friend");
		String friendName = unique("Frank ");
		// An empty town must hide the friend's sub label, while the stranger's town is shown
		// there.
		info(friend, friendName, "", "Male", "3");
		String strangerName = unique("Sam ");
		String strangerTown = unique("Stown");
		info(signUp("stranger"), strangerName, strangerTown, "Male", "4");
		ParseUser me = signUp("me");
		friendRow(me, friend.getObjectId(), null);
		start();
		waitFor("first load", () -> names(R.id.friendsGridView).containsAll(List.of(friendName, strangerName)));

		View friendRow = row(R.id.friendsGridView, friendName);
		assertEquals(View.GONE, friendRow.findViewById(R.id.subLabel).getVisibility());
		assertEquals(R.drawable.friend_added, iconOf(friendRow));
		View strangerRow = row(R.id.friendsGridView, strangerName);
		assertEquals(strangerTown, ((TextView) strangerRow.findViewById(R.id.subLabel)).getText().toString());
		assertEquals(R.drawable.friend_not_added, iconOf(strangerRow));
	}

	/**
	 * Identifies the icon by the drawable resource it was created from, e.g. friend_added.
	 */
	private static int iconOf(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.messageIcon);
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}
}
