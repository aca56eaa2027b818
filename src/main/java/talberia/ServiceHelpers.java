package talberia;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain HTTP calls to the talberia service. Paths such as "Services/AppLog" are relative to
 * {@link #BASE_URL}.
 */
public class ServiceHelpers {

	private static final String TAG = "ServiceHelpers";

	/**
	 * Base address of the service, ending in '/'. The system property "talberia.base"
	 * replaces the default, e.g. -Dtalberia.base=http://127.0.0.1:8080/ for a local stand-in.
	 */
	public static final String BASE_URL = System.getProperty("talberia.base", "https://www.api-host.example/");

	private static final String CHARSET = "UTF-8";
	/**
	 * Milliseconds: 5 s to connect, 8 s of silence on an open socket before a read fails.
	 */
	private static final int TIMEOUT_CONNECTION = 5000;
	private static final int TIMEOUT_SOCKET = 8000;

	/**
	 * Builds one query parameter, "name=value" with both parts URL-encoded in UTF-8. The caller
	 * writes the '?' into the path itself, so the first parameter has no prefix and each further
	 * one starts with '&'. A null value is sent as an empty value.
	 *
	 * @param name the parameter name
	 * @param value the parameter value, may be null
	 * @param isAppend true to prefix '&' (a parameter after the first one)
	 * @return the encoded parameter
	 */
	public static String AddQueryString(String name, String value, boolean isAppend) {
		return (isAppend ? "&" : "") + encode(name) + "=" + encode(value);
	}

	/**
	 * Sends a GET request to the service and returns its answer, a JSON array (e.g.
	 * [1357000000000] or ["{\"Resources\":[...]}"]).
	 *
	 * @param pathSegment the path and query relative to {@link #BASE_URL}
	 * @return the answer
	 * @throws IOException on a connection failure or a status other than 2xx
	 * @throws JSONException when the body is not JSON
	 */
	public static JSONArray Get(String pathSegment) throws IOException, JSONException {
		final HttpURLConnection connection = open(pathSegment, "GET");
		try {
			return new JSONArray(readBody(connection));
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Sends the object as a JSON body in a POST request to the service. The answer is read and
	 * logged only.
	 *
	 * @param pathSegment the path relative to {@link #BASE_URL}
	 * @param parameters the body
	 * @throws IOException on a connection failure or a status other than 2xx
	 */
	public static void Post(String pathSegment, JSONObject parameters) throws IOException {
		final byte[] data = String.valueOf(parameters).getBytes(CHARSET);
		final HttpURLConnection connection = open(pathSegment, "POST");
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setFixedLengthStreamingMode(data.length);
			final OutputStream out = connection.getOutputStream();
			try {
				out.write(data);
				out.flush();
			} finally {
				out.close();
			}
			final String body = readBody(connection);
			Log.d(TAG, "Post " + pathSegment + " >> " + body);
		} finally {
			connection.disconnect();
		}
	}

	private static HttpURLConnection open(String pathSegment, String method) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + pathSegment).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_CONNECTION);
		connection.setReadTimeout(TIMEOUT_SOCKET);
		connection.setUseCaches(false);
		connection.setRequestProperty("Accept", "application/json");
		return connection;
	}

	/**
	 * Reads the whole answer as UTF-8 text. A status outside 2xx fails with the status and the
	 * error body in the message.
	 */
	private static String readBody(HttpURLConnection connection) throws IOException {
		final int status = connection.getResponseCode();
		final boolean isSuccess = (status >= 200 && status < 300);
		final InputStream in = isSuccess ? connection.getInputStream() : connection.getErrorStream();
		String body = "";
		if (in != null) {
			try {
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				final byte[] chunk = new byte[4096];
				int count;
				while ((count = in.read(chunk)) != -1) {
					buffer.write(chunk, 0, count);
				}
				body = new String(buffer.toByteArray(), CHARSET);
			} finally {
				in.close();
			}
		}
		if (!isSuccess) {
			throw new IOException("HTTP " + status + " from " + connection.getURL() + ": " + body);
		}
		return body;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode((text == null) ? "" : text, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always present.
			throw new IllegalStateException(e);
		}
	}

}
