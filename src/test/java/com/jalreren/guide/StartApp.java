package com.jalreren.guide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalreren.guide.activities.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would: signs the account named by -Dusername and -Dpassword in,
 * launches MainActivity, lets the first screen load, prints its texts and writes
 * target/start.png. Not part of the normal test run (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void signInAndShowFirstScreen() throws Exception {
		ParseUser.logIn(System.getProperty("username"), System.getProperty("password"));
		MainActivity activity = start();
		pump(3000);
		System.out.println("On screen:");
		for (String text : screen()) {
			System.out.println("  " + text);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window written to target/start.png");
	}
}
