/*
 * Gathers the fixed strings the service layer shares: the values mixed into the request signature,
 * SharedPreferences key templates, request and response field names, result values, and the server
 * page names appended to request URLs.
 */
package com.allatra.service;

public class Constants {

    /**
     * Fed into the MD5 digest built by Helper.getAuth, between MAGIC separators.
     */
    public static final String SECRET = "YOUR_API_SECRET";
    /**
     * Separator placed between each pair of fields in the Helper.getAuth digest.
     */
    public static final String MAGIC = "$";

    /**
     * Most keys are templates for String.format. For example, TOPIC_INFO with arguments "a" and
     * "7" becomes "atopic7", so each pair of arguments gets its own key.
     */
    public class SharedPreferencesKeys {
        public static final String OWNED_PACKAGES = "%sownedPackages";
        public static final String TOPIC_INFO = "%stopic%s";
        public static final String PACKAGE_INFO = "%spackage%s";
        public static final String SYNC_PACKAGE_INFO = "%ssyncPackage%s";
        /**
         * Has no placeholder, so this key is the same whatever other values are in play.
         */
        public static final String LAST_USED_LESSON_ID = "lastUsedLessonId";
    }

    public class Response {
        public static final String RESULT = "Result";
        public static final String ERR_DESC = "ErrorDescription";
    }

    /**
     * Request parameter names. Their letter case varies from entry to entry, so each must be used
     * exactly as written. USER_ID has the same text as the query key written in
     * AllatraContract.getPackagesUri.
     */
    public class Param {
        public static final String TIMESTAMP = "Timestamp";
        public static final String AUTH = "Auth";

        public static final String USERNAME = "Username";
        public static final String PASSWORD = "Password";
        public static final String EMAIL = "Email";

        public static final String LANGUAGE = "Language";

        public static final String LICENSE_KEY = "LicenseKey";

        public static final String USER_ID = "UserId";

        public static final String DEFAULT_USER_LANGUAGE = "defaultUserLanguage";
        public static final String PACKAGEIDS = "packageIds";
        public static final String CATEGORY_ID = "CategoryId";

        public static final String USER_LANGUAGE = "UserLanguage";

        public static final String PACKAGE_ID = "PackageId";
        public static final String FROM = "from";
        public static final String LESSON_LANGUAGE = "LessonLanguage";

        public static final String SPID = "SPID";
        public static final String LOCATION = "Location";
        public static final String TOPIC_ID = "TopicId";
        public static final String WORD_IDS = "WordIds";
        public static final String TOPICIDS = "topicIds";
        public static final String START_DATE = "StartDate";
        public static final String END_DATE = "EndDate";

    }

    public class Result {
        public static final String SUCCESS = "Success";
        public static final String FAIL = "Fail";
        public static final String TRUE = "true";
        public static final String FALSE = "false";
    }

    /**
     * Page names appended as path segments to a server URI, as Helper.buildAllUserVocsService does
     * with USERVOC. LOGIN and the constant after it hold the same page name.
     */
    public class API {
        public static final String LOGIN = "login.jsp";
        public static final String STARHUB_LOGIN = "login.jsp";
        public static final String REPORT = "getUserReport.jsp";
        public static final String LOGOUT = "logout.jsp";
        public static final String REGISTER = "register.jsp";
        public static final String UPDATEUSER = "updateUserInfo.jsp";
        public static final String PAY_RESULT = "PayResult.jsp";
        public static final String CATEGORY = "category.jsp";
        public static final String PURCHASEITEMS = "purchaseItems.jsp";
        public static final String PACKAGE_PAYMENT = "getPackagePayment.jsp";
        public static final String PACKAGE = "getCategoryPackages.jsp";
        public static final String TOPIC = "getOnePackage.jsp";
        public static final String LESSON = "getOneTopic.jsp";
        public static final String LESSONVOC = "getOneLessonVocs.jsp";
        public static final String MESSAGE = "getUserMessages.jsp";
        public static final String ACTIVATELICENSE = "activateLicense.jsp";
        public static final String ORDER = "order.jsp";
        public static final String GETITEMID = "getPartnerItemIds.jsp";
        public static final String TOPICVOC = "getOneTopicVocs.jsp";
        public static final String USERVOC = "getUserAllVocs.jsp";
        public static final String ADDVOC = "addUserVoc.jsp";
        public static final String DELVOC = "deleteUserVoc.jsp";
        public static final String SERVER = "getQasar.jsp";
    }
}
