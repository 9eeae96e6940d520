/*
 * Exercises AllatraProvider through the ContentResolver against a ContentServer whose address
 * setUp puts in the allatra.host property. rows() queries a path and flattens each row into
 * "a|b|c" sorted by the first column. stored() opens allatra.db read-only to check what updates
 * and deletes wrote. So the update and delete tests query first, so that the rows exist locally
 * before they are changed.
 */
package com.allatra.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.allatra.provider.AllatraContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AllatraProviderTest {
    private Context ctx;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // start() returns the server's base URL and gives the same value on later calls, which the
        // servers test compares apiHost with.
        System.setProperty("allatra.host", ContentServer.start());
        Robolectric.setupContentProvider(AllatraProvider.class, AllatraContract.AUTHORITY);
        ctx = RuntimeEnvironment.getApplication();
        resolver = ctx.getContentResolver();
    }

    private List<String> rows(String path, String... columns) {
        // columns[0] doubles as the sort order, so rows come ascending by the first column; a path
        // may carry a query string such as ?UserId=7.
        Cursor c = resolver.query(Uri.parse("content://" + AllatraContract.AUTHORITY + "/" + path), columns,
                null, null, columns[0]);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            // Every column is read as a string and joined with |: Id 101, IsOwned true and UserId
            // 7 give "101|true|7".
            StringBuilder row = new StringBuilder(c.getString(0));
            for (int i = 1; i < columns.length; i++) {
                row.append('|').append(c.getString(i));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    private String stored(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("allatra.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // stringForQuery answers the first column of the first row, so counts and single
            // values come back as text.
            return android.database.DatabaseUtils.stringForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    @Test
    public void queriesServersAndCategorys() {
        assertEquals(Arrays.asList("1|Main|" + ContentServer.start()), rows("servers", "Id", "Name", "apiHost"));
        assertEquals(Arrays.asList("1|Chinese for beginners", "2|English basics"), rows("categorys", "Id", "Name"));
        // A single-category path gives just that row, here with its target language.
        assertEquals(Arrays.asList("2|en_US"), rows("categorys/2", "Id", "targetLanguage"));
    }

    @Test
    public void queriesPackagesTopicsAndLessonsOfTheUser() {
        // The UserId from the query string shows up as a column of every returned package and
        // lesson row.
        assertEquals(Arrays.asList("101|true|7", "102|false|7"),
                rows("categorys/1/packages?UserId=7", "Id", "IsOwned", "UserId"));
        assertEquals(Arrays.asList("1011|false|101", "1012|true|101"),
                rows("packages/101/topics", "Id", "Locked", "PackageId"));
        assertEquals(Arrays.asList("10111|false|1011", "10112|false|1011"),
                rows("topics/1011/lessons?UserId=7", "Id", "Locked", "TopicId"));
    }

    @Test
    public void queriesVocabsAndMessages() {
        assertEquals(Arrays.asList("1|hello|1011", "2|teacher|1011"),
                rows("topics/1011/vocabs", "WordId", "NativeTranslation", "TopicId"));
        assertEquals(Arrays.asList("1|7|zh_CN", "3|7|zh_CN"),
                rows("users/7/language/zh_CN/vocabs", "WordId", "UserId", "LessonLanguage"));
        assertEquals(Arrays.asList("501|Welcome", "502|New topic"), rows("users/7/messages", "MessageId", "Subject"));
        assertEquals(Arrays.asList("1|10111|zh_CN|ni hao", "2|10111|zh_CN|lao shi"),
                rows("lessons/10111/language/zh_CN/vocabs", "WordId", "LessonId", "LessonLanguage", "Pinyin"));
    }

    @Test
    public void queryWithoutServerGivesAnErrorCursor() {
        // An address where no ContentServer listens, so the provider cannot fetch.
        System.setProperty("allatra.host", "http://127.0.0.1:1");
        Cursor c = resolver.query(AllatraContract.Categorys.CONTENT_URI, new String[] {"Id"}, null, null, null);
        assertEquals(0, c.getCount());
        // With a projection the provider answers an empty cursor whose extras carry the error
        // text; with a null projection the same query gives null.
        assertNotNull(c.getExtras().getString(AllatraContract.EXTRA_ERROR));
        assertNull(resolver.query(AllatraContract.Categorys.CONTENT_URI, null, null, null, null));
    }

    @Test
    public void updatesPackagesTopicsLessonsAndVocabs() {
        // Each query fills its local table; updates only count rows already stored.
        rows("categorys/1/packages?UserId=7", "Id");
        rows("packages/101/topics", "Id");
        rows("topics/1011/lessons", "Id");
        rows("topics/1011/vocabs", "WordId");
        ContentValues owned = new ContentValues();
        owned.put("IsOwned", "true");
        assertEquals(1, resolver.update(AllatraContract.getPackageUri("1", "102"), owned, null, null));
        assertEquals("true", stored("SELECT IsOwned FROM packages WHERE Id=?", "102"));
        // Package 101 has topics 1011 and 1012, so updating its topics changes 2 rows; topic 1012
        // under package 102 matches nothing and gives 0.
        assertEquals(2, resolver.update(AllatraContract.getTopicsUri("101"), owned, null, null));
        assertEquals(1, resolver.update(AllatraContract.getTopicUri("101", "1012"), owned, null, null));
        assertEquals(0, resolver.update(AllatraContract.getTopicUri("102", "1012"), owned, null, null));
        // Topic 1011 has words 1 and 2, hence 2; addressing word 2 alone changes 1.
        assertEquals(2, resolver.update(AllatraContract.getTopicVocabsUri("1011"), owned, null, null));
        assertEquals(1, resolver.update(AllatraContract.getTopicVocabUri("1011", "2"), owned, null, null));
        ContentValues passed = new ContentValues();
        passed.put("PassedTimes", 3);
        assertEquals(1, resolver.update(AllatraContract.getLessonUri("1011", "10112"), passed, null, null));
        // The integer 3 comes back as the text "3" through stringForQuery.
        assertEquals("3", stored("SELECT PassedTimes FROM lessons WHERE Id=?", "10112"));
    }

    @Test
    public void deletesMessagesAndUserVocabs() {
        rows("users/7/messages", "MessageId");
        rows("users/7/language/zh_CN/vocabs", "WordId");
        Uri message = Uri.withAppendedPath(AllatraContract.getUserMessagesUri("7"), "501");
        // Message 501 goes first, so deleting the user's messages then removes only 502; the same
        // holds for word 3 and then the zh_CN words, leaving 1 each time.
        assertEquals(1, resolver.delete(message, null, null));
        assertEquals(1, resolver.delete(AllatraContract.getUserMessagesUri("7"), null, null));
        assertEquals(1, resolver.delete(AllatraContract.getUserVocabUri("7", "3"), null, null));
        assertEquals(1, resolver.delete(AllatraContract.getUserVocabsUri("7", "zh_CN"), null, null));
        assertEquals("0", stored("SELECT count(*) FROM user_vocabs WHERE UserId=?", "7"));
    }

    @Test
    public void opensAFileByItsPath() throws Exception {
        File file = new File(ctx.getCacheDir(), "picture.bin");
        FileOutputStream out = new FileOutputStream(file);
        out.write("image".getBytes("UTF-8"));
        out.close();
        InputStream in = resolver.openInputStream(Uri.parse("content://" + AllatraContract.AUTHORITY
                + file.getAbsolutePath()));
        byte[] buffer = new byte[16];
        // The 16-byte buffer holds the 5 bytes written, so a single read returns all of them.
        assertEquals("image", new String(buffer, 0, in.read(buffer), "UTF-8"));
        // not closed: Robolectric's close of a ParcelFileDescriptor needs --add-opens java.base/java.io on JDK 17
    }
}
