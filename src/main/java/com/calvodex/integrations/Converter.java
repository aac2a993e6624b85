package com.calvodex.integrations;

/**
 * Turns a raw response into records. Implementations have an (IntegrationContext, String xpath)
 * constructor.
 */
public interface Converter
{
	public RecordHolder getRecords(String stringOutput) throws Exception;
}
