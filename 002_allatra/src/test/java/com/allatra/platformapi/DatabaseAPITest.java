/*
 * Exercises DatabaseAPI directly, without a page. Its answers arrive as Messages on a main-looper
 * Handler, which copies each one into a list so a test can read the JSON reply and the what code
 * by index. Replies are delivered only when the looper is idled, which answer(i) does before it
 * reads.
 */
package com.allatra.platformapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.allatra.helper.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseAPITest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Message> answers = new ArrayList<Message>();
    /**
     * Message.obtain(m) keeps a copy because the looper recycles the original once handleMessage
     * returns; returning true marks the message as handled.
     */
    private final DatabaseAPI api = new DatabaseAPI(ctx, new Handler(Looper.getMainLooper(), m -> {
        answers.add(Message.obtain(m));
        return true;
    }));

    /**
     * Index i counts replies in call order, so every earlier request must have produced exactly
     * one message.
     */
    private JSONObject answer(int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return (JSONObject) answers.get(i).obj;
    }

    @Test
    public void updatesOrInsertsAndSelects() throws Exception {
        api.updateOrInsert(new JSONObject("{callback:'a',table:'scores',keys:['lesson'],values:{lesson:'10111',score:80}}"));
        // Same key column 'lesson' with value '10111', so this row replaces score 80 with 95
        // instead of adding a second row.
        api.updateOrInsert(new JSONObject("{callback:'b',table:'scores',keys:['lesson'],values:{lesson:'10111',score:95}}"));
        api.updateOrInsert(new JSONObject("{callback:'c',table:'scores',keys:['lesson'],values:{lesson:'10112',score:60}}"));
        // With args [70], lesson 10111 (95) passes and lesson 10112 (60) is filtered out, leaving
        // one row in the result.
        api.selectSQL(new JSONObject("{callback:'d',sql:'SELECT lesson, score FROM scores WHERE score > ? ORDER BY lesson',args:[70]}"));

        assertEquals("{\"callback\":\"b\",\"errorCode\":0}", answer(1).toString());
        assertEquals(JavaBridge.DATABASE_UPDATE_OR_INSERT_CALLBACK, answers.get(1).what);
        assertEquals(JavaBridge.DATABASE_SELECT_SQL_CALLBACK, answers.get(3).what);
        assertEquals("{\"callback\":\"d\",\"errorCode\":0,\"result\":{\"rows\":[{\"lesson\":\"10111\",\"score\":95}]}}",
                answer(3).toString());
    }

    @Test
    public void clearCacheRemovesTheTables() throws Exception {
        // No keys are given, so this write only inserts and creates the notes table.
        api.updateOrInsert(new JSONObject("{callback:'a',table:'notes',values:{text:'x'}}"));
        // After clearCache with true, the select on notes is expected to fail with errorCode 1 and
        // carry no result field.
        Utils.clearCache(ctx, true, null);
        api.selectSQL(new JSONObject("{callback:'b',sql:'SELECT text FROM notes'}"));

        assertEquals(0, answer(0).getInt("errorCode"));
        assertEquals(1, answer(1).getInt("errorCode"));
        assertNull(answer(1).opt("result"));
    }
}
