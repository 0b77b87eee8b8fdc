package com.galrovel.gcd3000.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.galrovel.gcd3000.R;
import com.galrovel.gcd3000.galrovel.item.BluetoothItemInfo;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide helpers: server requests, dates, images, files and small checks. Nothing here throws a
 * checked exception; failures come back as null, 0 or false as each method says.
 */
public class Tool {

	/** Connect and read timeout of the server requests, in ms. */
	private static final int HTTP_TIMEOUT = 15 * 1000;
	private static final String LINE_END = "\r\n";

	private Tool() {
	}

	/*
	 * Network
	 */

	/**
	 * True when the ConnectivityManager reports an active, connected network.
	 */
	public static boolean checkNetworkStatus(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * URL-encoded form body, e.g. {a=1, b="x y"} gives "a=1&b=x+y" (UTF-8; HashMap order). A null
	 * value is sent as an empty string.
	 */
	public static String getDataString(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			boolean first = true;
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!first) {
					sb.append('&');
				}
				first = false;
				sb.append(URLEncoder.encode(entry.getKey() == null ? "" : entry.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
			}
		} catch (Exception e) {
			// UTF-8 is always supported.
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Blocking form POST (application/x-www-form-urlencoded; charset=UTF-8, body from
	 * getDataString). Returns the response body as UTF-8 on HTTP 200, otherwise or on any error
	 * null. Must not run on the main thread.
	 */
	public static String sendHttpPostAndGetData(HashMap<String, String> params, String url) {
		return post(url, "application/x-www-form-urlencoded; charset=UTF-8",
				getDataString(params).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Blocking multipart/form-data POST: every param is a text part (null sent as ""); when image
	 * is not null it is added as the file part "photo" with filename pictureName (or "photo.jpg")
	 * and Content-Type image/jpeg. Returns the body on HTTP 200, otherwise or on any error null.
	 */
	public static String sendHttpPostAndGetDataForFeed(HashMap<String, String> params, String url, byte[] image, String pictureName) {
		try {
			String boundary = "----GCD3000Boundary" + Long.toHexString(System.currentTimeMillis());
			ByteArrayOutputStream body = new ByteArrayOutputStream();

			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String name = entry.getKey() == null ? "" : entry.getKey();
					String value = entry.getValue() == null ? "" : entry.getValue();
					writeUtf8(body, "--" + boundary + LINE_END);
					writeUtf8(body, "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
					writeUtf8(body, "Content-Type: text/plain; charset=UTF-8" + LINE_END);
					writeUtf8(body, LINE_END);
					writeUtf8(body, value);
					writeUtf8(body, LINE_END);
				}
			}
			if (image != null) {
				String fileName = (pictureName == null || pictureName.isEmpty()) ? "photo.jpg" : pictureName;
				writeUtf8(body, "--" + boundary + LINE_END);
				writeUtf8(body, "Content-Disposition: form-data; name=\"photo\"; filename=\"" + fileName + "\"" + LINE_END);
				writeUtf8(body, "Content-Type: image/jpeg" + LINE_END);
				writeUtf8(body, LINE_END);
				body.write(image);
				writeUtf8(body, LINE_END);
			}
			writeUtf8(body, "--" + boundary + "--" + LINE_END);
			return post(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Blocking POST of body with this Content-Type. Returns the response body as UTF-8 on HTTP
	 * 200, otherwise or on any error null. Must not run on the main thread.
	 */
	private static String post(String url, String contentType, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(HTTP_TIMEOUT);
			conn.setReadTimeout(HTTP_TIMEOUT);
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream os = conn.getOutputStream();
			try {
				os.write(body);
				os.flush();
			} finally {
				closeQuietly(os);
			}
			return readResponse(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The value of the "v" request field: lower-case hex MD5 of today's date as yyyyMMdd in the
	 * device time zone (UTF-8 bytes), e.g. md5("20240507").
	 */
	public static String getTodayMd5Code() {
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		return md5(today);
	}

	/**
	 * Settings.Secure.ANDROID_ID, or "" when it is not available.
	 */
	public static String getDeviceId(Context context) {
		try {
			String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			return id == null ? "" : id;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A stable device identifier without a Context: lower-case hex MD5 of Build.FINGERPRINT.
	 */
	public static String getDeviceId() {
		return md5(String.valueOf(Build.FINGERPRINT));
	}

	/**
	 * User message for a server error code: R.string.error_code_NNNN for the known codes, else
	 * R.string.error_code.
	 */
	public static String webErrorMessage(Context context, String errorCode) {
		int resId;
		String code = errorCode == null ? "" : errorCode.trim();
		switch (code) {
			case "1001": resId = R.string.error_code_1001; break;
			case "1002": resId = R.string.error_code_1002; break;
			case "1003": resId = R.string.error_code_1003; break;
			case "1004": resId = R.string.error_code_1004; break;
			case "1005": resId = R.string.error_code_1005; break;
			case "1101": resId = R.string.error_code_1101; break;
			case "1102": resId = R.string.error_code_1102; break;
			case "1103": resId = R.string.error_code_1103; break;
			case "1104": resId = R.string.error_code_1104; break;
			case "1105": resId = R.string.error_code_1105; break;
			case "2001": resId = R.string.error_code_2001; break;
			case "3001": resId = R.string.error_code_3001; break;
			case "3002": resId = R.string.error_code_3002; break;
			case "3003": resId = R.string.error_code_3003; break;
			case "4001": resId = R.string.error_code_4001; break;
			case "5001": resId = R.string.error_code_5001; break;
			case "5002": resId = R.string.error_code_5002; break;
			case "6001": resId = R.string.error_code_6001; break;
			case "9999": resId = R.string.error_code_9999; break;
			default: resId = R.string.error_code; break;
		}
		try {
			return context.getString(resId);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			return "Error " + code;
		}
	}

	/**
	 * True when the number after the last '.' of the server version (the whole text when it has
	 * no dot), e.g. 86 in "1.0.0.86", is greater than the device's last FW number. False on a
	 * null or unparsable version.
	 */
	public static boolean checkVersionNumber(String webFwVersion, int fwVersionLastNumber) {
		if (webFwVersion == null) {
			return false;
		}
		try {
			String text = webFwVersion.trim();
			int dot = text.lastIndexOf('.');
			int webLastNumber = Integer.parseInt(dot >= 0 ? text.substring(dot + 1).trim() : text);
			return webLastNumber > fwVersionLastNumber;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
	}

	/*
	 * Text and dates
	 */

	/**
	 * True if Integer.parseInt accepts the text.
	 */
	public static boolean isInteger(String text) {
		if (text == null) {
			return false;
		}
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A "yyMMdd" date (device time zone) as epoch ms, or 0 when it does not parse.
	 */
	public static long getTime(String yyMMdd) {
		return getTime("yyMMdd", yyMMdd);
	}

	/**
	 * The text parsed with the SimpleDateFormat pattern (device time zone, not lenient) as epoch
	 * ms, or 0 when it does not parse.
	 */
	public static long getTime(String pattern, String text) {
		if (pattern == null || text == null) {
			return 0;
		}
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			Date date = format.parse(text.trim());
			return date == null ? 0 : date.getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Unix seconds as "yyyy/MM/dd HH:mm" in the device time zone.
	 */
	public static String getFeedDateString(long unixTime) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(unixTime * 1000L));
	}

	/**
	 * Decodes an encoded polyline (Directions API overview_polyline.points, 1e-5 degrees).
	 */
	public static List<LatLng> decodePoly(String encoded) {
		List<LatLng> poly = new ArrayList<>();
		if (encoded == null) {
			return poly;
		}
		int index = 0;
		int len = encoded.length();
		int lat = 0;
		int lng = 0;

		while (index < len) {
			int b;
			int shift = 0;
			int result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20 && index < len);
			lat += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

			if (index >= len) {
				break;
			}
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20 && index < len);
			lng += ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);

			poly.add(new LatLng(lat / 1E5, lng / 1E5));
		}
		return poly;
	}

	/**
	 * True if a device with the same MAC address (case-insensitive) is already in the list.
	 */
	public static boolean filterBluetoothItemInfoList(ArrayList<BluetoothItemInfo> list, BluetoothItemInfo item) {
		if (list == null || item == null || item.getBluetooth_item_mac() == null) {
			return false;
		}
		for (BluetoothItemInfo info : list) {
			if (info != null && item.getBluetooth_item_mac().equalsIgnoreCase(info.getBluetooth_item_mac())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * Images and files
	 */

	/**
	 * Sets up the Universal Image Loader singleton once (again after destroy()): memory and disk
	 * cache on, R.drawable.placeholder while loading and on failure.
	 */
	public static synchronized void setImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (imageLoader.isInited()) {
			return;
		}
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.placeholder)
				.showImageForEmptyUri(R.drawable.placeholder)
				.showImageOnFail(R.drawable.placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(appContext)
				.defaultDisplayImageOptions(options)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();

		imageLoader.init(config);
	}

	/**
	 * Decodes a drawable resource down-sampled (power-of-two inSampleSize) to at least about
	 * reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Loads the image at uri, scales it to fit maxWidth x maxHeight (keeping its aspect ratio,
	 * never enlarging) and returns it as JPEG (quality 80). Null on failure.
	 */
	public static byte[] getImageByteData(Context context, Uri uri, int maxWidth, int maxHeight) {
		if (context == null || uri == null) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		InputStream is = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			is = resolver.openInputStream(uri);
			if (is == null) {
				return null;
			}
			BitmapFactory.decodeStream(is, null, options);
			closeQuietly(is);

			options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
			options.inJustDecodeBounds = false;
			is = resolver.openInputStream(uri);
			if (is == null) {
				return null;
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
			if (bitmap == null) {
				return null;
			}

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (maxWidth > 0 && maxHeight > 0 && (width > maxWidth || height > maxHeight)) {
				float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
				int newWidth = Math.max(1, Math.round(width * scale));
				int newHeight = Math.max(1, Math.round(height * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bitmap.recycle();
			return bos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
		}
	}

	/**
	 * The photo folder Pictures/gcd3000 on shared storage, created if needed; null if it cannot
	 * be made.
	 */
	public static File checkFolder() {
		try {
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			if (pictures == null) {
				return null;
			}
			File folder = new File(pictures, "gcd3000");
			if (!folder.exists() && !folder.mkdirs()) {
				return null;
			}
			return folder.isDirectory() ? folder : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A content Uri for the file from the app's FileProvider (authority
	 * "&lt;package&gt;.fileprovider"); null on failure.
	 */
	public static Uri getUriForFile(Context context, File file) {
		try {
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A file path for a picked image: the path of a file Uri; for a content Uri the MediaStore
	 * DATA column when it names a readable file, else a copy in the cache directory. Null on
	 * failure.
	 */
	public static String getPath(Context context, Uri uri) {
		if (context == null || uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
			return null;
		}

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (index >= 0) {
					String path = cursor.getString(index);
					if (path != null && new File(path).canRead()) {
						return path;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		InputStream is = null;
		OutputStream os = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			if (is == null) {
				return null;
			}
			File file = new File(context.getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
			os.flush();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
	}

	/*
	 * Private helpers
	 */

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	private static String readResponse(HttpURLConnection conn) throws java.io.IOException {
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			return null;
		}
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = is.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			return new String(bos.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			closeQuietly(is);
		}
	}

	private static void writeUtf8(ByteArrayOutputStream bos, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		bos.write(bytes, 0, bytes.length);
	}

	private static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				sb.append(String.format(Locale.US, "%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				// ignored
			}
		}
	}
}
