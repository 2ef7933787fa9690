package com.jalreren.guide.uimodel;

/**
 * A user's home town with its coordinates, used to sort users by distance.
 */
public class LocationItem {
	String userId;
	String homeTown;
	double lat;
	double lng;

	public LocationItem(String userId, String homeTown, double lat, double lng) {
		this.userId = userId;
		this.homeTown = homeTown;
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}
}
