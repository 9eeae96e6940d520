/*
 * Static helpers for the service layer: an MD5 request signature, an MD5 cache key for URLs that
 * ignores the Timestamp and Auth parameters, a sweep of the app cache directory, and a builder
 * step for the all-user-vocabs request.
 */
package com.allatra.service;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.allatra.helper.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Helper {

    /**
     * Digests "10001", MAGIC, SECRET, MAGIC, userName, MAGIC and time in that order; changing the
     * order or a separator gives a different signature.
     */
    public static String getAuth(String userName, String time, String spid) {

        String auth = Constants.SECRET;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update("10001".getBytes());
            messageDigest.update(Constants.MAGIC.getBytes());
            messageDigest.update(auth.getBytes());
            messageDigest.update(Constants.MAGIC.getBytes());
            messageDigest.update(userName.getBytes());
            messageDigest.update(Constants.MAGIC.getBytes());
            messageDigest.update(time.getBytes());

            // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading
            // zeros, so the result is always 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, messageDigest.digest()));

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String getHash(String str) {
        // Only the first match of each parameter is removed. For example,
        // a.mp3?Timestamp=123&Auth=ab becomes a.mp3&Auth=ab and then a.mp3.
        str = str.replaceFirst("[&?]Timestamp=\\d+", "");
        str = str.replaceFirst("[&?]Auth=\\w+", "");
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Encoded as UTF-8 explicitly, so the key does not depend on the platform's default
            // charset.
            messageDigest.update(str.getBytes("UTF-8"));

            return String.format("%032x", new BigInteger(1, messageDigest.digest()));

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subfolders are cleared through Utils.clearCacheFolder before they are deleted. A failed
     * delete is logged and makes the result false, but the loop carries on.
     */
    public static boolean clearCache(Context context) {
        File dir = context.getCacheDir();
        boolean ok = true;
        for (File child : dir.listFiles()) {
            if (child.isDirectory()) {
                Utils.clearCacheFolder(child, true, null);
            }
            if (!child.delete()) {
                Log.v("Allatra",  child.getAbsoluteFile()+" can't be deleted");
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Appends the USERVOC page and the UserId and LessonLanguage query parameters to a builder the
     * caller has already pointed at the server.
     */
    public static void buildAllUserVocsService(Uri.Builder builder, String userId, String lessonLanguage) {
        builder.appendPath(Constants.API.USERVOC);
        builder.appendQueryParameter(Constants.Param.USER_ID, userId);
        builder.appendQueryParameter(Constants.Param.LESSON_LANGUAGE, lessonLanguage);
    }

}
