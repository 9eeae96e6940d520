/*
 * Defines the public addresses of the content provider: for each table a base content URI and a
 * pair of MIME types, plus static builders for nested URIs that name one record or a child
 * collection under a parent record. Every URI starts from AUTHORITY_URI, inherited from
 * AllatraContractBase, so changing that one value moves all of them. The MIME types follow
 * Android's vnd.android.cursor.dir and vnd.android.cursor.item convention. UserPackages and
 * UserVocabs reuse the column sets of Packages and Vocabs and differ only in URI and MIME type.
 * Path segments such as "categorys" must be matched exactly, spelling included, by any code that
 * parses these URIs.
 */
package com.allatra.provider;

import android.net.Uri;

import com.google.android.feeds.FeedExtras;

/**
 * Contract for the Allatra content provider: content URIs, MIME types and URI builders.
 * URIs are built from {@link String} identifiers.
 */
public final class AllatraContract extends AllatraContractBase implements FeedExtras {

    /**
     * Read from AUTHORITY_URI instead of repeated as a literal, so the authority string and the
     * base URI can never disagree.
     */
    public static final String AUTHORITY = AUTHORITY_URI.getAuthority();

    /**
     * Private so the class is never instantiated; it is used only through its static members and
     * nested interfaces.
     */
    private AllatraContract() {}

    /**
     * Servers.
     */
    public interface Servers extends ServerColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "servers");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of servers. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.server";

        /** A MIME type for servers. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.server";

    }

    /**
     * Categorys.
     */
    public interface Categorys extends CategoryColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "categorys");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of categorys. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.category";

        /** A MIME type for categorys. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.category";

    }

    /**
     * Packages.
     */
    public interface Packages extends PackageColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "packages");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of packages. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.package";

        /** A MIME type for packages. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.package";

    }

    /**
     * UserPackages.
     */
    public interface UserPackages extends PackageColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "userpackages");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of user packages. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.userpackage";

        /** A MIME type for user packages. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.userpackage";

    }

    /**
     * Topics
     */
    public interface Topics extends TopicColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "topics");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of topics. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.topic";

        /** A MIME type for topics. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.topic";

    }

    /**
     * Lessons
     */
    public interface Lessons extends LessonColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "lessons");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of lessons. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.lesson";

        /** A MIME type for lessons. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.lesson";

    }

    /**
     * Vocabs
     */
    public interface Vocabs extends VocabColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "vocabs");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of vocabs. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.vocab";

        /** A MIME type for vocabs. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.vocab";

    }

    /**
     * UserVocabs
     */
    public interface UserVocabs extends VocabColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "uservocabs");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of user vocabs. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.uservocab";

        /** A MIME type for user vocabs. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.uservocab";

    }

    /**
     * LessonVocabs
     */
    public interface LessonVocabs extends LessonVocabColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "lessonvocabs");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of lesson vocabs. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.lessonvocab";

        /** A MIME type for lesson vocabs. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.lessonvocab";

    }

    /**
     * Messages
     */
    public interface Messages extends MessageColumns { 

        /** The content:// style URL for this table */
        Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "messages");

        /** The MIME type of {@link #CONTENT_URI} providing a directory of messages. */
        String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.allatra.message";

        /** A MIME type for messages. */
        String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.allatra.message";

    }

    /**
     * URI Builders Start Here
     */

    /**
     * Builds a URI for a specified category.
     */
    public static Uri getCategoryUri(String categoryId) {
        // buildUpon gives a new builder each call, and Uri is immutable, so AUTHORITY_URI itself
        // is never changed by these builders.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("categorys");
        // appendPath encodes the segment, so an id that contains a slash stays one segment. For
        // example, id 42 gives AUTHORITY_URI followed by /categorys/42.
        builder.appendPath(categoryId);
        return builder.build();
    }

    /**
     * Builds a URI for the packages of a specified category, with the user as query parameter.
     */
    public static Uri getPackagesUri(String categoryId, String userId) {
        // Yields categorys/{categoryId}/packages?UserId={userId}. The user is a query parameter
        // rather than a path segment, so the path stays the same for every user.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("categorys");
        builder.appendPath(categoryId);
        builder.appendPath("packages");
        // The key is written here as a literal with the same text as Constants.Param.USER_ID.
        builder.appendQueryParameter("UserId", userId);
        return builder.build();
    }

    /**
     * Addresses one package under its category as categorys/{categoryId}/packages/{packageId},
     * without the user parameter that getPackagesUri adds.
     */
    public static Uri getPackageUri(String categoryId, String packageId) {
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("categorys");
        builder.appendPath(categoryId);
        builder.appendPath("packages");
        builder.appendPath(packageId);
        return builder.build();
    }

    /**
     * Builds a URI for the topics of a specified package.
     */
    public static Uri getTopicsUri(String packageId) {
        // Topics hang under packages/{packageId}/topics, rooted at packages rather than under the
        // category path, so no category id is needed here.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("packages");
        builder.appendPath(packageId);
        builder.appendPath("topics");
        return builder.build();
    }

    /**
     * Extends the getTopicsUri path with one more segment for a single topic.
     */
    public static Uri getTopicUri(String packageId, String topicId) {
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("packages");
        builder.appendPath(packageId);
        builder.appendPath("topics");
        builder.appendPath(topicId);
        return builder.build();
    }

    /**
     * Lessons are nested under topics as topics/{topicId}/lessons/{lessonId}; no builder for the
     * whole lesson list is defined here.
     */
    public static Uri getLessonUri(String topicId, String lessonId) {
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("topics");
        builder.appendPath(topicId);
        builder.appendPath("lessons");
        builder.appendPath(lessonId);
        return builder.build();
    }

    /**
     * Builds a URI for the vocabs of a specified topic.
     */
    public static Uri getTopicVocabsUri(String topicId) {
        // Gives topics/{topicId}/vocabs; getTopicVocabUri adds the word id as a fourth segment.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("topics");
        builder.appendPath(topicId);
        builder.appendPath("vocabs");
        return builder.build();
    }

    public static Uri getTopicVocabUri(String topicId, String wordId) {
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("topics");
        builder.appendPath(topicId);
        builder.appendPath("vocabs");
        builder.appendPath(wordId);
        return builder.build();
    }

    /**
     * Builds a URI for the vocabs of a specified user in a specified language.
     */
    public static Uri getUserVocabsUri(String userId, String lessonLanguage) {
        // The language sits between the user and vocabs. For example, user u1 and language en give
        // users/u1/language/en/vocabs.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("users");
        builder.appendPath(userId);
        builder.appendPath("language");
        builder.appendPath(lessonLanguage);
        builder.appendPath("vocabs");
        return builder.build();
    }

    /**
     * Unlike getUserVocabsUri, this path has no language segment: users/{userId}/vocabs/{wordId}
     * has 4 segments against 5 there.
     */
    public static Uri getUserVocabUri(String userId, String wordId) {
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("users");
        builder.appendPath(userId);
        builder.appendPath("vocabs");
        builder.appendPath(wordId);
        return builder.build();
    }

    /**
     * Builds a URI for the messages of a specified user.
     */
    public static Uri getUserMessagesUri(String userId) {
        // Gives users/{userId}/messages. It shares the users/{userId} prefix with the vocab paths,
        // so the third segment decides which kind of data is meant.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("users");
        builder.appendPath(userId);
        builder.appendPath("messages");
        return builder.build();
    }

    /**
     * Builds a URI for the vocabs of a specified lesson in a specified language.
     */
    public static Uri getLessonVocabsUri(String lessonId, String lessonLanguage) {
        // Same shape as getUserVocabsUri but rooted at lessons:
        // lessons/{lessonId}/language/{lessonLanguage}/vocabs.
        Uri.Builder builder = AUTHORITY_URI.buildUpon();
        builder.appendPath("lessons");
        builder.appendPath(lessonId);
        builder.appendPath("language");
        builder.appendPath(lessonLanguage);
        builder.appendPath("vocabs");
        return builder.build();
    }

}
