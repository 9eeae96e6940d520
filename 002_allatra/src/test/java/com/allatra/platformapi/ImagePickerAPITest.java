/*
 * The page is created locally with Page.EMPTY, and each answer is read from the last javascript:
 * URL it loaded. Camera and gallery requests leave as activity-for-result intents, and the tests
 * return their results with receiveResult. A picture answer carries two content URIs: the first,
 * under the app's own authority, names the stored picture; the second names a further file that
 * must not be empty. clipImage and getBase64Data then work on the first URI.
 */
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
import android.provider.MediaStore;
import android.util.Base64;

import com.allatra.WIGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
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
	/**
	 * A picture answer has no space after the callback's comma but one space between the two array
	 * items. Group 1 is the callback number, group 2 the URI under the app's authority and group 3
	 * any other content URI.
	 */
	private static final Pattern PICTURE = Pattern.compile(
			"javascript:NativeBridge\\.resultForCallback\\((\\d+),\\[\"(content://com\\.allatra\\.qoocotalk1116/[^\"]+)\", \"(content://[^\"]+)\"\\]\\)");
	private final Page page = Page.local(Page.EMPTY);

	/**
	 * Writes a blank ARGB_8888 PNG of the given size; PNG is lossless, so the quality value 100
	 * has no effect.
	 */
	private static void writePicture(File file, int width, int height) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void takenPictureGoesToThePageThenClipsAndReadsAsBase64() throws Exception {
		page.js.takePicture("{callback:11}");
		Page.idle();
		ShadowActivity.IntentForResult camera = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(WIGActivity.REQUEST_CODE_TAKE_PICTURE, camera.requestCode);
		// EXTRA_OUTPUT names the file the camera app would fill, so the test writes an 800 by 600
		// picture there before reporting RESULT_OK.
		File taken = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		writePicture(taken, 800, 600);
		// The result data is null because the picture was written to EXTRA_OUTPUT rather than
		// returned in an Intent.
		shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

		Matcher answer = PICTURE.matcher(page.lastUrl());
		assertTrue(shadowOf(page.webView).getLastLoadedUrl(), answer.matches());
		assertEquals("11", answer.group(1));
		// The first URI must resolve to the same file the camera wrote, not to a copy.
		assertEquals(taken.getAbsolutePath(), Uri.parse(answer.group(2)).getPath());
		assertTrue(new File(Uri.parse(answer.group(3)).getPath()).length() > 0);

		// The clip runs from x 100 to 300 and y 100 to 150, well inside the 800 by 600 picture; it
		// answers in the same two-URI format.
		page.js.clipImage("{callback:13,uri:'" + answer.group(2) + "',x:100,y:100,width:200,height:50}");
		Matcher clip = PICTURE.matcher(page.lastUrl());
		assertTrue(shadowOf(page.webView).getLastLoadedUrl(), clip.matches());
		assertTrue(new File(Uri.parse(clip.group(2)).getPath()).length() > 0);

		page.js.getBase64Data("{callback:12,uri:'" + answer.group(2) + "'}");
		// NO_WRAP gives one line without breaks. This answer has a space after the callback's
		// comma, unlike the picture answers.
		String base64 = Base64.encodeToString(Files.readAllBytes(taken.toPath()), Base64.NO_WRAP);
		assertEquals("javascript:NativeBridge.resultForCallback(12, [\"" + base64 + "\"])", page.lastUrl());
	}

	@Test
	public void pickedPictureIsCopiedAndACancelledPickAnswersNothing() throws Exception {
		File gallery = new File(page.activity.getFilesDir(), "gallery.png");
		writePicture(gallery, 100, 100);
		page.js.pickImage("{callback:21}");
		Page.idle();
		ShadowActivity.IntentForResult pick = shadowOf(page.activity).getNextStartedActivityForResult();
		assertEquals(WIGActivity.REQUEST_CODE_PICK_IMAGE, pick.requestCode);
		// The gallery result carries the chosen file as the data Uri; the first URI in the answer
		// must hold a byte-for-byte copy of it.
		shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gallery)));
		Matcher answer = PICTURE.matcher(page.lastUrl());
		assertTrue(shadowOf(page.webView).getLastLoadedUrl(), answer.matches());
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(gallery.toPath()),
				Files.readAllBytes(new File(Uri.parse(answer.group(2)).getPath()).toPath())));

		page.js.pickImage("{callback:22}");
		Page.idle();
		pick = shadowOf(page.activity).getNextStartedActivityForResult();
		// A cancelled pick still answers its callback, with two empty strings.
		shadowOf(page.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:NativeBridge.resultForCallback(22,[\"\", \"\"])", page.lastUrl());
	}

	@Test
	public void cameraIsAvailableOnlyWithACameraAndACameraApp() {
		// Without the camera feature and a camera app the answer is false. Both the FEATURE_CAMERA
		// flag and an activity that resolves ACTION_IMAGE_CAPTURE are added before the answer
		// turns true, and the video source still never answers true.
		page.js.isSourceTypeAvailable("{sourceType:'camera',callback:31}");
		assertEquals("javascript:NativeBridge.resultForCallback(31,[false])", page.lastUrl());
		shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo cameraApp = new ResolveInfo();
		cameraApp.activityInfo = new android.content.pm.ActivityInfo();
		cameraApp.activityInfo.packageName = "com.example.camera";
		cameraApp.activityInfo.name = "Camera";
		shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
		page.js.isSourceTypeAvailable("{sourceType:'camera',callback:32}");
		assertEquals("javascript:NativeBridge.resultForCallback(32,[true])", page.lastUrl());
		page.js.isSourceTypeAvailable("{sourceType:'video',callback:33}");
		assertFalse(page.lastUrl().contains("true"));
	}
}
