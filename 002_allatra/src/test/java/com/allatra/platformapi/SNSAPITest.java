/*
 * Calls canLogin, authorize, canShare and share on the page's bridge and checks the callbacks they
 * load. For the WeChat types the request ends with WXEntryActivity being started. Building that
 * activity with the started intent is what delivers the answer to the page. A type that cannot be
 * shared answers false, and its share fails at once with errorCode -1.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allatra.qoocotalk1001.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Share and sign-in through WeChat: the request goes out, WeChat's answer comes back through WXEntryActivity. */
@RunWith(RobolectricTestRunner.class)
public class SNSAPITest {
	private final Page page = Page.local(Page.EMPTY);

	/** WeChat answers by opening the app's entry activity. */
	private void weChatAnswers() {
		// Runs the main looper first, so the started activity has been recorded.
		Page.idle();
		Intent answer = shadowOf(page.activity.getApplication()).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
		// Creating the entry activity is enough for it to pass the answer on to the page.
		Robolectric.buildActivity(WXEntryActivity.class, answer).create();
	}

	@Test
	public void signInAnswersTheCodeFromWeChat() {
		page.js.canLogin("{type:'WeChat',resultCallback:1}");
		assertEquals("javascript:NativeBridge.resultForCallback(1, [true])", page.lastUrl());
		page.js.authorize("{type:'WeChat',callback:2,state:'s1'}");
		weChatAnswers();
		String url = page.lastUrl();
		assertTrue(url, url.matches(
				"javascript:NativeBridge\\.resultForCallback\\(2, \\[\\{\"errorCode\":0,\"code\":\"[0-9a-f]{32}\"\\}\\]\\)"));
	}

	@Test
	public void shareAnswersWeChatsResultAndAnUnknownServiceFailsAtOnce() {
		page.js.canShare("{type:'WeChatTimeline',resultCallback:3}");
		assertEquals("javascript:NativeBridge.resultForCallback(3, [true])", page.lastUrl());
		page.js.share("{type:'WeChatTimeline',callback:4,url:'http://lesson.example/1',title:'My lesson'}");
		weChatAnswers();
		assertEquals("javascript:NativeBridge.resultForCallback(4, [{\"errorCode\":0}])", page.lastUrl());

		page.js.canShare("{type:'Weibo',resultCallback:5}");
		assertEquals("javascript:NativeBridge.resultForCallback(5, [false])", page.lastUrl());
		page.js.share("{type:'Weibo',callback:6,text:'hello'}");
		assertEquals("javascript:NativeBridge.resultForCallback(6, [{\"errorCode\":-1}])", page.lastUrl());
	}
}
