/*
 * Shared string constants and enums for the integrations package: dollar-prefixed tokens, start
 * and end time keys, add and update names, separator strings, auth types, OAuth parameter names
 * and HTTP methods. It also has one set of names, filled once when the class loads.
 */
package com.calvodex.integrations;

import java.util.HashSet;

public class IntegrationConstants
{
	public static final String FROM = "$from";
	public static final String TO = "$to";
	public static final String BATCHSIZE ="$batchSize";
	public static final String BATCHNUMBER ="$batchNumber";
	public static final String LASTSYNCTIME ="$lastSyncTime";
	public static final String STARTTIME ="starttime";
	public static final String ENDTIME ="endtime";
	

	public static final String BLANKSPACE =" ";
	public static final String EMPTY = "";
	public static final String ADD ="add";
	public static final String UPDATE ="update";
	public static final String JSONSEPARATOR ="!";

	public enum AUTHTYPE
	{
		DEFAULT,
		OAUTH1,
		OAUTH2
	}
	
	public enum OAUTHConstants 
	{
		oauth,
		consumer_key,
		consumer_secret,
		access_token,
		access_token_secret,
		signer,
		keystore,
		keystoretype,
		alias,
		password
	};
	
	public enum HttpRequestMethods	
	{
		GET,
		PUT,
		POST,
		DELETE
	};
	
	public final static HashSet<String>  SCONSTANTS = new HashSet<String>();
	
	/**
	 * Adds four OAUTHConstants names through toString(), which for an enum gives the declared
	 * name, such as consumer_key, and then five literal names; oauth, signer, keystore,
	 * keystoretype, alias and password are not added.
	 */
	static
	{
		SCONSTANTS.add(OAUTHConstants.consumer_key.toString());
		SCONSTANTS.add(OAUTHConstants.consumer_secret.toString());
		SCONSTANTS.add(OAUTHConstants.access_token.toString());
		SCONSTANTS.add(OAUTHConstants.access_token_secret.toString());		
		SCONSTANTS.add("authtoken");
		SCONSTANTS.add("Authorization");
		SCONSTANTS.add("passwordSF");
		SCONSTANTS.add("accesstokenSF");
		SCONSTANTS.add("grantCodeCRM");
	}
}
