/*
 * Pairs a ParseUser with its separate userinfo ParseObject and a friend flag, so adapters can bind
 * a row from one list element. It holds plain fields with getters and setters.
 */
package com.jalreren.guide.uimodel;

import com.parse.ParseObject;
import com.parse.ParseUser;

public class ParseUserWithInfo {
	ParseUser user;
	ParseObject userInfo;
	/**
	 * Read by the search adapter to choose the friend icon.
	 */
	boolean isFriend;

	public ParseUserWithInfo (ParseUser user, ParseObject userInfo, boolean isFriend) {
		this.user = user;
		this.userInfo = userInfo;
		this.isFriend = isFriend;
	}

	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}

	public ParseUser getUser() {
		return user;
	}

	public ParseObject getUserInfo() {
		return userInfo;
	}

	public void setUser(ParseUser user) {
		this.user = user;
	}

	public void setUserInfo(ParseObject userInfo) {
		this.userInfo = userInfo;
	}
}
