package com.calvodex.integrations;

import com.calvodex.integrations.impl.RecordImpl;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * A receiver that sends the fields set for a record as one JSON body over HTTP. The answer is
 * turned into a record by the receiver's "converter" params (class and xpath), so that the
 * response handler finds the receiver's primaryKeyID in it.
 */
public class RestJsonReceiver extends HttpRequestResponseHandler implements DataReceiver
{
	private static Logger logger = Logger.getLogger(RestJsonReceiver.class.getName());
	private HashMap fieldMap = new HashMap();

	public RestJsonReceiver(IntegrationContext context) {
		super(context);
	}

	public void initialize(String operation) throws Exception {
		super.initialize();
		fieldMap = new HashMap();
		if (!getHeaders().containsKey("Content-Type")) {
			getHeaders().put("Content-Type", "application/json");
		}
	}

	public HashMap getFieldMap() {
		return fieldMap;
	}

	public void setFields(String fieldName, String fieldvalue) throws Exception {
		fieldMap.put(fieldName, fieldvalue);
	}

	/**
	 * The body is built from the fields alone.
	 */
	public void setRecord(Record record) throws Exception {
	}

	/**
	 * The field map as a JSON object. Fields with a null value are left out.
	 */
	public String getJSONString() throws Exception {
		return new JSONObject(fieldMap).toString();
	}

	@Override
	protected byte[] getRequestBody() throws Exception {
		return getJSONString().getBytes("UTF-8");
	}

	public Record send() throws Exception {
		String response = sendRequest();
		if (statusCode < 200 || statusCode > 299) {
			throw new Exception("StatusCode is " + statusCode + ". " + response);
		}
		HashMap converterMap = context.getParams("converter", "dataSource");
		if (converterMap != null && converterMap.get("class") != null) {
			Converter converter = (Converter) Class.forName(converterMap.get("class").toString())
					.getDeclaredConstructor(IntegrationContext.class, String.class)
					.newInstance(context, (String) converterMap.get("xpath"));
			RecordHolder holder = converter.getRecords(response);
			if (holder.hasNext()) {
				return holder.next();
			}
		}
		logger.log(Level.WARNING, "No record could be read from the answer of " + getUrl());
		return new RecordImpl();
	}
}
