/*
 * Runs LoginActivity under Robolectric with native graphics, then start walks the decor view tree
 * through print to log visible texts and hints, and renders the same tree into an ARGB bitmap
 * saved as PNG.
 */
package com.example.carhelp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): with the server replacement running and the device position
 * set, it opens LoginActivity, prints the texts the screen shows and writes a screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
		waitFor(() -> true);
		View root = a.getWindow().getDecorView();
		System.out.println("Server replacement: http://" + System.getProperty("carhelp.server") + ":8083/carmarket/interface/");
		print(root);
		// Measuring and laying out at exactly 480x800 before drawing gives the tree the same size
		// as the bitmap below, whatever size the window had.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File("target/start/login.png");
		// Creates target/start when absent, since FileOutputStream throws if the parent folder is
		// missing.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + f.getAbsolutePath());
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A non-empty text wins over the hint; an empty text with no hint prints nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("Screen text: " + ((TextView) v).getText());
		else if (v instanceof TextView && ((TextView) v).getHint() != null)
			System.out.println("Screen hint: " + ((TextView) v).getHint());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
