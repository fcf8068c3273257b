/*
 * Starts the app through its launcher activity, with native graphics so that drawing produces real
 * pixels. On a first run the launcher hands over to registration and finishes itself; the
 * registration screen is then drawn into a bitmap and saved as a PNG. Once the terms are stored as
 * accepted, the launcher hands over to the main activity, which must show the message fragment.
 */
package com.app.nowandroidapplive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.app.nowandroidapplive.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher opens registration on a first run and the inbox once the terms are accepted. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void firstRunOpensRegistrationAndSavesItsPicture() throws Exception {
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(UserRegistrationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// The visible() call attaches the window, so the decor view is laid out with a real size.
		// Without it, createBitmap would get a width or height of 0 and throw.
		Activity screen = Robolectric.buildActivity(UserRegistrationActivity.class, next).setup().visible().get();
		View root = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the only check made is that some
		// bytes were written.
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(file.length() > 0);
	}

	@Test
	public void acceptedTermsOpenTheInbox() {
		Utils.StoreAcceptedTC(app, "1");
		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(com.app.nowandroidapplive.utils.Constants.MESSAGE_FRAGMENT));
	}
}
