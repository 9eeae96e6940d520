package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.allatra.WIGActivity;
import com.allatra.qoocotalk1001.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share and sign-in through WeChat: the request goes out, WeChat's answer comes back through WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class SNSAPITest {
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

	/** WeChat answers by opening the app's entry activity. */
	private void weChatAnswers() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
	}

	@Test
	public void signInAnswersTheCodeFromWeChat() {
		page.canLogin("{type:'WeChat',resultCallback:1}");
		assertEquals("javascript:NativeBridge.resultForCallback(1, [true])", lastUrl());
		page.authorize("{type:'WeChat',callback:2,state:'s1'}");
		weChatAnswers();
		String url = lastUrl();
		assertTrue(url, url.matches(
				"javascript:NativeBridge\\.resultForCallback\\(2, \\[\\{\"errorCode\":0,\"code\":\"[0-9a-f]{32}\"\\}\\]\\)"));
	}

	@Test
	public void shareAnswersWeChatsResultAndAnUnknownServiceFailsAtOnce() {
		page.canShare("{type:'WeChatTimeline',resultCallback:3}");
		assertEquals("javascript:NativeBridge.resultForCallback(3, [true])", lastUrl());
		page.share("{type:'WeChatTimeline',callback:4,url:'http://lesson.example/1',title:'My lesson'}");
		weChatAnswers();
		assertEquals("javascript:NativeBridge.resultForCallback(4, [{\"errorCode\":0}])", lastUrl());

		page.canShare("{type:'Weibo',resultCallback:5}");
		assertEquals("javascript:NativeBridge.resultForCallback(5, [false])", lastUrl());
		page.share("{type:'Weibo',callback:6,text:'hello'}");
		assertEquals("javascript:NativeBridge.resultForCallback(6, [{\"errorCode\":-1}])", lastUrl());
	}
}
