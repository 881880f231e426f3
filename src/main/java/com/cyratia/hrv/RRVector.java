package com.cyratia.hrv;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The RR intervals (ms) of the running recording, the last rec_interval seconds of them, and the
 * HRV figures computed from them. Each figure is 0 while there are too few values.
 */
public class RRVector
{
	ArrayList<Integer> values = new ArrayList<Integer>();
	HashMap<Integer, Integer> table = new HashMap<Integer, Integer>(); // histogram: bin -> count
	long sum = 0;
	int artefacts = 0;
	int rec_interval;
	int bin_width;
	float artefact_filter = 0;

	RRVector(int rec_interval_seconds, int bin_width_ms)
		{
		rec_interval = rec_interval_seconds;
		bin_width = bin_width_ms;
		}

	public void writeLog(String msg) {}

	// called for each value that the artefact filter rejects; deviation is a fraction
	public void handleArtefact(int index, int rr, float rr_average, float deviation) {}

	void setRecInterval(int seconds)
		{
		rec_interval = seconds;
		}

	void setBinWidth(int width)
		{
		bin_width = width;
		table.clear();
		for (int rr : values) count(rr, 1);
		}

	// a fraction, 0.25 is 25 %; 0 turns the filter off
	void setArtefactFilter(float filter)
		{
		artefact_filter = filter;
		writeLog("artefact filter: " + Math.round(filter * 100) + " %");
		}

	void clear()
		{
		values.clear();
		table.clear();
		sum = 0;
		artefacts = 0;
		}

	/**
	 * Adds a value and drops the oldest ones past rec_interval seconds. With the filter on, a value
	 * that strays from the average of the kept values by more than the filter is an artefact: it is
	 * counted, reported and not kept.
	 */
	boolean add(int rr)
		{
		float average = getAvg();
		if (artefact_filter > 0 && average > 0)
			{
			float deviation = (rr - average) / average;
			if (Math.abs(deviation) > artefact_filter)
				{
				artefacts++;
				handleArtefact(values.size(), rr, average, deviation);
				return false;
				}
			}
		values.add(rr);
		sum += rr;
		count(rr, 1);
		while (sum > rec_interval * 1000L && values.size() > 1)
			{
			int oldest = values.remove(0);
			sum -= oldest;
			count(oldest, -1);
			}
		return true;
		}

	void count(int rr, int delta)
		{
		int bin = rr / bin_width;
		int n = getTable(bin) + delta;
		if (n == 0) table.remove(bin); else table.put(bin, n);
		}

	int size()					{ return values.size(); }
	int rr_value(int i)			{ return values.get(i); }
	long getSum()				{ return sum; }
	int getArtefacts()			{ return artefacts; }

	// count of the kept values in bin index (rr / bin width)
	int getTable(int index)
		{
		Integer n = table.get(index);
		return n == null ? 0 : n;
		}

	// index of the fullest bin, the lowest of equal ones; 0 when empty
	int findTableMaxValue()
		{
		int best = 0;
		for (int bin : table.keySet())
			if (table.get(bin) > getTable(best) || (table.get(bin) == getTable(best) && bin < best))
				best = bin;
		return best;
		}

	float getMin()
		{
		int min = Integer.MAX_VALUE;
		for (int rr : values) min = Math.min(min, rr);
		return values.isEmpty() ? 0 : min;
		}

	float getMax()
		{
		int max = 0;
		for (int rr : values) max = Math.max(max, rr);
		return max;
		}

	float getAvg()
		{
		return values.isEmpty() ? 0 : (float) sum / values.size();
		}

	// standard deviation (n - 1) of the values
	float getSDNN()
		{
		return (float) deviation(values);
		}

	// root mean square of the successive differences
	float getRMSSD()
		{
		ArrayList<Integer> diffs = differences();
		if (diffs.isEmpty()) return 0;
		double squares = 0;
		for (int d : diffs) squares += (double) d * d;
		return (float) Math.sqrt(squares / diffs.size());
		}

	float getLNRMSSD()
		{
		float rmssd = getRMSSD();
		return rmssd > 0 ? (float) Math.log(rmssd) : 0;
		}

	// percentage of successive differences over 50 ms
	float getPNN50()
		{
		ArrayList<Integer> diffs = differences();
		if (diffs.isEmpty()) return 0;
		int n = 0;
		for (int d : diffs) if (Math.abs(d) > 50) n++;
		return 100f * n / diffs.size();
		}

	// Poincare plot: SD1 across, SD2 along the line of identity
	float getSD1()
		{
		return (float) (deviation(differences()) / Math.sqrt(2));
		}

	float getSD2()
		{
		ArrayList<Integer> sums = new ArrayList<Integer>();
		for (int i = 1; i < values.size(); i++) sums.add(values.get(i) + values.get(i - 1));
		return (float) (deviation(sums) / Math.sqrt(2));
		}

	float getSDRatio()
		{
		float sd2 = getSD2();
		return sd2 > 0 ? getSD1() / sd2 : 0;
		}

	/**
	 * Baevsky's stress index AMo / (2 Mo MxDMn) on 50 ms classes: AMo the share (%) of the values
	 * in the fullest class, Mo that class's middle (s), MxDMn the range of the values (s).
	 */
	float getStressIndex()
		{
		float range = (getMax() - getMin()) / 1000f;
		if (values.size() < 2 || range == 0) return 0;
		HashMap<Integer, Integer> classes = new HashMap<Integer, Integer>();
		int mode = 0;
		for (int rr : values)
			{
			int c = rr / 50;
			classes.put(c, classes.containsKey(c) ? classes.get(c) + 1 : 1);
			if (classes.get(c) > (classes.containsKey(mode) ? classes.get(mode) : 0)) mode = c;
			}
		float amo = 100f * classes.get(mode) / values.size();
		float mo = (mode * 50 + 25) / 1000f;
		return amo / (2 * mo * range);
		}

	// HRV score: 20 * lnRMSSD, within 0..100
	float getScore()
		{
		return Math.max(0, Math.min(100, 20 * getLNRMSSD()));
		}

	ArrayList<Integer> differences()
		{
		ArrayList<Integer> diffs = new ArrayList<Integer>();
		for (int i = 1; i < values.size(); i++) diffs.add(values.get(i) - values.get(i - 1));
		return diffs;
		}

	static double deviation(ArrayList<Integer> list)
		{
		int n = list.size();
		if (n < 2) return 0;
		double mean = 0, squares = 0;
		for (int x : list) mean += x;
		mean /= n;
		for (int x : list) squares += (x - mean) * (x - mean);
		return Math.sqrt(squares / (n - 1));
		}
}
