/*
 * Drives the photo and image paths under Robolectric: taking or picking a photo from My Friends'
 * camera menu and opening it in the viewer, the push receiver, the avatar image loader, and the
 * two circle-cropping helpers. Test images are solid bitmaps of known sizes. A test can therefore
 * tell which image reached a view by its intrinsic width, polled with waitFor while loading runs
 * in the background.
 */
package com.jalreren.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.jalreren.guide.activities.MainActivity;
import com.jalreren.guide.activities.ViewImageActivity;
import com.jalreren.guide.utils.CircleTransform;
import com.jalreren.guide.utils.ImageLoader;
import com.jalreren.guide.utils.RoundImage;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Native graphics gives bitmaps real pixels, so getPixel, PNG encoding and decoded sizes below are
 * real.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosAndImagesTest extends AppTestBase {

	private static Bitmap solid(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Returns -1 while no drawable is set, so a polled check such as widthOf(image) == 20 stays
	 * false until an image arrives.
	 */
	private static int widthOf(ImageView view) {
		return view.getDrawable() == null ? -1 : view.getDrawable().getIntrinsicWidth();
	}

	/** Picks a camera choice from My Friends' header menu, as a user would. */
	private static IntentForResult chooseFromCameraMenu(int choice) {
		MainActivity.defaultInstance().findViewById(R.id.menu_icon).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_camera));
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "Take Photo", "Choose Photo" }, shadowOf(choices).getItems());
		// Choice 0 is Take Photo and 1 is Choose Photo; the caller gets the intent the app started
		// for a result.
		shadowOf(choices).clickOnItem(choice);
		return shadowOf(MainActivity.defaultInstance()).getNextStartedActivityForResult();
	}

	@Test
	public void cameraAndPickerImagesAreSavedAndShownNewestFirst() throws Exception {
		ParseUser me = signUp("me");
		MainActivity activity = start();
		click(R.id.tabMyFriends);
		pump(100);

		IntentForResult camera = chooseFromCameraMenu(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// Answers the capture as a camera would, with a 40 by 30 red thumbnail in the data extra;
		// the app then switches to the Photos screen.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", solid(40, 30, Color.RED)));
		waitFor("Photos screen", () -> activity.getFragmentManager().findFragmentById(R.id.container) instanceof PhotosFragment);

		// The camera menu sits in My Friends' header, so that tab is opened again.
		click(R.id.tabMyFriends);
		pump(100);
		IntentForResult picker = chooseFromCameraMenu(1);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		Uri chosen = Uri.parse("content://media/chosen.png");
		// The resolver serves the chosen URI from this stream, so the picked photo is a 20 by 20
		// blue PNG.
		shadowOf(activity.getContentResolver()).registerInputStream(chosen,
				new ByteArrayInputStream(png(solid(20, 20, Color.BLUE))));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));

		// Waits for two items with the second also mine, so both uploads are listed before their
		// order is checked.
		waitFor("both photos", () -> activity.findViewById(R.id.friendsGrid) != null
				&& ((AdapterView<?>) activity.findViewById(R.id.friendsGrid)).getCount() >= 2
				&& me.getObjectId().equals(((ParseObject) ((AdapterView<?>) activity.findViewById(R.id.friendsGrid))
						.getItemAtPosition(1)).getString("senderId")));
		AdapterView<?> grid = (AdapterView<?>) activity.findViewById(R.id.friendsGrid);
		ParseObject newest = (ParseObject) grid.getAdapter().getItem(0);
		assertEquals(me.getObjectId(), newest.getString("senderId"));
		assertEquals(me.getUsername(), newest.getString("senderName"));
		assertEquals("image", newest.getString("fileType"));
		assertTrue(newest.getCreatedAt().after(((ParseObject) grid.getAdapter().getItem(1)).getCreatedAt()));

		// Taps row 0's image; the app must start the viewer with that file's URL as the image
		// extra.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.userImageView).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(newest.getParseFile("file").getUrl(), open.getStringExtra("image"));
		ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, open).setup().get();
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// Width 20 is the picked photo, not the 40-wide camera shot, which confirms the newest
		// item was the one opened.
		waitFor("the picked image", () -> widthOf(image) == 20);
	}

	@Test
	public void pushOpenIsReceivedAndItsExtrasLogged() {
		Context activity = RuntimeEnvironment.getApplication();
		// Each Parse push action, limited to this package, must resolve first to the app's
		// receiver, which is not exported.
		for (String action : new String[] { "RECEIVE", "DELETE", "OPEN" }) {
			List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(
					new Intent("com.parse.push.intent." + action).setPackage(activity.getPackageName()), 0);
			assertEquals("com.jalreren.guide.utils.ParseCustomBroadcastReceiver", receivers.get(0).activityInfo.name);
			assertFalse(receivers.get(0).activityInfo.exported);
		}
		activity.sendBroadcast(new Intent("com.parse.push.intent.OPEN").setPackage(activity.getPackageName())
				.putExtra("com.parse.Data", "{\"alert\":\"hello\"}"));
		// The receiver has handled OPEN once a com.parse.push log line contains the payload's
		// alert text.
		waitFor("the log", () -> ShadowLog.getLogsForTag("com.parse.push").stream()
				.anyMatch(log -> log.msg.contains("hello")));
	}

	@Test
	public void imageLoaderShowsThePlaceholderThenThePictureAsMyFriendsAvatar() throws Exception {
		ParseUser friend = signUp("friend");
		friend.put("profilePicture", new ParseFile("face.png", png(solid(20, 20, Color.GREEN))));
		friend.save();
		String name = unique("Pia ");
		info(friend, name, "Paris", "Female", "9");
		ParseUser me = signUp("me");
		friendRow(me, friend.getObjectId(), null);
		start();
		click(R.id.tabMyFriends);
		waitFor("my friends", () -> names(R.id.friendsListView).contains(name));
		ImageView avatar = (ImageView) row(R.id.friendsListView, name).findViewById(R.id.avatarImageView);
		waitFor("the picture", () -> widthOf(avatar) == 20);

		ParseFile another = new ParseFile("other.png", png(solid(30, 30, Color.GREEN)));
		another.save();
		ImageView view = new ImageView(MainActivity.defaultInstance());
		// The 96-wide placeholder is set at once and replaced by the 30 by 30 file after download;
		// the width tells the two apart.
		new ImageLoader(MainActivity.defaultInstance()).DisplayImage(another.getUrl(), R.drawable.avatar_empty, view);
		assertEquals(96, widthOf(view));
		waitFor("the other picture", () -> widthOf(view) == 30);
	}

	@Test
	public void roundImageAndCircleTransformKeepTheCircleAndClearTheCorners() {
		RoundImage round = new RoundImage(solid(100, 100, Color.RED));
		round.setBounds(0, 0, 100, 100);
		Bitmap drawn = solid(100, 100, Color.TRANSPARENT);
		round.draw(new Canvas(drawn));
		// In the 100 by 100 circle of radius 50, (50, 2) lies 48 from the centre and stays red,
		// while corner (3, 3) lies about 66 away and stays clear.
		assertEquals(Color.RED, drawn.getPixel(50, 50));
		assertEquals(Color.RED, drawn.getPixel(50, 2));
		assertEquals(Color.TRANSPARENT, drawn.getPixel(3, 3));

		Bitmap source = solid(120, 80, Color.BLUE);
		Bitmap circle = new CircleTransform().transform(source);
		// The 120 by 80 source becomes an 80 by 80 square, its shorter side; (2, 2) and (77, 77)
		// lie about 54 and 52 from centre (40, 40), beyond radius 40.
		assertEquals(80, circle.getWidth());
		assertEquals(80, circle.getHeight());
		assertEquals(Color.BLUE, circle.getPixel(40, 40));
		assertEquals(Color.TRANSPARENT, circle.getPixel(2, 2));
		assertEquals(Color.TRANSPARENT, circle.getPixel(77, 77));
		// The transform recycles its input, so the source cannot be reused.
		assertTrue(source.isRecycled());
	}
}
