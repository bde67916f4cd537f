/*
 * Callback that receives an action, its response text, and an id.
 */
package com.torbelor.webservice;

public interface WebServiceCallbackHandler {
	void response(String action, String results, String id);
}
