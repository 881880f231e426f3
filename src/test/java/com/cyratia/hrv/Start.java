/*
 * Runs HRV_Activity through create, start, resume and visible in Robolectric, then idles the main
 * looper so that posted work runs. It then prints the text of each visible text view and draws the
 * decor view into a bitmap, which is saved as target/hrv-main.png. NATIVE graphics mode makes the
 * drawing produce real pixels.
 */
package com.cyratia.hrv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// The start: brings HRV_Activity up in its host, Robolectric, prints the texts of its main window
// and writes a PNG of the window to target/hrv-main.png. Run: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
		{
		// visible() attaches the window, so the decor view is measured and laid out and has a size
		// for the bitmap.
		HRV_Activity activity = Robolectric.buildActivity(HRV_Activity.class).create().start().resume().visible().get();
		// Runs the tasks posted during start before anything is read.
		shadowOf(activity.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, in ARGB_8888.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", "hrv-main.png")))
			{ bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
		System.out.println("window: target/hrv-main.png");
		}

	static void print(View view)
		{
		// An invisible view is skipped together with all of its children, because this return
		// comes before the recursion.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		// Walks the children in order, depth first, so the texts print in the layout's order.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
}
