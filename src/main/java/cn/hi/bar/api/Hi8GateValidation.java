package cn.hi.bar.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the gate where this id's conference server and web service are. The gate answers one line,
 * host|port|serviceUrl|mainKey|subKey, or nothing (null). A gate that can't be reached throws.
 */
public class Hi8GateValidation {

	public static String Hi8GateValidation(String url, String id, String password) {
		HttpURLConnection con = null;
		try {
			// The id and password are URL-encoded, so a password such as "p&ss word" stays one
			// parameter value.
			con = (HttpURLConnection) new URL(url + "?hi8id=" + URLEncoder.encode(id, "UTF-8")
					+ "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
			// Any status other than 200 means no answer, the same as a blank line; only I/O
			// failures throw.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			String line = br.readLine();
			br.close();
			// Only the first line counts, and it is trimmed; a blank line gives null.
			return line == null || line.trim().length() == 0 ? null : line.trim();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
	}
}
