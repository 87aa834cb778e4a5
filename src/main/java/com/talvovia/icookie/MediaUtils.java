package com.talvovia.icookie;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Static helpers for bitmaps, styled text, sounds, content paths, the language and the
 * network/GPS state.
 */
public class MediaUtils {
	// Longest side a loaded cookie or profile picture is sampled down to, in pixels.
	private static final int ICON_SIZE = 256;

	/**
	 * PNG bytes of the bitmap; null for a null bitmap, which clears a stored picture.
	 */
	public static byte[] bitmapToPngBytes(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	public static Bitmap pngBytesToBitmap(byte[] bytes) {
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * A box-blurred copy of the bitmap: each pixel becomes the mean of the (2 * radius + 1)
	 * square around it, edges clamped.
	 */
	public static Bitmap blurBitmap(Context context, Bitmap bitmap, int radius) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pass blurs the rows and writes them transposed, so two passes blur both ways.
		blurRows(pixels, tmp, w, h, radius);
		blurRows(tmp, pixels, h, w, radius);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int p = in[row + Math.max(x - radius, 0)];
				int q = in[row + Math.min(x + radius + 1, w - 1)];
				a += (q >>> 24) - (p >>> 24);
				r += ((q >> 16) & 0xff) - ((p >> 16) & 0xff);
				g += ((q >> 8) & 0xff) - ((p >> 8) & 0xff);
				b += (q & 0xff) - (p & 0xff);
			}
		}
	}

	/**
	 * The text with the first occurrence of part drawn in color.
	 */
	public static CharSequence colorizeSubstring(String text, String part, int color) {
		SpannableString spannable = new SpannableString(text);
		int start = text.indexOf(part);
		if (start >= 0)
			spannable.setSpan(new ForegroundColorSpan(color), start, start + part.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	public static CharSequence underlineText(String text) {
		SpannableString spannable = new SpannableString(text);
		spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/**
	 * Length of the raw sound in milliseconds, or 0 when it cannot be opened.
	 */
	public static int getAudioDuration(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		if (player == null)
			return 0;
		int duration = player.getDuration();
		player.release();
		return duration;
	}

	/**
	 * The file path of a file uri, or the MediaStore data column of a content uri. When the
	 * provider gives no path, the uri text itself is returned.
	 */
	public static String getFilePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path != null ? path : uri.toString();
	}

	/**
	 * The image behind a content uri, sampled down like loadCookieIcon; null when unreadable.
	 */
	public static Bitmap loadBitmapFromUri(Context context, Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = context.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = sampleSize(options);
			options.inJustDecodeBounds = false;
			in = context.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The image file at path, sampled down to about ICON_SIZE; null when missing or unreadable.
	 */
	public static Bitmap loadCookieIcon(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The picture of a camera result. A camera given no output location returns it as the "data"
	 * extra; otherwise it is loaded from the returned location.
	 */
	public static Bitmap loadCameraPicture(Context context, Intent data) {
		return data.getData() == null ? (Bitmap) data.getExtras().get("data")
				: loadCookieIcon(context, getFilePath(context, data.getData()));
	}

	// Largest power of two that keeps the shorter side at least ICON_SIZE.
	private static int sampleSize(BitmapFactory.Options options) {
		int sample = 1;
		while (Math.min(options.outWidth, options.outHeight) / (sample * 2) >= ICON_SIZE)
			sample *= 2;
		return sample;
	}

	/**
	 * The app's language code, such as "ko" or "en", as sent to the server.
	 */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * Seconds from earlier to later, both timestampFormat digits (yyyyMMddHHmmss). An unset 0
	 * reads as a time long past.
	 */
	public static long getSecondsBetween(long later, long earlier) {
		return (timestampToMillis(later) - timestampToMillis(earlier)) / 1000;
	}

	private static long timestampToMillis(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set((int) (timestamp / 10000000000L), (int) (timestamp / 100000000 % 100) - 1,
				(int) (timestamp / 1000000 % 100), (int) (timestamp / 10000 % 100),
				(int) (timestamp / 100 % 100), (int) (timestamp % 100));
		return calendar.getTimeInMillis();
	}

	public static boolean isGpsEnabled(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(type);
		return info != null && info.isConnected();
	}
}
