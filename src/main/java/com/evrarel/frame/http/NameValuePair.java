/*
 * One request parameter as a name and value, sent unencoded.
 */
package com.evrarel.frame.http;

public  interface NameValuePair {
	public String getName();
	public String getValue();
}
