/*
 * Gathers key/value pairs in insertion order, keeping duplicate keys, and renders them as one
 * UTF-8 form-urlencoded string; add returns this so calls can be chained.
 */
package com.garrobex.ids;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class PostBody {

	private final List params = new ArrayList();

	public PostBody add(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
		return this;
	}

	public String getString() {
		return URLEncodedUtils.format(params, "UTF-8");
	}
}
