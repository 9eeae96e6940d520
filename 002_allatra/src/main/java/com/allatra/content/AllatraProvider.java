/*
 * Serves lesson content by fetching it from a remote service into a local SQLite cache and then
 * answering from that cache. The static matcher turns each content URI into a code. query uses
 * that code to build two things at once: a service request URL and a SQLiteQueryBuilder filtered
 * by the ids in the path. It then hands an open connection to a per-code content handler, which is
 * given the same open helper, and afterwards reads the local table. delete and update change
 * cached rows only and notify observers on the contract URIs. insert stores nothing, and openFile
 * opens a file named by the URI path.
 */
package com.allatra.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.feeds.FeedProvider;
import com.allatra.R;
import com.allatra.helper.Mvo;
import com.allatra.helper.Utils;
import com.allatra.provider.AllatraContract;
import com.allatra.service.Helper;
import com.allatra.service.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;

public class AllatraProvider extends ContentProvider {

	// DEFINE TABLE NAME
	static String SERVERS_TABLE_NAME = "servers";
	static String CATEGORYS_TABLE_NAME = "categorys";
	static String PACKAGES_TABLE_NAME = "packages";
	static String TOPICS_TABLE_NAME = "topics";
	static String LESSONS_TABLE_NAME = "lessons";
	static String MESSAGES_TABLE_NAME = "messages";
	static String TOPIC_VOCABS_TABLE_NAME = "topic_vocabs";
	static String USER_VOCABS_TABLE_NAME = "user_vocabs";
	static String LESSON_VOCABS_TABLE_NAME = "lesson_vocabs";

	// DEFINE CODE VALUE
	private final static int PACKAGES = 1; // LIST
	/**
	 * Each code is a match result that query, update, delete and getType switch on, so codes must
	 * stay distinct from each other and from UriMatcher.NO_MATCH (-1).
	 */
	private final static int PACKAGE_ID = 2; // ITEM
	private final static int TOPICS = 3; // LIST
	private final static int TOPIC_ID = 4; // ITEM
	private final static int LESSONS = 5; // LIST
	private final static int LESSON_ID = 6; // ITEM
	private final static int USER_MESSAGES = 7; // LIST
	private final static int USER_MESSAGE_ID = 8; // ITEM
	private final static int TOPIC_VOCABS = 9; // LIST
	private final static int TOPIC_VOCAB_ID = 10; // ITEM
	private final static int USER_VOCABS = 11; // LIST
	private final static int USER_VOCAB_ID = 12;
	private final static int CATEGORYS = 13; // LIST
	private final static int CATEGORY_ID = 14;
	private final static int SERVERS = 15; // LIST
	private final static int LESSON_VOCABS = 16; // LIST

	// DEFINE URI
	private static final UriMatcher sUriMatcher;
	static {
		// Each "*" matches one path segment, and the handlers read ids from getPathSegments() by
		// position; for "categorys/5/packages" the segments are [categorys, 5, packages], so index
		// 1 is the category id.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "servers", SERVERS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "categorys", CATEGORYS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "categorys/*",
				CATEGORY_ID);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "categorys/*/packages",
				PACKAGES);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "categorys/*/packages/*",
				PACKAGE_ID);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "packages/*/topics",
				TOPICS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "packages/*/topics/*",
				TOPIC_ID);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "topics/*/lessons",
				LESSONS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "topics/*/lessons/*",
				LESSON_ID);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "topics/*/vocabs",
				TOPIC_VOCABS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "topics/*/vocabs/*",
				TOPIC_VOCAB_ID);
		// For "users/42/language/en/vocabs" the segments are [users, 42, language, en, vocabs], so
		// index 1 is the user id and index 3 the language; in "users/42/vocabs/7", index 3 is the
		// word id instead.
		sUriMatcher.addURI(AllatraContract.AUTHORITY,
				"users/*/language/*/vocabs", USER_VOCABS);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "users/*/vocabs/*",
				USER_VOCAB_ID);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "users/*/messages",
				USER_MESSAGES);
		sUriMatcher.addURI(AllatraContract.AUTHORITY, "users/*/messages/*",
				USER_MESSAGE_ID);
		// Same layout as the user vocab list: "lessons/12/language/en/vocabs" gives the lesson id
		// at index 1 and the language at index 3.
		sUriMatcher.addURI(AllatraContract.AUTHORITY,
				"lessons/*/language/*/vocabs", LESSON_VOCABS);
	}

	private static final String DATABASE_NAME = "allatra.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table, so all cached rows are
	 * lost on upgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Set in onCreate before the helper is built, because DatabaseHelper.onUpgrade passes it to
	 * Helper.clearCache.
	 */
	private Context mContext;
	private DatabaseHelper mOpenHelper;

	/**
	 * Inner, not static, so onUpgrade can reach the provider's mContext.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every table keeps an integer _id next to a TEXT Id marked UNIQUE, so at most one row
			// can hold a given service id.
			db.execSQL("CREATE TABLE "
					+ SERVERS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, Id TEXT UNIQUE, Name TEXT, mediaHost TEXT, qasarURL TEXT, qasarHost TEXT, apiHost TEXT, defaultUserLanguage TEXT, partner TEXT, languageList TEXT, isDefault TEXT);");
			db.execSQL("CREATE TABLE "
					+ CATEGORYS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, Id TEXT UNIQUE, Name TEXT, Photo TEXT, targetLanguage TEXT, Description TEXT, CutoffExcellent TEXT, CutoffGood TEXT, CutoffFairHigh TEXT, CutoffFairMedium TEXT, CutoffFairLow TEXT);");
			db.execSQL("CREATE TABLE "
					+ PACKAGES_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, CategoryID TEXT, Id TEXT UNIQUE, UserId TEXT, Name TEXT, Description TEXT, Price TEXT, CreateDate TEXT, StartDate TEXT, Duration TEXT, Photo TEXT, TopicNum TEXT, Display_Type TEXT, IsOwned TEXT, DaysLeft TEXT);");
			// Indexes the column that the PACKAGES query filters on with appendWhere.
			db.execSQL("CREATE INDEX " + "PackagesIndex1" + " ON "
					+ PACKAGES_TABLE_NAME + " (CategoryID);");
			db.execSQL("CREATE TABLE "
					+ TOPICS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, Id TEXT UNIQUE, UserId TEXT, Name TEXT, Photo TEXT, Locked TEXT, Price TEXT, IsOwned TEXT, PassedLessonNum TEXT, TotalLessonNum TEXT, IsFree TEXT, PackageId TEXT);");
			db.execSQL("CREATE INDEX " + "TopicsIndex1" + " ON "
					+ TOPICS_TABLE_NAME + " (PackageId);");
			db.execSQL("CREATE TABLE "
					+ LESSONS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, Id TEXT UNIQUE, Name TEXT, Display_Type TEXT, Type TEXT, Photo TEXT, PlayURL TEXT, PassedTimes INTEGER, FailedTimes INTEGER, LessonLanguage TEXT, Locked TEXT, UserId TEXT, TopicId TEXT);");
			db.execSQL("CREATE INDEX " + "LessonsIndex1" + " ON "
					+ LESSONS_TABLE_NAME + " (TopicId);");
			// MessageId is unique across the whole table, not per user; the UserId index serves
			// the query and delete filters.
			db.execSQL("CREATE TABLE "
					+ MESSAGES_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, UserId TEXT, MessageId TEXT UNIQUE, SenderId TEXT, CreateDate TEXT, SendName TEXT, Subject TEXT, Content TEXT, IsRead TEXT);");
			db.execSQL("CREATE INDEX " + "MessagesIndex1" + " ON "
					+ MESSAGES_TABLE_NAME + " (UserId);");
			// WordId is UNIQUE and NOT NULL across the table, so a word id can be stored in only
			// one row, whichever topic it belongs to.
			db.execSQL("CREATE TABLE "
					+ TOPIC_VOCABS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, WordId TEXT UNIQUE NOT NULL, English TEXT, Chinese TEXT, Pinyin TEXT, PinyinTone TEXT, Audio TEXT, CreateDate TEXT, TopicId TEXT, UnitId TEXT, PackageID TEXT, LessonLanguage TEXT, Example TEXT, NativeTranslation TEXT, IsOwned TEXT);");
			db.execSQL("CREATE INDEX " + "TopicVocabsIndex1" + " ON "
					+ TOPIC_VOCABS_TABLE_NAME + " (TopicId);");
			// As with topic vocabs, WordId is unique over all users, not per user; the two indexes
			// match the UserId and LessonLanguage filter in query.
			db.execSQL("CREATE TABLE "
					+ USER_VOCABS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, UserId TEXT NOT NULL, WordId TEXT UNIQUE NOT NULL, English TEXT, Chinese TEXT, Pinyin TEXT, PinyinTone TEXT, Audio TEXT, CreateDate TEXT, TopicId TEXT, UnitId TEXT, PackageID TEXT, LessonLanguage TEXT, Example TEXT, NativeTranslation TEXT);");
			db.execSQL("CREATE INDEX " + "UserVocabsIndex1" + " ON "
					+ USER_VOCABS_TABLE_NAME + " (UserId);");
			db.execSQL("CREATE INDEX " + "UserVocabsIndex2" + " ON "
					+ USER_VOCABS_TABLE_NAME + " (LessonLanguage);");
			// This table has no UNIQUE column, so the same WordId can appear under several lessons
			// and languages; LessonId and LessonLanguage are both indexed for the LESSON_VOCABS
			// filter.
			db.execSQL("CREATE TABLE "
					+ LESSON_VOCABS_TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY, LessonId TEXT NOT NULL, LessonLanguage TEXT NOT NULL, WordId TEXT NOT NULL, English TEXT, Chinese TEXT, Pinyin TEXT, PinyinTone TEXT, Audio TEXT, ChineseExample TEXT, EnglishExample TEXT, Image TEXT, Definition TEXT, PinyinExample TEXT, PinyinExampleTone TEXT, NativeTranslation TEXT, WordType TEXT, ExampleAudio TEXT, NativeExampleTranslation TEXT, ASRExampleGrammar TEXT, ASRGrammar TEXT, Origin TEXT, Tip TEXT);");
			db.execSQL("CREATE INDEX " + "LessonVocabsIndex1" + " ON "
					+ LESSON_VOCABS_TABLE_NAME + " (LessonId);");
			db.execSQL("CREATE INDEX " + "LessonVocabsIndex2" + " ON "
					+ LESSON_VOCABS_TABLE_NAME + " (LessonLanguage);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops every table whatever oldVersion is, then clears the cache through Helper and
			// recreates the schema in that order, so no old rows survive an upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + SERVERS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + CATEGORYS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + PACKAGES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TOPICS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + LESSONS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + MESSAGES_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + TOPIC_VOCABS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + USER_VOCABS_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS " + LESSON_VOCABS_TABLE_NAME);

			Helper.clearCache(mContext);
			onCreate(db);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Only the user message and user vocab URIs delete anything; any other URI returns 0
		// without touching the database or notifying.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		Uri notifyUri;
		String userId;
		String itemId;

		switch (sUriMatcher.match(uri)) {
		case USER_MESSAGES:
			notifyUri = AllatraContract.Messages.CONTENT_URI;
			userId = uri.getPathSegments().get(1);
			// The path id is joined unquoted into the clause and the caller's where is wrapped in
			// parentheses; users/42/messages with where "IsRead='1'" gives "UserId=42 AND
			// (IsRead='1')".
			count = db.delete(MESSAGES_TABLE_NAME, "UserId"
					+ "=" + userId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case USER_MESSAGE_ID:
			notifyUri = AllatraContract.Messages.CONTENT_URI;
			userId = uri.getPathSegments().get(1);
			// For users/42/messages/7 the segments are [users, 42, messages, 7], so index 3 is the
			// message id and the clause becomes "UserId=42 AND MessageId=7".
			itemId = uri.getPathSegments().get(3);
			count = db.delete(MESSAGES_TABLE_NAME, "UserId"
					+ "=" + userId + " AND "
					+ "MessageId" + "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case USER_VOCABS:
			notifyUri = AllatraContract.UserVocabs.CONTENT_URI;
			userId = uri.getPathSegments().get(1);
			count = db.delete(USER_VOCABS_TABLE_NAME, "UserId"
					+ "=" + userId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case USER_VOCAB_ID:
			notifyUri = AllatraContract.UserVocabs.CONTENT_URI;
			userId = uri.getPathSegments().get(1);
			itemId = uri.getPathSegments().get(3);
			count = db.delete(USER_VOCABS_TABLE_NAME, "UserId"
					+ "=" + userId + " AND "
					+ "WordId" + "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		default:
			return 0;
		}
		// Observers are notified on the contract's CONTENT_URI rather than on the URI passed in,
		// and this happens even when count is 0.
		getContext().getContentResolver().notifyChange(notifyUri, null);
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		// Stays null only for URIs the matcher does not recognise, since every match code has a
		// case below.
		String type = null;
		switch (sUriMatcher.match(uri)) {
		case PACKAGES:
			type = "vnd.android.cursor.dir/vnd.com.allatra.package";
			break;
		case PACKAGE_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.package";
			break;
		case TOPICS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.topic";
			break;
		case TOPIC_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.topic";
			break;
		case LESSONS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.lesson";
			break;
		case LESSON_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.lesson";
			break;
		case USER_MESSAGES:
			type = "vnd.android.cursor.dir/vnd.com.allatra.message";
			break;
		case USER_MESSAGE_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.message";
			break;
		case TOPIC_VOCABS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.vocab";
			break;
		case TOPIC_VOCAB_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.vocab";
			break;
		case USER_VOCABS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.uservocab";
			break;
		case USER_VOCAB_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.uservocab";
			break;
		case CATEGORYS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.category";
			break;
		case CATEGORY_ID:
			type = "vnd.android.cursor.item/vnd.com.allatra.category";
			break;
		case SERVERS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.server";
			break;
		case LESSON_VOCABS:
			type = "vnd.android.cursor.dir/vnd.com.allatra.lessonvocab";
			break;
		}
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Ignores its arguments and always returns null; no row is written through insert.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// mContext must be assigned before DatabaseHelper is built because onUpgrade reads it;
		// getWritableDatabase opens the database now, so onCreate or onUpgrade of the helper runs
		// at provider start rather than on the first query.
		mContext = getContext();
		mOpenHelper = new DatabaseHelper(mContext);
		mOpenHelper.getWritableDatabase();
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// A projection is required both for the local query and for the MatrixCursor built on
		// failure, so a null projection yields a null cursor.
		if (projection == null) {
			// No projection no data.
			return null;
		}

		int code = sUriMatcher.match(uri);
		String serviceURL = null;
		Uri.Builder uriBuilder = null;
		AllatraContentHandler handler = null;

		// The server list is requested from Settings' default base URI; every other code uses the
		// base URI Settings returns for this context.
		if (code == SERVERS) {
			uriBuilder = Settings.getDefaultBaseUri().buildUpon();
		} else {
			uriBuilder = Settings.getBaseUri(mContext).buildUpon();
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String group_by = null;
		String having = null;
		String userId = null;
		String timestamp = null;
		String SPID = Settings.getSPID(mContext);
		String userLanguage = Utils.getUserLanguage(mContext);
		String defaultUserLanguage = null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Falls back to an empty string when the preference is unset; it is sent only for topic
		// vocabs, lessons and user vocabs.
		defaultUserLanguage = preferences.getString(
				mContext.getString(R.string.location_default_user_language_key),
				"");
		preferences.getString(
				mContext.getString(R.string.username_key), "");

		switch (code) {

		case PACKAGES:
			// UserId is an optional query parameter here; without it neither UserId nor Timestamp
			// is sent. For categorys/5/packages?UserId=9 the request path ends in
			// getCategoryPackages.jsp with CategoryId=5, UserId=9 and a Timestamp, and the local
			// filter is "CategoryID=5".
			userId = uri.getQueryParameter("UserId");
			String categoryId = uri.getPathSegments().get(1);
			handler = new PackageContentHandler(mContext, mOpenHelper, categoryId, userId);
			serviceURL = "getCategoryPackages.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("CategoryId", categoryId);
			if (userId != null) {
				uriBuilder.appendQueryParameter("UserId", userId);
				// The timestamp is the current time in milliseconds written as a decimal string.
				timestamp = String.valueOf(System.currentTimeMillis());
				Helper.getAuth(userId, timestamp, SPID);
				uriBuilder.appendQueryParameter("Timestamp", timestamp);
			}
			qb.setTables(PACKAGES_TABLE_NAME);
			qb.appendWhere("CategoryID" + "="
					+ categoryId);
			break;

		case TOPICS:
			userId = uri.getQueryParameter("UserId");
			String pkgId = uri.getPathSegments().get(1);
			handler = new TopicContentHandler(mContext, mOpenHelper, pkgId, userId);
			qb.setTables(TOPICS_TABLE_NAME);
			qb.appendWhere("PackageId" + "=" + pkgId);
			serviceURL = "getOnePackage.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("PackageId", pkgId);
			if (userId != null) {
				uriBuilder.appendQueryParameter("UserId", userId);
				timestamp = String.valueOf(System.currentTimeMillis());
				Helper.getAuth(userId, timestamp, SPID);
				uriBuilder.appendQueryParameter("Timestamp", timestamp);
			}
			break;
			
		case TOPIC_VOCABS:
			userId = uri.getQueryParameter("UserId");
			String topicId = uri.getPathSegments().get(1);
			handler = new TopicVocabContentHandler(mContext, mOpenHelper, topicId);
			qb.setTables(TOPIC_VOCABS_TABLE_NAME);
			qb.appendWhere("TopicId" + "=" + topicId);
			serviceURL = "getOneTopicVocs.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("TopicId", topicId);
			if (userId != null) {
				uriBuilder.appendQueryParameter("UserId", userId);
				timestamp = String.valueOf(System.currentTimeMillis());
				Helper.getAuth(userId, timestamp, SPID);
				uriBuilder.appendQueryParameter("Timestamp", timestamp);
			}
			// Appended even when empty, so the service always receives the parameter for this
			// code.
			uriBuilder.appendQueryParameter("defaultUserLanguage", defaultUserLanguage);
			break;

		case LESSONS:
			userId = uri.getQueryParameter("UserId");
			String topicIndexId = uri.getPathSegments().get(1);
			handler = new LessonContentHandler(mContext, mOpenHelper, topicIndexId, userId);
			qb.setTables(LESSONS_TABLE_NAME);
			qb.appendWhere("TopicId" + "="
					+ topicIndexId);
			serviceURL = "getOneTopic.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("TopicId", topicIndexId);
			if (userId != null) {
				uriBuilder.appendQueryParameter("UserId", userId);
				timestamp = String.valueOf(System.currentTimeMillis());
				Helper.getAuth(userId, timestamp, SPID);
				uriBuilder.appendQueryParameter("Timestamp", timestamp);
			}
			uriBuilder.appendQueryParameter("defaultUserLanguage", defaultUserLanguage);
			// Lessons are the only code that also sends fixed DisplayType and Skin values.
			uriBuilder.appendQueryParameter("DisplayType", "platformAPI");
			uriBuilder.appendQueryParameter("Skin", "kt");
			break;
			
		case LESSON_VOCABS:
			userId = uri.getQueryParameter("UserId");
			String lessonId = uri.getPathSegments().get(1);
			String lessonLanguage = uri.getPathSegments().get(3);
			handler = new LessonVocabContentHandler(mContext, mOpenHelper, lessonId, lessonLanguage);
			qb.setTables(LESSON_VOCABS_TABLE_NAME);
			// The lesson id goes in unquoted while the language is wrapped in single quotes, for
			// example "LessonId=12 AND LessonLanguage='en'".
			qb.appendWhere("LessonId" + "="
					+ lessonId + " AND "
					+ "LessonLanguage" + "='"
					+ lessonLanguage + "'");
			serviceURL = "getOneLessonVocs.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("LessonId", lessonId);
			if (lessonLanguage != null) {
				uriBuilder.appendQueryParameter("Language", lessonLanguage);
			}
			// This code sends a Timestamp when a UserId is given but never sends the UserId
			// itself.
			if (userId != null) {
				timestamp = String.valueOf(System.currentTimeMillis());
				Helper.getAuth(userId, timestamp, SPID);
				uriBuilder.appendQueryParameter("Timestamp", timestamp);
			}
			break;

		case USER_MESSAGES:
			// Here the user id comes from the path, so UserId and Timestamp are always sent.
			userId = uri.getPathSegments().get(1);
			handler = new UserMessageContentHandler(mContext, mOpenHelper, userId);
			qb.setTables(MESSAGES_TABLE_NAME);
			qb.appendWhere("UserId" + "=" + userId);
			serviceURL = "getUserMessages.jsp";
			uriBuilder.appendPath(serviceURL);
			uriBuilder.appendQueryParameter("UserId", userId);
			timestamp = String.valueOf(System.currentTimeMillis());
			Helper.getAuth(userId, timestamp, SPID);
			uriBuilder.appendQueryParameter("Timestamp", timestamp);
			break;

		case USER_VOCABS:
			userId = uri.getPathSegments().get(1);
			String lessonLang = uri.getPathSegments().get(3);
			handler = new UserVocabContentHandler(mContext, mOpenHelper, userId, lessonLang);
			qb.setTables(USER_VOCABS_TABLE_NAME);
			qb.appendWhere("UserId" + "=" + userId + " AND "
						+ "LessonLanguage" + "='" + lessonLang + "'");
			// Helper appends the service path and its parameters for this code instead of the
			// inline appendPath used by the other cases.
			Helper.buildAllUserVocsService(uriBuilder, userId, lessonLang);
			timestamp = String.valueOf(System.currentTimeMillis());
			Helper.getAuth(userId, timestamp, SPID);
			uriBuilder.appendQueryParameter("Timestamp", timestamp);
			uriBuilder.appendQueryParameter("defaultUserLanguage", defaultUserLanguage);
			break;

		case CATEGORYS:
			handler = new CategoryContentHandler(mContext, mOpenHelper);
			qb.setTables(CATEGORYS_TABLE_NAME);
			serviceURL = "category.jsp";
			uriBuilder.appendPath(serviceURL);
			break;

		// Fetches the same category.jsp list as the plain category URI and narrows to one row only
		// in the local filter, e.g. categorys/3 gives "Id=3".
		case CATEGORY_ID:
			String cateId = uri.getPathSegments().get(1);
			handler = new CategoryContentHandler(mContext, mOpenHelper);
			qb.setTables(CATEGORYS_TABLE_NAME);
			qb.appendWhere("Id" + "=" + cateId);
			serviceURL = "category.jsp";
			uriBuilder.appendPath(serviceURL);
			break;

		case SERVERS:
			handler = new ServerContentHandler(mContext, mOpenHelper);
			qb.setTables(SERVERS_TABLE_NAME);
			serviceURL = "getQasar.jsp";
			uriBuilder.appendPath(serviceURL);
			break;
			
		// Unmatched URIs and all item codes except CATEGORY_ID (package, topic, lesson, topic
		// vocab, user vocab and message items) have no case here and return null.
		default:
			return null;
		}
		
		// Every request ends with UserLanguage and SPID after the code-specific parameters.
		uriBuilder.appendQueryParameter("UserLanguage", userLanguage);
		uriBuilder.appendQueryParameter("SPID", SPID);

		String request_url;
		Cursor result;

		Log.v("Allatra", uri.toString());
		Log.v("Allatra", uriBuilder.toString());
		// buildQuery is used only to log the SQL; the actual read happens below with qb.query.
		Log.v("Allatra", "Query: " + qb.buildQuery(projection, selection,
				null, group_by, having, sortOrder, null));
		try {
			request_url = uriBuilder.build().toString();
			// The built URL is passed through Mvo.toMVO, and the result is what gets opened.
			request_url = Mvo.toMVO(request_url);
			
			Log.v("Allatra", "url: " + request_url);

			URL url = new URL(request_url);
			URLConnection connection = url.openConnection();
			// Connect and read limits are 15000 ms each, 15 seconds, for the handler's network
			// use.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Every case that reaches here has set a handler; it runs before the local read, so
			// the cursor reflects the table after the handler has worked with the connection.
			if (handler != null) {
				handler.getContent(connection);
			}

			SQLiteDatabase db = mOpenHelper.getReadableDatabase();
			result = qb.query(db, projection, selection, selectionArgs,
					group_by, having, sortOrder);
			
			Bundle status = new Bundle();
			// The local cursor is wrapped by FeedProvider together with an empty status bundle
			// before being returned.
			result = FeedProvider.feedCursor(result, status);
		} catch (Throwable e) {
			Log.v("Allatra", "Query Exception: " + e.toString());
			MatrixCursor cursor = new MatrixCursor(projection);
			result = FeedProvider.errorCursor(cursor, new Bundle(), e, null);
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		// Update matches a different set of codes from delete; unmatched URIs return 0 without
		// notifying.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		Uri notifyUri;
		String parentId;
		String itemId;
		
		switch (sUriMatcher.match(uri)) {
		case PACKAGE_ID:
			notifyUri = AllatraContract.Packages.CONTENT_URI;
			// Only the package id at index 3 is used; for categorys/5/packages/8 the clause is
			// "Id=8" and the category segment is ignored.
			itemId = uri.getPathSegments().get(3);
			count = db.update(PACKAGES_TABLE_NAME, values, "Id"
					+ "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case TOPICS:
			notifyUri = AllatraContract.Topics.CONTENT_URI;
			parentId = uri.getPathSegments().get(1);
			// Updates every topic of the package in the path, e.g. packages/8/topics gives
			// "PackageId=8" plus the caller's where in parentheses.
			count = db.update(TOPICS_TABLE_NAME, values, "PackageId"
					+ "=" + parentId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
			
		case TOPIC_VOCABS:
			notifyUri = AllatraContract.Vocabs.CONTENT_URI;
			parentId = uri.getPathSegments().get(1);
			count = db.update(TOPIC_VOCABS_TABLE_NAME, values, "TopicId"
					+ "=" + parentId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case TOPIC_ID:
			notifyUri = AllatraContract.Topics.CONTENT_URI;
			parentId = uri.getPathSegments().get(1);
			itemId = uri.getPathSegments().get(3);
			// A topic row is updated only when both its PackageId and its Id match the path, e.g.
			// packages/8/topics/3 gives "PackageId=8 AND Id=3".
			count = db.update(TOPICS_TABLE_NAME, values, "PackageId"
					+ "=" + parentId + " AND "
					+ "Id" + "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
			
		case TOPIC_VOCAB_ID:
			notifyUri = AllatraContract.Vocabs.CONTENT_URI;
			parentId = uri.getPathSegments().get(1);
			itemId = uri.getPathSegments().get(3);
			count = db.update(TOPIC_VOCABS_TABLE_NAME, values, "TopicId"
					+ "=" + parentId + " AND "
					+ "WordId" + "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		case LESSON_ID:
			notifyUri = AllatraContract.Lessons.CONTENT_URI;
			parentId = uri.getPathSegments().get(1);
			itemId = uri.getPathSegments().get(3);
			// Lessons are matched by both TopicId and Id, e.g. topics/3/lessons/12 gives
			// "TopicId=3 AND Id=12".
			count = db.update(LESSONS_TABLE_NAME, values, "TopicId"
					+ "=" + parentId + " AND "
					+ "Id" + "=" + itemId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;

		default:
			return 0;
		}
		// As in delete, the change is announced on the contract URI, whatever count is.
		getContext().getContentResolver().notifyChange(notifyUri, null);
		return count;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#openFile(android.net.Uri,
	 * java.lang.String)
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		ParcelFileDescriptor parcel = null;
		int imode = 0;

		// Flags are built from letters in mode: "r" gives the read flag, "w" the write flag, "rw"
		// both, and "+" adds append; no create or truncate flag is ever set, so writing needs the
		// file to exist already.
		if (mode.contains("w")) {
			imode |= ParcelFileDescriptor.MODE_WRITE_ONLY;
		}
		if (mode.contains("r")) {
			imode |= ParcelFileDescriptor.MODE_READ_ONLY;
		}
		if (mode.contains("+")) {
			imode |= ParcelFileDescriptor.MODE_APPEND;
		}

		try {
			File file = new File(uri.getPath());
			parcel = ParcelFileDescriptor.open(file, imode);
		} catch (Throwable e) {
			Log.e("Allatra", e.toString());
			throw new FileNotFoundException(e.toString());
		}

		return parcel;
	}

}
