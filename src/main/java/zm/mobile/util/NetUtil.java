/*
 * Sends a form-encoded POST over HttpURLConnection and returns the response body as a UTF-8
 * string. It reads the body through StreamUtil and closes both streams with StreamUtil.release.
 */
package zm.mobile.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class NetUtil {

	private static final String TAG = "NetUtil";

	/**
	 * POSTs params (null: none) as a form to url. Returns the body on HTTP 200, else null, also
	 * on any I/O error.
	 */
	public static String post(Map<String, String> params, String url) {
		StringBuilder form = new StringBuilder();
		InputStream in = null;
		OutputStream out = null;
		try {
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					// The first pair gets no '&' before it, and URLEncoder turns spaces into '+'.
					// With a map iterating a="1 2" then b="x", the form becomes a=1+2&b=x.
					form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			// getResponseCode sends the body and waits for the answer. On a non-200 answer the
			// body is not read and in stays null, which release accepts.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			StreamUtil.bufferedInToOutStream(in, body);
			return body.toString("UTF-8");
		} catch (IOException e) {
			Logger.e(TAG, e);
			return null;
		} finally {
			StreamUtil.release(in, out);
		}
	}
}
