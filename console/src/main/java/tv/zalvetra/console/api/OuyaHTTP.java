package tv.zalvetra.console.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for making HTTP requests to the API server.
 */
public class OuyaHTTP {
	/**
	 * Used to check if the application manifest allows network access.
	 */
	private static boolean internetAllowed;

	@SuppressWarnings("rawtypes")
	private static final Method systemGetMethod;
	static {
		// When SystemProperties or its get method can't be found, m stays null, so getBaseUrl
		// always falls back to the built-in default URL.
		Method m = null;
		try {
			@SuppressWarnings("rawtypes")
			Class c = Class.forName("android.os.SystemProperties");
			m = c.getDeclaredMethod("get", String.class);
		} catch (ClassNotFoundException e) {
			Log.e("OuyaHTTP", "Couldn't find SystemProperties class");
		} catch (NoSuchMethodException e) {
			Log.e("OuyaHTTP", "Couldn't find SystemProperties.get method");
		}
		systemGetMethod = m;
	}

	public static final String RESPONSE_CODE = "code";
	public static final String RESPONSE_BODY = "body";

	/**
	 * Set whether we have Internet permission (by checking whether the application has the permission).
	 * @param allowed
	 */
	public static void setEnabled(boolean allowed) {
		internetAllowed = allowed;
	}

	public static String getBaseUrl() {
		if (systemGetMethod != null) {
			try {
				// The target is null because get is static. An unset property comes back null or
				// blank, and both map to the default.
				String s = (String) systemGetMethod.invoke(null, "tv.zalvetra.api.baseurl");
				if (s == null || s.trim().isEmpty())
					return "https://devs.console.example";
				return s;
			} catch (IllegalAccessException e) {
				Log.e("OuyaHTTP", "Couldn't invoke SystemProperties.get", e);
			} catch (InvocationTargetException e) {
				Log.e("OuyaHTTP", "Couldn't invoke SystemProperties.get", e);
			}
		}
		// Reached when the reflective lookup failed or the invoke threw.
		return "https://devs.console.example";
	}

	/**
	 * Sends a HTTP GET request asynchronously to the API server.
	 * 
	 * This is a convenience overload that calls
	 * {@link #get(String, String, Bundle, OuyaResponseListener)}
	 * 
	 * @param endpoint
	 *            the endpoint to make the request to
	 * @param extraHeaders
	 *            the headers to send in addition to the standard headers
	 *            (may be null)
	 * @param callback
	 *            the callback to call when the request has succeeded or failed
	 */
	public static void get(String endpoint, Bundle extraHeaders,
			OuyaResponseListener<String> callback) {
		get(null, endpoint, extraHeaders, callback);
	}

	/**
	 * Sends a HTTP GET request asynchronously to the API server.
	 * 
	 * @param base
	 *            the base URI, overriding the default (may be null)
	 * @param endpoint
	 *            the endpoint to make the request to
	 * @param extraHeaders
	 *            the headers to send in addition to the standard headers
	 *            (may be null)
	 * @param callback
	 *            the callback to call when the request has succeeded or failed
	 */
	public static void get(String base, String endpoint, Bundle extraHeaders,
			OuyaResponseListener<String> callback) {
		// The flag is false until setEnabled(true) is called, so every asynchronous request fails
		// here first. The listener runs on the caller's thread and no task is created.
		if (!internetAllowed) {
			callback.onFailure(
					110005,
					"Please add the INTERNET permission to your AndroidManifest", null);
			return;
		}
		RequestTask task = new RequestTask(callback);
		if (base != null) {
			task.setBaseUrl(base);
		}
		task.setMethod("GET");
		task.setHeaders(extraHeaders);
		task.setEndpoint(endpoint);
		// The thread pool lets several requests run at once instead of queuing behind each other
		// on the serial default executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends a HTTP GET request synchronously to the API server.
	 * 
	 * @param base
	 *            this is the base URI for the request.
	 * @param endpoint
	 *            this is the endpoint to make the request to.
	 * @param extraHeaders
	 *            the extra headers to send in addition to the standard headers.
	 * @return OuyaHTTP will return the body and code under OuyaHTTP.RESPONSE_BODY and OuyaHTTP.RESPONSE_CODE respectively.
	 */
	public static Bundle getSync(String base, String endpoint,
			Bundle extraHeaders) {
		// Runs on the calling thread. The internetAllowed check is skipped, and base is used as
		// given with no default substituted.
		return executeRequest(base, endpoint, "GET", extraHeaders, null);
	}

	/**
	 * Sends a HTTP POST request asynchronously to the API server.
	 * 
	 * This is a convenience overload that calls
	 * {@link #post(String, String, Bundle, String, OuyaResponseListener)} with all
	 * the arguments except for base.
	 * 
	 * @param endpoint
	 *            the endpoint to make the request to
	 * @param headers
	 *            the headers to send in addition to the standard headers
	 *            (may be null)
	 * @param postData
	 *            the body data to send with the POST request
	 * @param callback
	 *            the callback to call when the request has succeeded or failed
	 */
	public static void post(String endpoint, Bundle headers, String postData,
			OuyaResponseListener<String> callback) {
		post(null, endpoint, headers, postData, callback);
	}

	/**
	 * Sends a HTTP POST request asynchronously to the API server.
	 * 
	 * @param base
	 *            the base uri, overriding the default (may be null)
	 * @param endpoint
	 *            the endpoint to make the request to
	 * @param headers
	 *            the headers to send in addition to the standard headers
	 *            (may be null)
	 * @param postData
	 *            the body data to send with the POST request
	 * @param callback
	 *            the callback to call when the request has succeeded or failed
	 */
	public static void post(String base, String endpoint, Bundle headers,
			String postData, OuyaResponseListener<String> callback) {
		if (!internetAllowed) {
			callback.onFailure(
					110005,
					"Please add the INTERNET permission to your AndroidManifest", null);
			return;
		}
		RequestTask task = new RequestTask(callback);
		if (base != null) {
			task.setBaseUrl(base);
		}
		task.setMethod("POST");
		task.setHeaders(headers);
		task.setEndpoint(endpoint);
		task.setBody(postData);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Sends a HTTP POST request synchronously to the API server.
	 * 
	 * @param base
	 *            this is the base uri for the http request.
	 * @param endpoint
	 *            this is the endpoint to make the request to.
	 * @param headers
	 *            this is to send extra headers with the http request.
	 * @param postData
	 *            this is the body data to send with the post request.
	 * @return OuyaHTTP will return the body and code under OuyaHTTP.RESPONSE_BODY and OuyaHTTP.RESPONSE_CODE respectively.
	 */
	public static Bundle postSync(String base, String endpoint, Bundle headers,
			String postData) {
		return executeRequest(base, endpoint, "POST", headers, postData);
	}

	/**
	 * Built fresh on each call. executeRequest applies these first, so caller headers with the
	 * same name, such as Content-Type, replace them.
	 */
	private static Bundle defaultHeaders() {
		Bundle b = new Bundle();
		b.putString("X-OUYA-Device", android.os.Build.DEVICE);
		b.putString("X-OUYA-Console-Id", android.os.Build.SERIAL);
		b.putString("Accept", "application/json");
		b.putString("Content-Type", "application/json");
		return b;
	}

	/**
	 * Reads the stream to its end, decoded as UTF-8.
	 * 
	 * @param inputStream
	 *            this is the inputStream from which the HTTP response will read
	 * @param byteCount
	 *            this is the number of characters to read in each block
	 */
	public static String readStream(InputStream inputStream, int byteCount)
			throws IOException {
		Reader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
		char[] charBuffer = new char[Math.max(byteCount, 1024)];
		StringBuilder result = new StringBuilder();
		int read;
		while ((read = inputStreamReader.read(charBuffer)) != -1) {
			result.append(charBuffer, 0, read);
		}
		return result.toString();
	}

	private static Bundle executeRequest(String base, String endpoint,
			String method, Bundle headers, String body) {
		try {
			// Create connection
			URL url = new URL(base + "/" + endpoint);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);

			// Set default headers
			Bundle defaultHeaders = defaultHeaders();
			for (String k : defaultHeaders.keySet()) {
				conn.setRequestProperty(k, defaultHeaders.getString(k));
			}

			// Override defaults with passed in headers
			if (headers != null) {
				// setRequestProperty replaces any earlier value for the key, so caller headers win
				// over the defaults.
				for (String k : headers.keySet()) {
					conn.setRequestProperty(k, headers.getString(k));
				}
			}

			// Enable reading the response
			conn.setDoInput(true);

			// Write data
			if (body != null) {
				byte[] bodyBytes = body.getBytes("UTF-8");
				conn.setRequestProperty("Content-Length",
						Integer.toString(bodyBytes.length));
				// Must be set before getOutputStream. Writing the body sends the request before
				// the response is read.
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(bodyBytes);
				os.close();
			}
			String responseBody;
			// The response code runs the request, so an error body is available afterwards.
			// Otherwise the normal input stream is used.
			int responseCode = conn.getResponseCode();
			InputStream is = conn.getErrorStream();
			if (is != null) {
				responseBody = readStream(is, is.available());
			} else {
				is = conn.getInputStream();
				responseBody = readStream(is, is.available());
			}
			Bundle b = new Bundle();
			b.putInt(RESPONSE_CODE, responseCode);
			b.putString(RESPONSE_BODY, responseBody);
			return b;
		} catch (MalformedURLException e) {
			Log.e("OuyaHTTP", "Bad URL", e);
		} catch (ProtocolException e) {
			Log.e("OuyaHTTP", "Invalid protocol", e);
		} catch (IOException e) {
			Log.e("OuyaHTTP", "IO exception", e);
		}
		// Every logged failure ends here. The async path treats a null result as "no response".
		return null;
	}

	private static class RequestTask extends AsyncTask<Void, Void, String> {
		/**
		 * Resolved when the task is constructed, so a later setBaseUrl call replaces it.
		 */
		private String baseUrl = getBaseUrl();
		private Bundle headers;
		private String method;
		private String endpoint;
		private String body;
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask orders these two calls.
		 */
		private int responseCode;
		private OuyaResponseListener<String> listener;

		public RequestTask(OuyaResponseListener<String> l) {
			listener = l;
		}

		public void setBaseUrl(String u) {
			baseUrl = u;
		}

		public void setHeaders(Bundle h) {
			headers = h;
		}

		public void setMethod(String m) {
			method = m;
		}

		public void setEndpoint(String e) {
			endpoint = e;
		}

		public void setBody(String b) {
			body = b;
		}

		@Override
		protected String doInBackground(Void... params) {
			Bundle b = executeRequest(baseUrl, endpoint, method, headers, body);
			if (b != null) {
				responseCode = b.getInt(RESPONSE_CODE);
				return b.getString(RESPONSE_BODY);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String body) {
			// A null body means executeRequest got no response at all. This is reported with code
			// 110004 and no message.
			if (body == null) {
				listener.onFailure(
						110004,
						null, null);
				return;
			}
			// Any 2xx or 3xx status, e.g. 204 or 302, counts as success and the raw body is passed
			// on.
			if (responseCode >= HttpURLConnection.HTTP_OK
					&& responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
				listener.onSuccess(body);
			} else {
				// Parse the body as json and parse the error fields out for the listener.
				try {
					// Expects {"error":{"code":n,"message":"...","extras":{"key":["..."]}}}.
					// "code" and "message" are required, and "extras" is optional.
					JSONObject jsonError = new JSONObject(body)
							.getJSONObject("error");
					
					int code = jsonError.getInt("code");
					String message = jsonError.getString("message");
					
					//Parse out extra information.
					Bundle extras = null;
					JSONObject jsonExtras = jsonError.optJSONObject("extras");
					if (jsonExtras != null) {
						extras = new Bundle();
						Iterator<String> keys=jsonExtras.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							// Every extras value must be an array. Each one becomes a String[]
							// under the same key.
							JSONArray array = jsonExtras.getJSONArray(key);
							String values[] = new String[array.length()];
							for (int i=0; i<array.length(); i++) {
								values[i] = array.getString(i);
							}
							extras.putStringArray(key, values);
						}
					}
					listener.onFailure(code, message, extras);
				} catch (JSONException e) {
					// When the body lacks that shape or is not JSON, the HTTP status and raw body
					// are reported instead.
					listener.onFailure(responseCode, body, null);
				}
			}
		}

	}

}
