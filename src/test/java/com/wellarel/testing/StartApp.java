/*
 * Runs the whole app under Robolectric from its launcher and reports where it settles. It boots
 * the harness, announces the camera, launches, and then follows each newly started screen until
 * none follows. It prints that screen's class, title and texts, and saves a PNG of its decor view
 * under AppHarness.BUILD.
 */
package com.wellarel.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): starts the stand-in server and camera, points the address settings at them, launches
 * the app through its manifest's launcher, lets the splash screens run on, prints the screen it reaches and writes
 * a picture of it to target/screen.png. Run it with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppHarness.boot();
		AppHarness.announceCamera();
		Activity screen = AppHarness.launch();
		// Each pass idles two seconds so splash timers can fire, then takes the next started
		// screen. When nothing new has started, screen still holds the last one reached. For
		// example, launcher to second splash to login ends with screen set to the login screen.
		for (Activity next; ; screen = next) {
			AppHarness.idleFor(2000);
			next = AppHarness.next();
			if (next == null)
				break;
		}
		System.out.println("Screen: " + screen.getClass().getName());
		System.out.println("Title:  " + screen.getTitle());
		System.out.println("Texts:  " + AppHarness.texts(screen));
		View root = screen.getWindow().getDecorView();
		// An unlaid-out decor view can report a width or height of 0, and Bitmap.createBitmap
		// rejects a zero size, so each side is clamped to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(AppHarness.BUILD + "/screen.png")) {
			// Quality 100 is ignored for PNG, which is lossless; the stream closes when the try
			// block ends.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + AppHarness.BUILD + "/screen.png");
	}
}
