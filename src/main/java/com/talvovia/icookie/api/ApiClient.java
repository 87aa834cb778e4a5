/*
 * Wraps the app's HTTPS calls for accounts, lost cookies, images and feedback to one REST backend.
 * Each public method builds a URL-encoded form body with Uri.Builder and, when the call needs it,
 * a Basic Authorization header from the email and password. It hands both to executeRequest, which
 * stores the status code and, on success, the UTF-8 body in a BaseResponse. login and
 * updateLocation then parse that body with the shared Gson instance, while image upload and
 * download run their own connection code for a multipart body and raw bytes. I/O and JSON parse
 * errors are caught and printed, not thrown, so callers judge the outcome from the returned status
 * code or null, and can pass the code to showErrorToast.
 */
package com.talvovia.icookie.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.talvovia.icookie.CookieLogger;
import com.talvovia.icookie.CookieLogger.LogTag;
import com.talvovia.icookie.CookieUtils;
import com.talvovia.icookie.MediaUtils;
import com.talvovia.icookie.R;
import com.talvovia.icookie.model.BaseResponse;
import com.talvovia.icookie.model.LostCookiesResponse;
import com.talvovia.icookie.model.UserInfoResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class ApiClient {
	/**
	 * Every API path is appended to this versioned root, while downloadBytes appends its object
	 * path straight onto IMAGE_BASE_URL with no separator, so that path must start with a slash.
	 */
	private static final String BASE_URL = "https://dbms.service.example:3300/v2";
	private static final String IMAGE_BASE_URL = "https://dbms.service.example:3300";
	
	/**
	 * Read only by sendUserVoice, to get the language for the feedback body.
	 */
	private Context context;
	private Gson gson;

	/**
	 * Builds a URL for the caller to load rather than making a request; lang "en" gives
	 * ".../v2/notices?service=icookie&os=android&lang=en". lang goes in unencoded, so it must
	 * already be URL-safe; helpsUrl follows the same rule.
	 */
	public static String noticesUrl(String lang) {
		return BASE_URL + "/notices" + String.format("?service=%s&os=%s&lang=%s", 
				"icookie", "android", lang);
	}
	public static String helpsUrl(String lang) {
		return BASE_URL + "/helps" + String.format("?service=%s&os=%s&lang=%s", 
				"icookie", "android", lang);
	}

	public ApiClient(Context context) {
		this.context = context;
		// With excludeFieldsWithoutExposeAnnotation, only fields marked @Expose in the response
		// models are filled; every other field keeps its default after parsing.
		gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
	}

	/**
	 * Sends no Authorization header; the credentials travel in the POST body instead, e.g.
	 * "email=a%40b.c&password=...".
	 */
	public BaseResponse register(String email, String password) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("email", email);
		builder.appendQueryParameter("password", password);
		// getEncodedQuery returns only the "k=v&k=v" part without a leading "?", which is exactly
		// the form body executeRequest writes.
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "register - email =  " + email);

		BaseResponse response = executeRequest(BASE_URL + "/account", "POST",
				null, data);
		CookieLogger.error(LogTag.SEARCH, "register - responseCode =  "
				+ response.statusCode);
		return response;
	}

	/**
	 * When the status is a success the body is parsed into UserInfoResponse; on a failed parse or
	 * a non-success status, a UserInfoResponse built from the status code is returned, so this
	 * method never returns null.
	 */
	public UserInfoResponse login(String email, String password) {
		BaseResponse response = executeRequest(BASE_URL + "/account/session",
				"POST", basicAuthHeader(email, password), null);
		if (response.isSuccess()) {
			try {
				CookieLogger.error(LogTag.SEARCH, "login() - response : "
						+ response.message);
				UserInfoResponse userInfoResponse = gson.fromJson(response.message,
						UserInfoResponse.class);
				return userInfoResponse;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return new UserInfoResponse(response.statusCode);
	}

	/**
	 * Ends the session by sending DELETE to /account/session with the same credentials; the body
	 * is not parsed.
	 */
	public BaseResponse logout(String email, String password) {

		BaseResponse response = executeRequest(BASE_URL + "/account/session",
				"DELETE", basicAuthHeader(email, password), null);
		CookieLogger.error(LogTag.SEARCH, "remove - logout=  "
				+ response.statusCode);
		return response;
	}

	/**
	 * Differs from logout only in its path: DELETE on /account removes the account named by the
	 * credentials.
	 */
	public BaseResponse removeAccount(String email, String password) {

		BaseResponse response = executeRequest(
				BASE_URL + "/account",
				"DELETE",
				basicAuthHeader(email, password), null);
		CookieLogger.error(LogTag.SEARCH, "remove - responseCode =  "
				+ response.statusCode);
		return response;
	}

	public BaseResponse removeImage(String email, String password) {
		BaseResponse response = executeRequest(BASE_URL + "/account/image",
				"DELETE", basicAuthHeader(email, password), null);
		CookieLogger.error(LogTag.SEARCH, "removeImage - responseCode =  "
				+ response.statusCode);
		return response;
	}

	/**
	 * PUT on /account with only a name field; updatePassword and updateUserInfo use the same
	 * endpoint and differ only in the fields they send.
	 */
	public BaseResponse updateName(String email, String password, String name) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("name", name);
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "updateName  - data =  " + data);
		BaseResponse response = executeRequest(BASE_URL + "/account", "PUT",
				basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH, "updateName - responseCode =  "
				+ response.statusCode);
		return response;
	}

	/**
	 * The current password authenticates in the header and the new one travels in the body, so the
	 * header has to be built from the old password.
	 */
	public BaseResponse updatePassword(String email, String password,
			String newPassword) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("password", newPassword);
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "updatePassword  - requested");
		BaseResponse response = executeRequest(BASE_URL + "/account", "PUT",
				basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH, "updatePassword - responseCode =  "
				+ response.statusCode);
		return response;
	}

	/**
	 * Unauthenticated: the account is named only by email, plus the fixed service value.
	 */
	public BaseResponse resetPassword(String email) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("email", email);
		builder.appendQueryParameter("service", "icookie");
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "resetPassword  - data =  " + data);
		BaseResponse response = executeRequest(BASE_URL
				+ "/account/password_reset", "PUT", null, data);

		CookieLogger.error(LogTag.SEARCH, "resetPassword - responseCode =  "
				+ response.statusCode);
		return response;
	}

	/**
	 * Registers the language and device token for this app and OS on the account named by the
	 * credentials.
	 */
	public BaseResponse updateUserInfo(String email, String password,
			String lang, String deviceToken) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("lang", lang);
		builder.appendQueryParameter("service", "icookie");
		builder.appendQueryParameter("os", "android");
		builder.appendQueryParameter("device", deviceToken);
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "updateUserInfo  - data =  " + data);
		BaseResponse response = executeRequest(
				BASE_URL + "/account",
				"PUT", basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH,
				"updateUserInfo - responseCode = " + response.statusCode);

		return response;
	}

	/**
	 * Unlike login, this returns null on any failure, including a failed parse, so callers must
	 * null-check.
	 */
	public LostCookiesResponse updateLocation(String email, String password,
			double lat, double lng) {
		Uri.Builder builder = new Uri.Builder();
		// String.valueOf switches to scientific notation for small magnitudes, e.g. 0.0001 is sent
		// as "1.0E-4".
		builder.appendQueryParameter("lat", String.valueOf(lat));
		builder.appendQueryParameter("lng", String.valueOf(lng));
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "updateLocation - data =  " + data);
		BaseResponse response = executeRequest(BASE_URL + "/account/location",
				"PUT", basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH,
				"updateLocation - responseCode = " + response.statusCode);
		if (response.isSuccess()) {
			try {
				CookieLogger.error(LogTag.SEARCH, "updateLocation() - response : "
						+ response.message);
				LostCookiesResponse updateLocationResponse = gson.fromJson(response.message,
						LostCookiesResponse.class);
				return updateLocationResponse;
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public BaseResponse putLostCookie(String email, String password,
			String cid, String deviceName, String alias, long lostAt, double lat,
			double lng) {
		// lostAt is sent as its decimal long value, e.g. 1500 becomes "lostAt=1500".
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("deviceName", deviceName);
		builder.appendQueryParameter("cid", cid);
		builder.appendQueryParameter("alias", alias);
		builder.appendQueryParameter("lostAt", Long.toString(lostAt));
		builder.appendQueryParameter("lat", String.valueOf(lat));
		builder.appendQueryParameter("lng", String.valueOf(lng));
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "putLostCookie - data =  " + data);
		// deviceName goes into the path encoded, e.g. "a b/c" gives ".../v2/cookies/a%20b%2Fc/lost".
		// It is also sent in the body.
		BaseResponse response = executeRequest(
				BASE_URL + String.format("/cookies/%s/lost", Uri.encode(deviceName)), "PUT",
				basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH,
				"putLostCookie - responseCode = " + response.statusCode);

		return response;
	}

	/**
	 * DELETE with no body on the same /lost path that putLostCookie uses, with the cookie named by
	 * the encoded deviceName.
	 */
	public BaseResponse deleteLostCookie(String email, String password,
			String cid, String deviceName) {

		BaseResponse response = executeRequest(BASE_URL
				+ String.format("/cookies/%s/lost", Uri.encode(deviceName)), "DELETE",
				basicAuthHeader(email, password), null);

		CookieLogger.error(LogTag.SEARCH,
				"deleteLostCookie - responseCode = " + response.statusCode);

		return response;
	}

	/**
	 * Mirrors putLostCookie on the /found path: deviceName is sent in the path and again in the
	 * body with the position.
	 */
	public BaseResponse foundCookie(String email, String password,
			String deviceName, double lat, double lng) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("deviceName", deviceName);
		builder.appendQueryParameter("lat", String.valueOf(lat));
		builder.appendQueryParameter("lng", String.valueOf(lng));
		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "foundCookie - data =  " + data);
		BaseResponse response = executeRequest(BASE_URL
				+ String.format("/cookies/%s/found", Uri.encode(deviceName)), "PUT",
				basicAuthHeader(email, password), data);

		CookieLogger.error(LogTag.SEARCH,
				"foundCookie - responseCode = " + response.statusCode);

		return response;
	}

	/**
	 * Returns null unless the status is exactly 200 and the whole download completes.
	 */
	public byte[] fetchImage(String email, String password, String s3object) {
		return downloadBytes(basicAuthHeader(email, password), s3object);
	}

	/**
	 * The JPEG encoding and multipart framing happen in sendImageRequest; this method only adds
	 * the credentials and logs the status.
	 */
	public BaseResponse uploadImage(String email, String password, Bitmap bitmap) {
		BaseResponse response = sendImageRequest(basicAuthHeader(email, password), bitmap);
		CookieLogger.error(LogTag.SEARCH,
				"setImage - responseCode = " + response.statusCode);
		return response;
	}

	/**
	 * Unauthenticated POST; device and ipaddr are each sent as a single space, which the encoder
	 * writes as "%20".
	 */
	public BaseResponse sendUserVoice(String email, String content, String appVersion) {
		Uri.Builder builder = new Uri.Builder();
		builder.appendQueryParameter("email", email);
		builder.appendQueryParameter("comment", content);
		builder.appendQueryParameter("service", "icookie");
		builder.appendQueryParameter("os", "android");
		builder.appendQueryParameter("osver", Build.VERSION.RELEASE);
		builder.appendQueryParameter("model", Build.MODEL);
		builder.appendQueryParameter("appver", appVersion);
		builder.appendQueryParameter("device", " ");
		builder.appendQueryParameter("ipaddr", " ");
		builder.appendQueryParameter("lang", MediaUtils.getLanguage(context));

		String data = builder.build().getEncodedQuery();
		CookieLogger.error(LogTag.SEARCH, "sendUserVoice - data =  " + data);
		BaseResponse response = executeRequest(
				BASE_URL + "/uservoices",
				"POST", null, data);

		CookieLogger.error(LogTag.SEARCH,
				"sendUserVoice - responseCode = " + response.statusCode);
		return response;
	}

	
	private String basicAuthHeader(String email, String password) {
		String authHeader = "";
		String authString = email + ":" + password;
		try {
			authHeader = "Basic "
					+ Base64.encodeToString(
							authString.getBytes("UTF-8"),
							Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return authHeader;
	}

	/**
	 * The method, headers and setDoOutput must all be set before getOutputStream, because opening
	 * that stream starts the request. Only connecting is bounded by the 3000 ms timeout, not
	 * reading. On IOException the response keeps whatever state it was constructed with, and
	 * message is only set for success codes.
	 */
	private BaseResponse executeRequest(String address, String method,
			String authHeader, String params) {
		HttpsURLConnection connection = null;
		BaseResponse response = new BaseResponse();
		try {
			URL url = new URL(address);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(3000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			// Skips the header for both null and "", which also covers a failed encoding in
			// basicAuthHeader.
			if (authHeader != null && authHeader.length() > 0) {
				connection.setRequestProperty("Authorization", authHeader);
			}
			// A null or empty params opens no output stream, so DELETE calls such as logout go out
			// with no body.
			if (!TextUtils.isEmpty(params)) {
				connection.setDoOutput(true);
				OutputStream os = connection.getOutputStream();
				// The body is an already percent-encoded query and so is plain ASCII, which makes
				// the default charset of getBytes() irrelevant here.
				os.write(params.getBytes());
				os.flush();
				os.close();
			}

			// getResponseCode sends the request if it has not gone yet and blocks until the status
			// line arrives, so it must come after the body is closed.
			response.statusCode = connection.getResponseCode();

			if (response.isSuccess()) {
				response.message = readStream(connection.getInputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				// Runs on success and on failure, so the connection is released whichever path is
				// taken.
				connection.disconnect();
			}
		}
		return response;
	}

	private byte[] downloadBytes(String authHeader, String s3object) {
		byte[] imageBytes = null;
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(IMAGE_BASE_URL+s3object);
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(3000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			if (authHeader != null && authHeader.length() > 0) {
				connection.setRequestProperty("Authorization", authHeader);
			}
			int responseCode = connection.getResponseCode();

			// Only exactly 200 counts here, unlike the isSuccess check used in the other request
			// methods.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				int b = 0;

				InputStream is = connection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];

				// read returns -1 only at end of stream; the b > 0 check skips zero-length reads,
				// so the loop ends only on -1.
				while (b != -1) {
					b = is.read(buffer);
					if (b > 0) {
						baos.write(buffer, 0, b);
					}
				}

				baos.flush();
				baos.close();
				imageBytes = baos.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		return imageBytes;
	}

	/**
	 * The whole image is compressed into memory before sending. In the body, each delimiter line
	 * is "--" followed by the boundary given in the Content-Type header, and the closing delimiter
	 * also ends with "--"; if the header or any delimiter line changes, the two must still match.
	 */
	private BaseResponse sendImageRequest(String authHeader, Bitmap bitmap) {
		HttpsURLConnection connection = null;
		BaseResponse response = new BaseResponse();
		try {
			URL url = new URL(BASE_URL + "/account/image");
			connection = (HttpsURLConnection) url.openConnection();
			connection.setRequestMethod("PUT");
			connection.setConnectTimeout(3000);
			connection.setUseCaches(false);
			connection.setDefaultUseCaches(false);
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=----=_NextPart_AF9A5A3077CAB446");
			if (authHeader != null && authHeader.length() > 0) {
				connection.setRequestProperty("Authorization", authHeader);
			}

			connection.setDoOutput(true);
			DataOutputStream request = new DataOutputStream(
					connection.getOutputStream());
			request.writeBytes("------=_NextPart_AF9A5A3077CAB446\r\n");
			request.writeBytes("Content-Disposition: form-data; name=\"image\"; filename=\""
					+ CookieUtils.timestampFormat.format(new Date()) + "\"\r\n");
			request.writeBytes("Content-Type: image/jpg");
			// The first CRLF ends the part's Content-Type line, and the second leaves the blank
			// line that separates the part headers from the image bytes.
			request.writeBytes("\r\n");
			request.writeBytes("\r\n");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 90; the full encoding sits in baos and is then copied to the request
			// in 1 KB chunks.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

			InputStream inputStream = new ByteArrayInputStream(
					baos.toByteArray());
			byte[] buffer = new byte[1024];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				request.write(buffer, 0, read);
			}
			// The image data must end with CRLF before the closing delimiter, or the last line
			// would run into the image bytes.
			request.writeBytes("\r\n");
			request.writeBytes("------=_NextPart_AF9A5A3077CAB446--\r\n");

			request.flush();
			request.close();
			baos.close();
			inputStream.close();

			// Called only after the body stream is flushed and closed, so the complete multipart
			// body has been sent before the status is read.
			response.statusCode = connection.getResponseCode();

			if (response.isSuccess()) {
				response.message = readStream(connection.getInputStream());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * readLine drops line endings, so a multi-line body is joined without them, e.g.
	 * "{\n\"a\":1\n}" comes back as "{\"a\":1}", which Gson still parses. On IOException, the text
	 * read so far is returned.
	 */
	private String readStream(InputStream inputStream) {
		StringBuffer responseBuffer = new StringBuffer();
		InputStreamReader reader = null;
		BufferedReader in = null;

		try {
			reader = new InputStreamReader(inputStream, "UTF-8");
			in = new BufferedReader(reader);

			String responseString = "";
			while ((responseString = in.readLine()) != null) {
				responseBuffer.append(responseString);
			}
			in.close();
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return responseBuffer.toString();
	}
	
	/**
	 * Toast needs a thread with a Looper, usually the UI thread. For 200 nothing is shown; each
	 * listed code shows its own string, and every other value falls to the connection-failure
	 * message.
	 */
	public static void showErrorToast(Context context, int responseCode) {
		switch (responseCode) {
		case HttpsURLConnection.HTTP_OK:
			break;

		case HttpsURLConnection.HTTP_BAD_REQUEST: // 400
			Toast.makeText(context, R.string.error_code_400, Toast.LENGTH_SHORT).show();
			break;

		case HttpsURLConnection.HTTP_UNAUTHORIZED: // 401
			Toast.makeText(context, R.string.error_code_401, Toast.LENGTH_SHORT).show();
			break;

		case HttpsURLConnection.HTTP_NOT_FOUND: // 404
			Toast.makeText(context, R.string.error_code_404, Toast.LENGTH_SHORT).show();
			break;

		case HttpsURLConnection.HTTP_CONFLICT: // 409
			Toast.makeText(context, R.string.error_code_409, Toast.LENGTH_SHORT).show();
			break;

		case HttpsURLConnection.HTTP_INTERNAL_ERROR: // 500
			Toast.makeText(context, R.string.error_code_500, Toast.LENGTH_SHORT).show();
			break;
			
		default: // network connect fail.
			Toast.makeText(context, R.string.network_connection_fail_msg, Toast.LENGTH_SHORT).show();
			break;			
		}
	}
}
