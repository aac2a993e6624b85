package com.calvodex.integrations;

/**
 * Told of each record sent, with the record the receiver returned and the operation used.
 */
public interface ResponseHandler
{
	public void handleResponse(Record srcRecord, Record dstRecord, String operation) throws Exception;
}
