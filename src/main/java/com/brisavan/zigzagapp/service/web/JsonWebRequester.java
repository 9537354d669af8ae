/*
 * Blocking HTTP helpers over the Apache HttpClient: get builds its URL from an object's public
 * fields, post and epost send a string as a UTF-8 JSON body, and all read the whole response body
 * into a string. Any status but 200 becomes an IOException with the code and URL, and a blank URL
 * throws InvalidParameterException before any request. The typed get and post overloads serialize
 * with Gson, call the string versions and parse the reply into the given class. Each call makes a
 * new DefaultHttpClient, and because calls block, Android requires them off the main thread.
 */
package com.brisavan.zigzagapp.service.web;

import android.util.Log;

import com.google.gson.Gson;
import com.brisavan.zigzagapp.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class JsonWebRequester {

	private static final String TAG = JsonWebRequester.class.getSimpleName();

	// HTTP GET REQUEST
	public static String get(String url, Object get) throws ClientProtocolException, IOException {
		Logger.d(TAG, "get", "url: " + url);
		Logger.d("TAG", "url: "+url);
		// Checked first, so a null, empty or whitespace-only URL fails before any network work.
		if (StringUtils.isBlank(url)) {
			throw new InvalidParameterException("url is blank");
		}
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		// Public non-null fields of get become the query, e.g. base /points with Uid "7" gives
		// /points?Uid=7; with get null the URL still ends in '?'.
		HttpGet httpGet = new HttpGet(QueryString.objectToUrl(url, get));
		HttpParams param = new BasicHttpParams();
		// Sets the request charset parameter; the reader below decodes the reply with the platform
		// default charset.
		HttpProtocolParams.setContentCharset(param, HTTP.UTF_8);
		httpGet.setParams(param);
		HttpResponse respond = httpClient.execute(httpGet);
		StatusLine statusLine = respond.getStatusLine();
		int statusCode = statusLine.getStatusCode();


		// Only 200 counts as success; e.g. 201 or 204 also throw, and the body is not read.
		if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("HTTP StatusCode: " + statusCode +
					"\r\nURL:" + url);
		}
		HttpEntity entity = respond.getEntity();
		InputStream instream = null;
		BufferedReader reader = null;
		try {
			instream = entity.getContent();
			reader = new BufferedReader(new InputStreamReader(instream));
			String line = null;
			// readLine drops line breaks, so a multi-line body comes back joined with no
			// separators.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			// Each is closed on its own and close errors are ignored, so neither close can hide
			// the result or stop the other.
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
		}
		Logger.i("get response: " + sb.toString());
		return sb.toString();
	}

	// HTTP POST REQUEST
	public static String post(String url, String post) throws ClientProtocolException, IOException {
		Logger.d(TAG, "post", "url: " + url);
		Log.d("TAG", "curl: "+url);
		if (StringUtils.isBlank(url)) {
			throw new InvalidParameterException("url is blank");
		}
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		// A null body is sent as an empty string rather than failing.
		StringEntity se = new StringEntity(StringUtils.defaultString(post),"UTF-8");
		se.setContentType("application/json;charset=UTF-8");
		// The JSON type is set both as the entity content type and as its encoding header.
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json;charset=UTF-8"));
		httpPost.setEntity(se);
		HttpParams param = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(param, HTTP.UTF_8);
		httpPost.setParams(param);
		HttpResponse respond = httpClient.execute(httpPost);
		StatusLine statusLine = respond.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		Log.d("TAG", String.valueOf(statusCode));
		// Same rule as get: any status other than 200 throws before the body is read.
		if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("HTTP StatusCode: " + statusCode +
					"\r\nURL:" + url);
		}
		Log.d("TAG", "not epost: OK");
		HttpEntity entity = respond.getEntity();
		InputStream instream = null;
		BufferedReader reader = null;
		try {
			instream = entity.getContent();
			reader = new BufferedReader(new InputStreamReader(instream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
		}
		Logger.i("post response: " + sb.toString());
		Log.d("TAG", sb.toString());
		return sb.toString();
	}
	// HTTP POST REQUEST
	public static String epost(String url, String post) throws ClientProtocolException, IOException {
		// Sends the same request as post; it differs only in its log lines.
		Logger.d(TAG, "post", "url: " + url);
		Log.d("TAG", "curl: "+url);
		if (StringUtils.isBlank(url)) {
			throw new InvalidParameterException("url is blank");
		}
		StringBuilder sb = new StringBuilder();
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(url);
		StringEntity se = new StringEntity(StringUtils.defaultString(post),"UTF-8");
		se.setContentType("application/json;charset=UTF-8");
		se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json;charset=UTF-8"));
		httpPost.setEntity(se);
		HttpParams param = new BasicHttpParams();
		HttpProtocolParams.setContentCharset(param, HTTP.UTF_8);
		httpPost.setParams(param);
		HttpResponse respond = httpClient.execute(httpPost);
		StatusLine statusLine = respond.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		Log.d("TAG", String.valueOf(statusCode));
		if (statusCode != HttpStatus.SC_OK) {
			throw new IOException("HTTP StatusCode: " + statusCode +
					"\r\nURL:" + url);
		}
		Log.d("TAG", "epost: OK");
		Log.d("TAG", "post: cords?");
		HttpEntity entity = respond.getEntity();
		InputStream instream = null;
		BufferedReader reader = null;
		try {
			instream = entity.getContent();
			reader = new BufferedReader(new InputStreamReader(instream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException ex) {
			throw ex;
		} finally {
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					// fail silently
				}
			}
		}
		Logger.i("post response: " + sb.toString());
		return sb.toString();
	}
	// HTTP GET REQUEST
	public static <T> T get(String url, Object get, Class<T> responseType, Gson gson) throws ClientProtocolException, IOException {
		T result = null;

		String response = get(url, get);

		if (response != null) {
			if (gson == null) {
				gson = GsonHelper.getGson();
			}

			// An empty body makes Gson return null, and a body that does not fit responseType
			// throws to the caller, unlike GsonHelper.fromJson.
			result = gson.fromJson(response, responseType);
		} else {
			throw new RuntimeException("response == null");
		}

		return result;
	}

	// HTTP POST REQUEST
	public static <T> T post(String url, Object post, Class<T> responseType, Gson gson) throws ClientProtocolException, IOException {

		T result = null;
		// The same Gson serializes the request and parses the reply, so its adapters apply both
		// ways; null falls back to the default without serializeNulls.
		Gson useGson = (gson != null) ? gson : GsonHelper.getGson();
		String send = null;

		// A null post object sends an empty body, through defaultString in the string post.
		if (post != null) {
			send = useGson.toJson(post);
		}

		String response = post(url, send);
		Log.d("TAG", "result is "+response);
		Logger.i("url: "+ url);
		Logger.i("result is: "+response);

		if (response != null) {
			result = useGson.fromJson(response, responseType);
		} else {
			throw new RuntimeException("response == null");
		}

		return result;
	}

}
