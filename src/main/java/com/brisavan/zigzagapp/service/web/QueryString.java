/*
 * Builds a URL query by appending URL-encoded name=value pairs joined by '&', optionally after a
 * base URL and '?'. add(Object) reads an object's public fields by reflection and adds those with
 * non-null values, using the field name and toString. objectToUrl does this in one call for get
 * requests.
 */
package com.brisavan.zigzagapp.service.web;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;

public class QueryString {

	/**
	 * Starts empty, never null, so length checks and appends need no guard.
	 */
	private String query = "";
	private String baseUrl;

	public QueryString() {
	}

	public QueryString(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void add(String name, String value) {

		// Separator goes before every pair but the first, e.g. adding a=1 then b=2 gives a=1&b=2.
		if (query.length() > 0) {
			query += '&';
		}
		encode(name, value);
	}

	public void add(Object param) {

		if (param != null) {

			Class cls = param.getClass();

			// Public fields only, inherited and static ones included, in no guaranteed order, so
			// parameter order can vary.
			Field fields[] = cls.getFields();

			for (Field it : fields) {

				try {

					String n = null;
					String v = null;
					Object obj = it.get(param);

					if (obj != null) {

						n = it.getName();
						v = obj.toString();

						if (n != null && v != null) {
							add(n, v);
						}
					}

				} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
				} catch (IllegalAccessException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl=baseUrl;
	}

	public String getQuery() {
		return StringUtils.defaultString(query);
	}

	public String getUrl() {
		// Without a base URL only the query is returned; with one, '?' is added even when the
		// query is empty.
		return baseUrl != null ? baseUrl+"?"+getQuery() : getQuery();
	}

	@Override
	public String toString() {
		return getUrl();
	}

	public static String objectToUrl(String glink, Object get) {
		QueryString content = new QueryString(glink);
		if (get != null) {
			content.add(get);
		}
		return content.getUrl();
	}

	private void encode(String n, String v) {

		try {

			// Form encoding: a space becomes '+' while '_' is kept, e.g. "55_75 x" becomes
			// 55_75+x.
			query += URLEncoder.encode(n, "UTF-8");
			query += '=';
			query += URLEncoder.encode(v, "UTF-8");

		} catch (UnsupportedEncodingException ex) {

			// Cannot happen as we specifically ask for UTF-8 encoding above
			throw new RuntimeException("Broken VM does not support UTF-8");
		}
	}
}
