/*
 * Tests RRVector and HrvData apart from any sensor: the figures of a short series worked out by
 * hand, the artefact filter, the sliding window, and a history round trip through the activity's
 * write and read. vector builds a window of 120 s with 10 ms bins, so none of these short series
 * loses a value.
 */
package com.cyratia.hrv;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The recording model: RRVector's figures, artefact rule and window, and the history files.
public class ModelTest extends HrvTestBase
{
	static RRVector vector(int... rr)
		{
		RRVector v = new RRVector(120, 10);
		for (int x : rr) v.add(x);
		return v;
		}

	@Test
	public void figuresOfAShortSeriesWorkedOutByHand()
		{
		RRVector v = vector(800, 860, 900, 840);
		assertEquals(800, v.getMin(), 0);
		assertEquals(900, v.getMax(), 0);
		assertEquals(850, v.getAvg(), 0);
		assertEquals(3400, v.getSum());
		assertEquals(41.63, v.getSDNN(), 0.01);			// sqrt(5200 / 3)
		assertEquals(54.16, v.getRMSSD(), 0.01);		// diffs 60, 40, -60
		assertEquals(Math.log(54.16), v.getLNRMSSD(), 0.001);
		assertEquals(66.67, v.getPNN50(), 0.01);		// 2 of 3 over 50 ms
		assertEquals(45.46, v.getSD1(), 0.01);
		assertEquals(37.42, v.getSD2(), 0.01);
		assertEquals(45.46 / 37.42, v.getSDRatio(), 0.001);
		// With 50 ms classes, 800 and 840 fall in class 16, 860 in 17 and 900 in 18; class 16
		// holds 2 of 4 (AMo 50 %), its middle is 0.825 s and the range 0.1 s.
		assertEquals(303.03, v.getStressIndex(), 0.01);	// 50 / (2 * 0.825 * 0.1)
		assertEquals(79.84, v.getScore(), 0.01);		// 20 * ln 54.16
		assertEquals(80, v.findTableMaxValue());		// four bins of 1: the lowest
		// 860 / 10 falls in bin 86.
		assertEquals(1, v.getTable(86));
		// too few values: every figure 0
		RRVector one = vector(800);
		// One value gives no successive differences, and deviation returns 0 below two values, so
		// every term is 0.
		assertEquals(0, one.getSDNN() + one.getRMSSD() + one.getPNN50() + one.getSD1() + one.getSD2() + one.getStressIndex() + one.getScore(), 0);
		}

	@Test
	public void artefactFilterRejectsStrayValuesAndZeroTurnsItOff()
		{
		final List<String> reported = new ArrayList<String>();
		RRVector v = new RRVector(120, 10)
			{
			public void handleArtefact(int index, int rr, float rr_average, float deviation)
				{
				reported.add(index + " " + rr + " " + rr_average + " " + Math.round(deviation * 100));
				}
			};
		v.setArtefactFilter(0.25f);
		v.add(800);
		v.add(900);
		assertTrue(v.add(1050));		// +23.5 % of 850
		assertFalse(v.add(1200));		// +30.9 % of 916.7
		assertFalse(v.add(600));
		assertEquals(3, v.size());
		assertEquals(2, v.getArtefacts());
		// The report gives index 3 (the count kept so far), the rejected value, the average 2750 /
		// 3 and the deviation in percent; 600 is the second artefact at -34.5 %.
		assertEquals("3 1200 916.6667 31", reported.get(0));
		v.setArtefactFilter(0);
		// With the filter at 0 the check is skipped, so the same 1200 is now kept.
		assertTrue(v.add(1200));
		assertEquals(4, v.size());
		}

	@Test
	public void windowHoldsTheLastIntervalAndSlides()
		{
		RRVector v = new RRVector(2, 10);
		v.add(900);
		v.add(1000);
		v.add(1000);
		// With a 2 s window the sum 2900 after the third value exceeds 2000, so 900 is dropped and
		// its bin 90 emptied.
		assertEquals(2, v.size());
		assertEquals(2000, v.getSum());
		assertEquals(1000, v.rr_value(0));
		assertEquals(0, v.getTable(90));
		v.setRecInterval(5);
		// At 5 s the sum 1000 + 1000 + 700 = 2700 stays within 5000, so nothing is dropped.
		v.add(700);
		assertEquals(3, v.size());
		v.clear();
		assertEquals(0, v.size() + v.getSum() + v.getArtefacts());
		}

	@Test
	public void historyRoundTripThroughTextAndCsv() throws Exception
		{
		installed().commit();
		start();
		HrvData older = new HrvData(), newer = new HrvData();
		older.date_string = "2026-01-02";
		older.time_string = "08:00:00";
		older.hrv_score = 61.5f;
		older.interval = 120;
		newer.date_string = "2026-03-04";
		newer.time_string = "09:30:15";
		newer.description = "after a run; tired";
		newer.hrv_rr_num = 130;
		// Added newest first; the assertions below expect them back oldest first.
		activity.recording_list.add(newer);
		activity.recording_list.add(older);
		activity.write_recording_list();
		activity.read_recording_list();
		assertEquals(2, activity.recording_list.size());
		HrvData first = activity.recording_list.get(0), second = activity.recording_list.get(1);
		assertEquals("2026-01-02_08-00-00", first.name());
		assertEquals(new File(activity.rr_folder, "2026-01-02_08-00-00.txt"), first.rr_file(activity.rr_folder));
		assertEquals(61.5f, first.hrv_score, 0);
		assertEquals(120, first.interval);
		// older's description is written with nothing after "description: ", and scan trims it
		// back to empty.
		assertEquals("", first.description);
		assertEquals("after a run; tired", second.description);
		assertEquals(130, second.hrv_rr_num);
		List<String> csv = Files.readAllLines(activity.history_file_csv.toPath());
		// A header line plus one row for each of the two records.
		assertEquals(3, csv.size());
		assertTrue(csv.get(0).startsWith("date;time;interval;"));
		// newer's interval was never set, so its 0 is the third column.
		assertTrue(csv.get(2).startsWith("2026-03-04;09:30:15;0;"));
		// The description holds the ";" separator, hence the quotes that write_csv adds around it.
		assertTrue(csv.get(2).endsWith(";\"after a run; tired\""));
		}
}
