package com.jalreren.guide.utils;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads the image at a URL into an ImageView, showing the placeholder until it arrives. Picasso
 * does the fetching and caching.
 */
public class ImageLoader {

	private final Context mContext;

	public ImageLoader(Context context) {
		mContext = context;
	}

	public void DisplayImage(String url, int placeholderId, ImageView imageView) {
		Picasso.with(mContext).load(url).placeholder(placeholderId).into(imageView);
	}
}
