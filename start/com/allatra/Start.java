package com.allatra;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (README: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false).
 * Robolectric creates the manifest's Application; the start then opens the manifest's launcher activity and follows
 * every activity that a started intent names, printing each screen (activity, title, visible texts, a WebView's URL)
 * and drawing it into target/screens/<n>-<activity>.png. It ends at an intent whose activity is not in the build.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static final int MAX_SCREENS = 20;
	private static final int WIDTH = 480, HEIGHT = 800;

	/**
	 * The server stand-ins (stubs/), started before the app: each entry starts one on 127.0.0.1 (ephemeral port),
	 * points the code at it through its setting and returns what it started, e.g.
	 *   SERVERS.add(() -> { String url = ContentServer.start(); System.setProperty(Settings.API_HOST_PROPERTY, url);
	 *                       return "content server " + url; });
	 * Add one entry per stand-in in the static block below.
	 */
	private static final List<Callable<String>> SERVERS = new ArrayList<Callable<String>>();
	static {
		SERVERS.add(() -> {
			String url = standin.contentserver.ContentServer.start();
			System.setProperty(com.allatra.service.Settings.API_HOST_PROPERTY, url);
			return "content server (and LINE Pay's request.jsp) " + url;
		});
		SERVERS.add(() -> {
			String url = standin.sdkserver.SdkServer.start();
			System.setProperty("beekeeper.url", url);
			return "Beekeeper server " + url;
		});
		SERVERS.add(() -> "speech recognition server, the qasarHost a page gives to init: "
				+ standin.qasarserver.QasarServer.start());
	}

	private static boolean serversStarted = false;
	private static final Map<View, String> PAGES = new WeakHashMap<View, String>();

	/** One screen reached: the intent that opened it and the activity (null when its class is not in the build). */
	public static final class Screen {
		public final Intent intent;
		public final Activity activity;

		Screen(Intent intent, Activity activity) {
			this.intent = intent;
			this.activity = activity;
		}
	}

	@BeforeClass
	public static synchronized void startServers() throws Exception {
		if (serversStarted) {
			return;
		}
		for (Callable<String> server : SERVERS) {
			System.out.println("server stand-in: " + server.call());
		}
		serversStarted = true;
	}

	@Test
	public void start() throws Exception {
		run(new File("target/screens"));
	}

	/** Runs the start; pictures go to screensDir (none when it is null). */
	public static List<Screen> run(File screensDir) throws Exception {
		startServers();
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		List<Screen> screens = new ArrayList<Screen>();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null && screens.size() < MAX_SCREENS) {
			String name = activityName(app, intent);
			System.out.println("intent: " + describe(intent));
			Class<?> cls = null;
			try {
				cls = name == null ? null : Class.forName(name);
			} catch (ClassNotFoundException e) {
				// not in the build yet
			}
			if (cls == null) {
				System.out.println("the start ends here: " + name + " is not in the build");
				screens.add(new Screen(intent, null));
				break;
			}
			ActivityController<? extends Activity> controller =
					Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).create();
			// the page that onCreate loads, before onResume's javascript: calls
			collect(controller.get().getWindow().getDecorView(), new ArrayList<String>(), new ArrayList<String>());
			Activity activity = controller.start().postCreate(null).resume().visible().get();
			shadowOf(Looper.getMainLooper()).idle();
			screens.add(new Screen(intent, activity));
			print(screens.size(), activity, screensDir);
			intent = shadowOf(app).getNextStartedActivity();
		}
		return screens;
	}

	private static String activityName(Application app, Intent intent) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			return info == null ? null : info.activityInfo.name;
		}
		return component.getClassName();
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder(intent.toString());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			sb.append(" extras {");
			String sep = "";
			for (String key : new TreeSet<String>(extras.keySet())) {
				sb.append(sep).append(key).append('=').append(extras.get(key));
				sep = ", ";
			}
			sb.append('}');
		}
		return sb.toString();
	}

	private static void print(int n, Activity activity, File screensDir) throws IOException {
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		collect(root, texts, urls);
		System.out.println("screen " + n + ": " + activity.getClass().getName());
		System.out.println("  title: " + activity.getTitle());
		System.out.println("  texts: " + texts);
		for (String url : urls) {
			System.out.println("  web page: " + url);
		}
		if (screensDir != null) {
			root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, WIDTH, HEIGHT);
			Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			screensDir.mkdirs();
			File png = new File(screensDir, n + "-" + activity.getClass().getSimpleName() + ".png");
			FileOutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("  picture: " + png.getPath());
		}
	}

	private static void collect(View view, List<String> texts, List<String> urls) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			if (url != null && !url.startsWith("javascript:")) {
				PAGES.put(view, url);
			}
			urls.add(String.valueOf(PAGES.get(view)));
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts, urls);
			}
		}
	}
}
