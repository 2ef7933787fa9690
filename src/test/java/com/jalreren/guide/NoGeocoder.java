package com.jalreren.guide;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * The test device has no geocoding service: a lookup fails at once, as on a device without one,
 * instead of waiting for Robolectric's silent location service to time out.
 */
@Implements(Geocoder.class)
public class NoGeocoder {

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		throw new IOException("no geocoding service");
	}
}
