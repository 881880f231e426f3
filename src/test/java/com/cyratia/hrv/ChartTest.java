/*
 * Checks by pixels that the charts draw data: each view is rendered into a bitmap, compared with a
 * bitmap of the same view drawn with no data, and searched for pixels of given colours. Native
 * graphics mode is needed for real drawing. One test writes two records into history.txt before
 * starting ChartActivity; the other records on the main screen and then switches to the point
 * chart.
 */
package com.cyratia.hrv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Job 18, the trend chart of the stored recordings, and the main screen's charts of job 4.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest extends HrvTestBase
{
	static Bitmap draw(View view)
		{
		// The view must already be laid out with a nonzero size, as that size becomes the
		// bitmap's.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
		}

	// pixels of exactly that colour
	static int count(Bitmap bitmap, int color)
		{
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == color) n++;
		return n;
		}

	@Test
	public void chartActivityDrawsTheStoredRecordings() throws Exception
		{
		// Drawn before history.txt is written, so this is the chart with no recordings.
		Bitmap empty = draw(Robolectric.buildActivity(ChartActivity.class).setup().get().line_chart1);
		try (FileWriter writer = new FileWriter(new File(context().getFilesDir(), "history.txt")))
			{
			for (int i = 1; i <= 2; i++)
				{
				HrvData data = new HrvData();
				data.date_string = "2024-01-0" + i;
				data.time_string = "10:00:00";
				data.avg_hrate = 60 + i * 10;
				data.hrv_score = 40 + i * 10;
				data.hrv_stress = 20 * i;
				data.write_txt(writer);
				}
			}
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
		assertEquals("2 Recordings", chart.text_view1.getText().toString());
		Bitmap drawn = draw(chart.line_chart1);
		assertFalse(drawn.sameAs(empty));
		// Colours are matched exactly, so blended edge pixels do not count; one pixel of each
		// colour is enough.
		for (int color : new int[] {0xff5500ee, 0xff00cc33, 0xffee0055})
			assertTrue(count(drawn, color) > 0);
		}

	@Test
	public void mainChartsShowTheRecordingAndSwapForThePoincarePlot()
		{
		installed().commit();
		start();
		Bitmap empty = draw(activity.bar_chart1);
		assertEquals(0, count(empty, activity.chart_bar_clr));
		connectAnt(1);
		click(activity.button_left);
		// Eight beats cycling 1000, 900, 950 and 1000 ms fill bar chart bins that were empty at
		// start.
		record(8, 1000, 900, 950, 1000);
		Bitmap drawn = draw(activity.bar_chart1);
		assertFalse(drawn.sameAs(empty));
		assertTrue(count(drawn, activity.chart_bar_clr) > 0);
		// Tapping the RR chart area hides both bar and line chart and shows the point chart
		// instead.
		click(activity.rr_charts);
		assertEquals(View.VISIBLE, activity.point_chart1.getVisibility());
		assertEquals(View.GONE, activity.bar_chart1.getVisibility());
		assertEquals(View.GONE, activity.line_chart1.getVisibility());
		assertTrue(count(draw(activity.point_chart1), activity.chart_point_clr) > 0);
		}
}
