package com.calvodex.integrations;

/**
 * Produces the records of one sync run: initialize, then getBatch while hasMoreRecords, then
 * cleanUp.
 */
public interface DataSource
{
	public void initialize() throws Exception;

	public String sendRequest() throws Exception;

	public RecordHolder getBatch() throws Exception;

	public boolean hasMoreRecords();

	public RecordHolder process(String data) throws Exception;

	public String getRawDataAsString() throws Exception;

	public void cleanUp() throws Exception;
}
