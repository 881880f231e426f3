package com.cyratia.hrv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * One stored recording. In history.txt a record is one "key: value" line a field, starting with
 * "date: ", closed by an empty line; history.csv holds a header and one ";"-separated row a record.
 */
public class HrvData implements Comparable<HrvData>
{
	String date_string = "", time_string = "", description = "";
	int interval;
	float avg_hrate, min_hrate, max_hrate;
	float hrv_score, hrv_sdnn, hrv_rmssd, hrv_lnrmssd, hrv_pnn50, hrv_sd1, hrv_sd2, hrv_sd_ratio;
	float hrv_avg_rr, hrv_min_rr, hrv_max_rr, hrv_stress;
	int hrv_artefacts, hrv_rr_num;

	// Stored fields in file order. The key of a field is its name without "_string".
	static final String[] FIELDS = {"date_string", "time_string", "interval",
		"avg_hrate", "min_hrate", "max_hrate", "hrv_score", "hrv_stress",
		"hrv_sdnn", "hrv_rmssd", "hrv_lnrmssd", "hrv_pnn50", "hrv_sd1", "hrv_sd2", "hrv_sd_ratio",
		"hrv_avg_rr", "hrv_min_rr", "hrv_max_rr", "hrv_artefacts", "hrv_rr_num", "description"};

	static String key(String field)
		{
		return field.replace("_string", "");
		}

	private Field field(String name)
		{
		try { return HrvData.class.getDeclaredField(name); }
		catch (NoSuchFieldException e) { throw new IllegalArgumentException(name); }
		}

	private String value(String name)
		{
		try { return String.valueOf(field(name).get(this)); }
		catch (IllegalAccessException e) { throw new IllegalStateException(e); }
		}

	// read one line of history.txt; unknown keys and unreadable values are passed over
	void scan(String line)
		{
		int colon = line.indexOf(':');
		if (colon < 0) return;
		String key = line.substring(0, colon).trim();
		String text = line.substring(colon + 1).trim();
		for (String name : FIELDS)
			{
			if (!key(name).equals(key)) continue;
			try {
				Field f = field(name);
				if (f.getType() == int.class) f.setInt(this, Integer.parseInt(text));
				else if (f.getType() == float.class) f.setFloat(this, Float.parseFloat(text));
				else f.set(this, text);
				}
			catch (NumberFormatException | IllegalAccessException e) {}
			}
		}

	// write one record of history.txt, closing empty line included
	void write_txt(FileWriter writer) throws IOException
		{
		for (String name : FIELDS)
			writer.write(key(name) + ": " + value(name) + "\n");
		writer.write("\n");
		}

	static void write_csv_header(FileWriter writer) throws IOException
		{
		String line = "";
		for (String name : FIELDS)
			line += (line.isEmpty() ? "" : ";") + key(name);
		writer.write(line + "\n");
		}

	// write one row of history.csv; the description is quoted, as it may hold the separator
	void write_csv(FileWriter writer) throws IOException
		{
		String line = "";
		for (String name : FIELDS)
			{
			String text = value(name);
			if (name.equals("description")) text = "\"" + text.replace("\"", "\"\"") + "\"";
			line += (line.isEmpty() ? "" : ";") + text;
			}
		writer.write(line + "\n");
		}

	// name of the record, e.g. 2026-12-17_10-30-05
	String name()
		{
		return date_string + "_" + time_string.replace(':', '-');
		}

	// the record's RR file in the given folder
	File rr_file(File folder)
		{
		return new File(folder, name() + ".txt");
		}

	// oldest first
	public int compareTo(HrvData other)
		{
		return (date_string + " " + time_string).compareTo(other.date_string + " " + other.time_string);
		}
}
