/*
 * Starts the app the way its launcher would and draws the resulting screen to a PNG; launch is
 * shared with MainActivityTest so both start at the same entry.
 */
package com.lorvivo.p7ssigner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

// The start of the app in its host, Robolectric: the launcher entry of the manifest opens
// MainActivity, and its screen is drawn to target/screen.png. Run: mvn test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	static Activity launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// This is null when the manifest has no launcher entry, and the next line then throws.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs the activity through create, start, resume and visible, so its views are laid
		// out when it is returned.
		return Robolectric.buildActivity(activity, launcher).setup().get();
	}

	@Test
	public void start() throws Exception
	{
		View root = launch().getWindow().getDecorView();
		// Finishes pending drawable state changes so the picture shows their final state.
		root.jumpDrawablesToCurrentState();
		// The size comes from the laid-out root; a zero width or height makes createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png"))
		{
			// PNG is lossless, so the quality value 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
