/*
 * Checks that lessonRun and runURL start WIGActivity with the page's options carried over as
 * intent extras, and that runURL's destroyCallback fires when the started screen returns.
 * lessonRun starts a plain activity, while runURL starts one for a result so that the closing can
 * be answered.
 */
package com.allatra.platformapi;

import static com.allatra.platformapi.Page.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.allatra.WIGActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LessonAPITest {
    private final Page page = new Page();

    @Test
    public void lessonRunOpensTheLessonPage() {
        // The relative PlayURL and the FullScreen flag are expected to be passed on unchanged as
        // extras.
        page.js.lessonRun(json("PlayURL", "/main/lesson.jsp?Id=7", "FullScreen", true));
        Page.idle();
        Intent lesson = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(WIGActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals("/main/lesson.jsp?Id=7", lesson.getStringExtra("PlayURL"));
        assertTrue(lesson.getBooleanExtra("FullScreen", false));
    }

    @Test
    public void runURLCallsBackWhenThePageCloses() {
        page.js.runURL(json("url", "http://site.example/quiz", "destroyCallback", 51, "HideActionBar", true));
        Page.idle();
        // REQUEST_CODE_RUN_URL is how the returning result is matched back to this run.
        ShadowActivity.IntentForResult run = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(WIGActivity.REQUEST_CODE_RUN_URL, run.requestCode);
        assertEquals("http://site.example/quiz", run.intent.getStringExtra("PlayURL"));
        assertTrue(run.intent.getBooleanExtra("HideActionBar", false));
        // Even RESULT_CANCELED with no data fires destroyCallback 51, with null as its argument.
        shadowOf(page.activity).receiveResult(run.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Page.PREFIX + "51,null)", page.await(51));
    }
}
