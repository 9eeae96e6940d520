/*
 * Holds the one content authority URI that every contract URI extends.
 */
package com.allatra.provider;

import android.net.Uri;

public class AllatraContractBase {
    public static final Uri AUTHORITY_URI = Uri.parse(
            "content://com.allatra.qoocotalk1116");
}
