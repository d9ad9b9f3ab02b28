/*
 * Static helpers for HTTP text requests, file MIME types, the current year and JSON string arrays.
 * doGet and doPost both go through request, where a null body means GET and a non-null one means a
 * form POST; both return null on any failure instead of throwing.
 */
package mut.edp;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

public class Method {

	/**
	 * GET请求，返回响应内容；失败或状态码不是200时返回null
	 */
	public static String doGet(String url) {
		return request(url, null);
	}

	/**
	 * POST请求（表单，UTF-8），返回响应内容；失败或状态码不是200时返回null
	 */
	public static String doPost(String url, List<NameValuePair> params) {
		// Pairs are URL-encoded as UTF-8 and joined with &, so a=1 and b="x y" become a=1&b=x+y;
		// an empty list still posts, since an empty array is not null, and a null name or value
		// throws and ends in null.
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair param : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			return request(url, body.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String request(String url, byte[] form) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// The body is written and closed before getResponseCode, which is what sends the
				// request and waits for the reply.
				OutputStream output = connection.getOutputStream();
				output.write(form);
				output.close();
			}
			// Only exactly 200 counts as success; any other status, 204 included, gives null.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// The whole body is collected in memory and decoded as UTF-8 whatever charset the
			// server declares.
			while ((count = input.read(buffer)) != -1) {
				data.write(buffer, 0, count);
			}
			input.close();
			return data.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public static int getCurrentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/**
	 * 根据文件扩展名取得MIME类型
	 */
	public static String getMIMEType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					name.substring(dot + 1).toLowerCase());
		}
		if (type == null) {
			type = URLConnection.guessContentTypeFromName(name);
		}
		return type == null ? "*/*" : type;
	}

	public static List<String> getStringArray(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}
}
