/*
 * Column names for server rows: the hosts and record URL a server uses, its default user language,
 * language list, partner and whether it is the default.
 */
package com.allatra.provider;

import android.provider.BaseColumns;

/**
 * Columns of the servers table.
 */
public interface ServerColumns extends BaseColumns {
    String ID = "Id";
    String NAME = "Name";
    String MEDIA_HOST = "mediaHost";
    String QASAR_URL = "qasarURL";
    String QASAR_HOST = "qasarHost";
    String API_HOST = "apiHost";
    String DEFAULT_USER_LANGUAGE = "defaultUserLanguage";
    String PARTNER = "partner";
    String LANGUAGE_LIST = "languageList";
    String IS_DEFAULT = "isDefault";
}
