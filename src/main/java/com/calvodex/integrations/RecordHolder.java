package com.calvodex.integrations;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered batch of records, read once from the front with hasNext and next.
 */
public class RecordHolder
{
	private ArrayList<Record> records = new ArrayList<Record>();
	private int position = 0;

	public void add(Record record) {
		records.add(record);
	}

	public void add(RecordHolder holder) {
		records.addAll(holder.records);
	}

	public boolean hasNext() {
		return position < records.size();
	}

	public Record next() {
		return records.get(position++);
	}

	public int getSize() {
		return records.size();
	}

	public List<Record> getAllRecords() {
		return records;
	}

	public String toString() {
		return records.toString();
	}
}
