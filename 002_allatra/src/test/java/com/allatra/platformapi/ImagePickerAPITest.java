package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.allatra.WIGActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A page's pictures: taken with the camera, picked from the gallery, clipped, read as base64. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerAPITest {
	private static final Pattern PICTURE = Pattern.compile(
			"javascript:NativeBridge\\.resultForCallback\\((\\d+),\\[\"(content://com\\.allatra\\.qoocotalk1116/[^\"]+)\", \"(content://[^\"]+)\"\\]\\)");
	private WIGActivity activity;
	private WebView webView;
	private JavaBridge.JavaScriptInterface page;

	@Before
	public void setUp() {
		Intent intent = new Intent().putExtra("LocalURL", "file:///android_asset/empty.html");
		activity = Robolectric.buildActivity(WIGActivity.class, intent).setup().get();
		webView = activity.getView();
		page = (JavaBridge.JavaScriptInterface) shadowOf(webView).getJavascriptInterface("javaBridge");
	}

	private String lastUrl() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static void writePicture(File file, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void takenPictureGoesToThePageThenClipsAndReadsAsBase64() throws Exception {
		page.takePicture("{callback:11}");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(WIGActivity.REQUEST_CODE_TAKE_PICTURE, camera.requestCode);
		File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePicture(taken, 800, 600);
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Matcher answer = PICTURE.matcher(lastUrl());
		assertTrue(shadowOf(webView).getLastLoadedUrl(), answer.matches());
		assertEquals("11", answer.group(1));
		assertEquals(taken.getAbsolutePath(), Uri.parse(answer.group(2)).getPath());
		assertTrue(new File(Uri.parse(answer.group(3)).getPath()).length() > 0);

		page.clipImage("{callback:13,uri:'" + answer.group(2) + "',x:100,y:100,width:200,height:50}");
		Matcher clip = PICTURE.matcher(lastUrl());
		assertTrue(shadowOf(webView).getLastLoadedUrl(), clip.matches());
		assertTrue(new File(Uri.parse(clip.group(2)).getPath()).length() > 0);

		page.getBase64Data("{callback:12,uri:'" + answer.group(2) + "'}");
		String base64 = Base64.encodeToString(Files.readAllBytes(taken.toPath()), Base64.NO_WRAP);
		assertEquals("javascript:NativeBridge.resultForCallback(12, [\"" + base64 + "\"])", lastUrl());
	}

	@Test
	public void pickedPictureIsCopiedAndACancelledPickAnswersNothing() throws Exception {
		File gallery = new File(activity.getFilesDir(), "gallery.png");
		writePicture(gallery, 100, 100);
		page.pickImage("{callback:21}");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(WIGActivity.REQUEST_CODE_PICK_IMAGE, pick.requestCode);
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		Matcher answer = PICTURE.matcher(lastUrl());
		assertTrue(shadowOf(webView).getLastLoadedUrl(), answer.matches());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(gallery.toPath()),
				Files.readAllBytes(new File(Uri.parse(answer.group(2)).getPath()).toPath())));

		page.pickImage("{callback:22}");
		shadowOf(Looper.getMainLooper()).idle();
		pick = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:NativeBridge.resultForCallback(22,[\"\", \"\"])", lastUrl());
	}

	@Test
	public void cameraIsAvailableOnlyWithACameraAndACameraApp() {
		page.isSourceTypeAvailable("{sourceType:'camera',callback:31}");
		assertEquals("javascript:NativeBridge.resultForCallback(31,[false])", lastUrl());
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new android.content.pm.ActivityInfo();
		cameraApp.activityInfo.packageName = "com.example.camera";
		cameraApp.activityInfo.name = "Camera";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		page.isSourceTypeAvailable("{sourceType:'camera',callback:32}");
		assertEquals("javascript:NativeBridge.resultForCallback(32,[true])", lastUrl());
		page.isSourceTypeAvailable("{sourceType:'video',callback:33}");
		assertFalse(lastUrl().contains("true"));
	}
}
