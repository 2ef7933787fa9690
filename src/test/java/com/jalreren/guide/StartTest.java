package com.jalreren.guide;

import static org.junit.Assert.assertFalse;

import com.parse.ParseUser;

import org.junit.Test;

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

		waitFor("the other user on the Search screen", () -> screen().contains(otherName)
				&& screen().contains("SEARCH FRIENDS"));
		assertFalse(screen().contains(myName));
	}
}
