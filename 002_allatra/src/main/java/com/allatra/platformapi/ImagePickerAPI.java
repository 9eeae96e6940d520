/*
 * Brings pictures into the app's cache and reports them to the page through the handler. pickImage
 * and takePicture store the page's callback and start an activity. The host activity's result
 * reaches resultCallback, which copies or checks the picture and passes it to answer. answer
 * writes a downscaled preview beside the picture and posts both content URIs with the callback, or
 * just the callback when there is no picture. clipImage and getBase64Data turn a uri given earlier
 * back into a file by its path. mPickCallback, mTakeCallback and mPictureFile must last from
 * starting an activity to its result, so a second call before that result replaces them.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.allatra.WIGActivity;
import com.allatra.provider.AllatraContractBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pictures for a page: picked from the gallery or taken with the camera (through their activities; the host
 * activity hands the results to resultCallback), clipped, or read as base64. A picture is kept as a JPEG file
 * in the app's cache; the page gets its "uri" and the "previewUri" of a small copy, both served by the app's
 * content provider, and hands "uri" back to clipImage and getBase64Data.
 */
public class ImagePickerAPI {
	private static final String TAG = "ImagePickerAPI";
	/**
	 * Longest side, in pixels, a preview may have: answer doubles the sample size until the
	 * picture's longest side divided by it is at or below this.
	 */
	private static final int PREVIEW_SIZE = 256;

	private final Context mContext;
	private final Handler mHandler;
	private String mPickCallback;
	private String mTakeCallback;
	/**
	 * Where the camera was asked to write its picture; resultCallback accepts the capture only if
	 * this file has content.
	 */
	private File mPictureFile;

	public ImagePickerAPI(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/** sourceType: "camera", or "photoLibrary" / "savedPhotosAlbum" (the gallery). */
	public boolean isSourceTypeAvailable(String sourceType) {
		PackageManager pm = mContext.getPackageManager();
		if ("camera".equalsIgnoreCase(sourceType)) {
			// A camera counts only if the device has one and some activity handles the capture
			// intent, since takePicture needs both.
			return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
					|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					&& new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(pm) != null;
		}
		if ("photoLibrary".equalsIgnoreCase(sourceType) || "savedPhotosAlbum".equalsIgnoreCase(sourceType)) {
			return pickIntent().resolveActivity(pm) != null;
		}
		// Any other source type, null included, is reported as unavailable.
		return false;
	}

	public void pickImage(String json) {
		try {
			mPickCallback = new JSONObject(json).getString("callback");
			((Activity) mContext).startActivityForResult(pickIntent(), WIGActivity.REQUEST_CODE_PICK_IMAGE);
		} catch (Exception e) {
			// On any failure, including a context that is not an Activity, the page is answered at
			// once with no picture.
			Log.e(TAG, "pickImage", e);
			answer(JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK, mPickCallback, null);
		}
	}

	public void takePicture(String json) {
		try {
			mTakeCallback = new JSONObject(json).getString("callback");
			// the camera app writes the picture where it can: in the external cache if there is one
			File dir = mContext.getExternalCacheDir() != null ? mContext.getExternalCacheDir() : mContext.getCacheDir();
			// The timestamped name gives each capture a new file, so a picture the page still
			// refers to is not overwritten by the next one.
			mPictureFile = new File(dir, "picture_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera app save the full picture to this file instead of
			// returning it in the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPictureFile));
			((Activity) mContext).startActivityForResult(intent, WIGActivity.REQUEST_CODE_TAKE_PICTURE);
		} catch (Exception e) {
			Log.e(TAG, "takePicture", e);
			answer(JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK, mTakeCallback, null);
		}
	}

	/** The result of the gallery or camera activity. */
	public void resultCallback(int requestCode, int resultCode, Intent data) {
		File picture = null;
		if (requestCode == WIGActivity.REQUEST_CODE_PICK_IMAGE) {
			// A cancelled pick, or one without a content URI, leaves picture null, so the page
			// gets only its callback.
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
				picture = newPictureFile("picked");
				try {
					// The picked content is copied into the app's own cache so it can later be
					// served, clipped and read by path like any other picture.
					DeviceAPI.copy(mContext.getContentResolver().openInputStream(data.getData()), new FileOutputStream(picture));
				} catch (IOException e) {
					Log.e(TAG, "cannot read " + data.getData(), e);
					// A failed copy is answered as if nothing was picked.
					picture = null;
				}
			}
			answer(JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK, mPickCallback, picture);
		} else if (requestCode == WIGActivity.REQUEST_CODE_TAKE_PICTURE) {
			// The camera returns no data here; a non-empty output file is what shows the capture
			// succeeded.
			if (resultCode == Activity.RESULT_OK && mPictureFile != null && mPictureFile.length() > 0) {
				picture = mPictureFile;
			}
			answer(JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK, mTakeCallback, picture);
		}
	}

	/** json: {callback, uri, x, y, width, height} (px of the picture). */
	public void clipImage(String json) {
		String callback = null;
		File clip = null;
		try {
			JSONObject params = new JSONObject(json);
			callback = params.getString("callback");
			// The uri's path is the file's absolute path, since answer built the uri as the
			// provider authority followed by that path; an unreadable file decodes to null and is
			// answered with no clip.
			Bitmap source = BitmapFactory.decodeFile(Uri.parse(params.getString("uri")).getPath());
			if (source != null) {
				// The rectangle is forced inside the picture: x and y into 0..size-1, width and
				// height into 1..size-x and 1..size-y, a missing size meaning the whole rest.
				// Example: on a 100x80 picture, x=90 and width=50 give x 90 and width 10, and y=-5
				// gives y 0.
				int x = Math.max(0, Math.min(params.optInt("x"), source.getWidth() - 1));
				int y = Math.max(0, Math.min(params.optInt("y"), source.getHeight() - 1));
				int width = Math.max(1, Math.min(params.optInt("width", source.getWidth()), source.getWidth() - x));
				int height = Math.max(1, Math.min(params.optInt("height", source.getHeight()), source.getHeight() - y));
				clip = newPictureFile("clip");
				save(Bitmap.createBitmap(source, x, y, width, height), clip);
			}
		} catch (Exception e) {
			Log.e(TAG, "clipImage", e);
			// Any failure, such as bad JSON or a failed save, is answered with no clip; if the
			// JSON had no callback, answer sends nothing.
			clip = null;
		}
		answer(JavaBridge.IMAGE_PICKER_CLIP_IMAGE_CALLBACK, callback, clip);
	}

	/** json: {callback, uri}; answers the picture's bytes as base64 ("" when it can't be read). */
	public void getBase64Data(String json) {
		try {
			JSONObject params = new JSONObject(json);
			String data = "";
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// The file's bytes are read raw, not decoded, so the base64 is of the stored JPEG
				// itself.
				DeviceAPI.copy(new FileInputStream(Uri.parse(params.getString("uri")).getPath()), bytes);
				// NO_WRAP keeps the encoded text on one line with no line breaks.
				data = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			} catch (IOException e) {
				Log.e(TAG, "getBase64Data", e);
			}
			JSONObject result = new JSONObject();
			result.put("callback", params.getString("callback"));
			result.put("data", data);
			mHandler.sendMessage(mHandler.obtainMessage(JavaBridge.IMAGE_PICKER_GET_BASE64_DATA_CALLBACK, result));
		} catch (JSONException e) {
			// A JSON error, unlike a failed read, ends the call without any answer to the page.
			e.printStackTrace();
		}
	}

	private static Intent pickIntent() {
		// GET_CONTENT with CATEGORY_OPENABLE offers only images that can be opened as a stream,
		// which resultCallback needs in order to copy them.
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
	}

	private File newPictureFile(String kind) {
		// Picked pictures and clips go to the internal cache, with a timestamp so each gets a new
		// file.
		return new File(mContext.getCacheDir(), kind + "_" + System.currentTimeMillis() + ".jpg");
	}

	/** Tells the page about picture: its uri and a preview's, or empty ones when there is no picture. */
	private void answer(int what, String callback, File picture) {
		// Without a callback the page cannot be addressed, so nothing is sent.
		if (callback == null) {
			return;
		}
		try {
			JSONObject result = new JSONObject();
			result.put("callback", callback);
			if (picture != null) {
				// The preview sits beside the picture under the same name with a preview_ prefix.
				File preview = new File(picture.getParentFile(), "preview_" + picture.getName());
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inJustDecodeBounds = true;
				// This first decode reads only the size, so the full picture is not loaded into
				// memory just to choose a sample size.
				BitmapFactory.decodeFile(picture.getPath(), bounds);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// Example: a 4000x3000 picture gives 4000, 2000, 1000, 500, then 250 at a sample
				// size of 16, which is used, so the preview is about 250x188. An unreadable file
				// has an outWidth of -1, so the loop never runs.
				while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > PREVIEW_SIZE) {
					options.inSampleSize *= 2;
				}
				Bitmap small = BitmapFactory.decodeFile(picture.getPath(), options);
				// If the picture can't be decoded, the answer carries only the callback, as when
				// there is no picture.
				if (small != null) {
					save(small, preview);
					result.put("uri", AllatraContractBase.AUTHORITY_URI + picture.getAbsolutePath());
					result.put("previewUri", AllatraContractBase.AUTHORITY_URI + preview.getAbsolutePath());
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage(what, result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void save(Bitmap bitmap, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		// Every stored picture, clips and previews included, is written as JPEG at quality 90 of
		// 100.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}
}
