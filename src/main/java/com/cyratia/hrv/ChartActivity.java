/*
 * Loads saved HRV recordings from a history text file in the app's private files folder and plots
 * them. onCreate sets window features and inflates the layout. It then calls read_recording_list
 * to parse and sort the records, and init_charts to configure both charts on a 0–100 scale.
 * Finally it adds one line-chart point per recording for heart rate, HRV score and stress.
 */
package com.cyratia.hrv;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyratia.share.chart.BarChartView;
import com.cyratia.share.chart.LineChartView;
import com.cyratia.share.compat.Activity;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyDialogFragment;
import com.cyratia.share.dialog.MyToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class ChartActivity extends Activity
{
	static final int DARKGREEN = 0xff007000;
	static final int DARKBLUE = 0xff003060;

	Handler handler;

	File appFolder;
	File history_file;

	LinearLayout title_bar;
	TextView text_view1;
	BarChartView bar_chart1;
	LineChartView line_chart1;

	ArrayList<HrvData> recording_list = new ArrayList<HrvData>();
	int chart_cols, chart_rows;

	/**
	 * Returns early once the activity is finishing, so late callers don't raise a toast over a
	 * closing screen.
	 */
	void showToast(String text)
	{
		if (isFinishing())
			return;
		MyToast toast = new MyToast(this, text);
		toast.show();
	}

	/**
	 * Writes the text plus a newline and flushes at once. A null writer is ignored and
	 * IOExceptions are swallowed, so callers get no failure signal.
	 */
	void writeLine(FileWriter fw, String text)
	{
		if (fw == null)
			return;
		try
		{
			fw.write(text, 0, text.length());
			fw.write('\n');
			fw.flush();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Uses Locale.US so decimals keep a dot on any device locale. On a bad format string it toasts
	 * the exception and returns an empty string.
	 */
	String format(String format, Object... args)
	{
		String text = "";
		try
		{
			text = String.format(Locale.US, format, args);
		}
		catch (Exception e)
		{
			showToast(e.toString());
		}
		return text;
	}

	/**
	 * Scales by densityDpi/160 and rounds by adding 0.5 before truncating; for example, 25 dp at
	 * 320 dpi gives 25*2+0.5 = 50.5, cast to 50.
	 */
	int DipToPixels(float dip)
	{
		float dpi = getResources().getDisplayMetrics().densityDpi;
		return (int) ((dip * (dpi / 160.0f) + 0.5));
	}

	/**
	 * The body is empty, so every log call in this class has no effect.
	 */
	void log(String s)
	{
	}

	/**
	 * A line starting with "date:" starts a new record, replacing any unfinished one. Every
	 * following line, the date line included, goes to scan, and an empty line adds the record to
	 * the list. Lines outside a record are skipped, and a record not closed by an empty line at
	 * end of file is dropped. A read error stops parsing but keeps the records already added.
	 */
	void read_recording_list()
	{
		log("");
		log("read_recording_list");
		recording_list.clear();

		if (!history_file.exists())
		{
			log("history file does not exist");
			log("");
			return;
		}

		try (FileReader fr = new FileReader(history_file))
		{
			BufferedReader br = new BufferedReader(fr);
			String line;

			HrvData rec = null;
			while ((line = br.readLine()) != null)
			{
				if (line.startsWith("date:"))
					rec = new HrvData();
				if (rec == null)
					continue;
				rec.scan(line);
				// an empty line ends the current record
				if (line.equals(""))
				{
					recording_list.add(rec);
					rec = null;
				}
			}
		}
		catch (Exception e)
		{
			log("read exception: " + e.toString());
		}

		Collections.sort(recording_list);

		log("number of recordings: " + recording_list.size());
		log("");
	}

	void init_charts()
	{
		chart_rows = 100;
		chart_cols = 100;

		bar_chart1.clear();
		bar_chart1.setGridColor(0xffaaaaaa);
		bar_chart1.setLabelColor(0xff222222);
		bar_chart1.addChart("Data", Color.YELLOW, Color.TRANSPARENT, 3);
		bar_chart1.setYBounds(0, chart_rows);
		bar_chart1.setBarWidth(0, 25);

		bar_chart1.setMarginLeft(0.03f);
		bar_chart1.setMarginRight(0.03f);
		bar_chart1.setMarginBotPix(DipToPixels(25));
		bar_chart1.setLabelFontFactors(1, 1);
		bar_chart1.setLabelColor(0xff222222);

		// Rows are labelled top-down, every fifth value: row 0 gets "100", row 5 gets "95", the
		// rest stay blank.
		for (int row = 0; row < chart_rows; row++)
			if ((chart_rows - row) % 5 == 0)
				bar_chart1.addVerticalLabel("" + (chart_rows - row));
			else
				bar_chart1.addVerticalLabel("");

		// Column labels show every fifth index: 0, 5, 10 ... 95.
		for (int col = 0; col < chart_cols; col++)
		{
			if (col % 5 == 0)
				bar_chart1.addHorizontalLabel("" + col);
			else
				bar_chart1.addHorizontalLabel("");
		}

		line_chart1.clear();
		// Series indices follow addChart order (0 heart rate, 1 HRV, 2 stress), which the point
		// loop in onCreate relies on.
		line_chart1.addChart("HRATE", 0xff5500ee, Color.TRANSPARENT, 10);
		line_chart1.setShowPoints(0, true);
		line_chart1.addChart("HRV", 0xff00cc33, Color.TRANSPARENT, 10);
		line_chart1.setShowPoints(1, true);
		line_chart1.addChart("STRESS", 0xffee0055, Color.TRANSPARENT, 10);
		line_chart1.setShowPoints(2, true);
		line_chart1.setYBounds(0, chart_rows);

		line_chart1.setMarginLeft(0.03f);
		line_chart1.setMarginRight(0.03f);
		line_chart1.setMarginBotPix(DipToPixels(25));

		line_chart1.invalidate();
		bar_chart1.invalidate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MyDialogFragment.TITLE_TEXT_SIZE = 23;
		MyDialogFragment.MESSAGE_TEXT_SIZE = 18;

		// Window features must be requested before content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);

		appFolder = getFilesDir();
		history_file = new File(appFolder, "history.txt");
		handler = new Handler();

		setTheme(android.R.style.Theme_Holo_Light);
		MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);

		setContentView(R.layout.chart_activity);
		adjustContentView(DARKBLUE); // frame color

		title_bar = findViewById(R.id.title_bar);
		text_view1 = findViewById(R.id.text1);
		bar_chart1 = findViewById(R.id.bar_chart1);
		line_chart1 = findViewById(R.id.line_chart1);

		title_bar.setBackgroundColor(DARKGREEN);

		read_recording_list();
		text_view1.setText(String.format("%d Recordings", recording_list.size()));

		init_charts();

		// Points are spaced 10 x-units apart in sorted order; for example, the third recording
		// lands at x = 20.
		for (int i = 0; i < recording_list.size(); i++)
		{
			HrvData rec = recording_list.get(i);

			line_chart1.addChartPoint(0, i * 10, rec.avg_hrate);
			line_chart1.addChartPoint(1, i * 10, rec.hrv_score);
			line_chart1.addChartPoint(2, i * 10, rec.hrv_stress);
		}

		line_chart1.invalidate();
		bar_chart1.invalidate();
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		log("onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Only the night-mode bits of uiMode are compared, and an undefined value shows no toast.
		switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK)
		{
			case Configuration.UI_MODE_NIGHT_NO:
				showToast("LIGHT THEME");
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				showToast("DARK THEME");
				break;
		}
	}

	@Override
	protected void onResume()
	{
		log("onResume");
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		log("onDestroy");
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
