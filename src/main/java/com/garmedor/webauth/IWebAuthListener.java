/*
 * Completes authorization from redirect parameters, returning the HTTP reply body.
 */
package com.garmedor.webauth;

import com.deltopia.net.http.HttpParamList;

public interface IWebAuthListener {
	public String finishAuth(HttpParamList params) throws Exception;
}
