package com.calvodex.integrations;

/**
 * Takes one record at a time: initialize(operation), setRecord, setFields for each field, then
 * send, which returns the record as stored on the receiving side.
 */
public interface DataReceiver
{
	public void initialize(String operation) throws Exception;

	public void setFields(String fieldName, String fieldvalue) throws Exception;

	public void setRecord(Record record) throws Exception;

	public Record send() throws Exception;
}
