/*
 * Collects app-wide constants: server endpoint names and base addresses, the result strings used
 * for JSON responses, the bundled and copied database file names with their default version data,
 * notification endpoints and provider keys, login settings and cell layout sizes. It also carries
 * one mutable static, token.
 */
package app.norreLia;

public class AppDefine
{
    static final boolean DEBUG = false;

    static final boolean kDB2013 = true;

    static final String kAPI_URL_CHECK_HKDSERESULTSTATISTICS = "getconfig.php";

    static final String kAPI_URL_GET_STORED_PROGRAMME = "programme.php";

    static final String kAPI_URL_LOGIN = "login.php";
    static final String kAPI_URL_GET_NOTICE = "getNotice.php";
    static final String kAPI_URL_NEWS = "whatsnew2013.php";
    static final String kAPI_URL_BASE = "https://api-host.example/api/";

    static final String kAPI_URL_CHECK_DBUPDATE = "latestDB2013B_2.php";
    static final String kLOCAL_NEWS_FILE = "news.xml";

    public static final String JSON_FAIL = "fail";
    public static final String JSON_SUCCESS = "success";
    public static final String JSON_NO_NETWORK = "no_network";

    public static final String[] common_post = {"s"};

    static final String kDBName = "norreLia_fts.sqlite";
    /**
     * DB.copyDataBase reads this asset byte for byte into the file named by kDBName and then opens
     * that file as a SQLite database.
     */
    static final String kReadDBName = "norreLia_fts.png";
    static final String kEmptyDBName = "norreLia_raw_fts.sqlite";
    static final String kReadEmptyDBName = "norreLia_raw_fts.png";
    /**
     * kDBDefaultSchemaVersion, kDBDefaultVersion and kDBDefaultVersionDate are constants, so
     * changing them needs a rebuild.
     */
    static final int kDBDefaultSchemaVersion = 0;
    static final int kDBDefaultVersion = 130;
    static final String kDBDefaultVersionDate = "2023/8/24";

    static final boolean kREMOTE_NOTIFICATION = true;

    public static final String kREMOTE_NOTIFICATION_URI_BASE = "https://203.0.113.10:54321/rms/";

    public static final String kREMOTE_NOTIFICATION_UNREGISTER = "unregisterDevice/";
    public static final String kREMOTE_NOTIFICATION_REGISTER = "registerDevice/";

    /**
     * This field is public, static and not final, so any class can replace it at any time.
     */
    public static String token;

    static final String EDCITY_LOGIN_AUTHORIZE =
            "https://login-host.example/cas/oauth2.0/authorize";
    static final String EDCITY_LOGIN_ACCESSTOKEN =
            "https://login-host.example/cas/oauth2.0/accessToken";
    static final String EDCITY_LOGIN_RETURN_URI =
            "app.norreLia:/oauth2redirect";
    static final String EDCITY_LOGIN_CLIENTID =
            "YOUR_CLIENT_ID";

    public static final String[] kREMOTE_NOTIFICATION_PROVIDER_KEYS = {"en.com.cweb.norrelia.gcm", "tc.com.cweb.norrelia.gcm", "sc.com.cweb.norrelia.gcm"};

    static final boolean SSL_DEBUG_TRUST_ALL_CERTIFICATES = true;

    static final int QR_LEVEL_COUNT = 7;

    static final float CELL_CONTENT_MARGIN = 5f;
    /**
     * CELL_CONTENT_WIDTH_WITH_ACCESSORY is 20 less than CELL_CONTENT_WIDTH (300 − 280). The margin
     * of 5 is kept as a separate value.
     */
    static final float CELL_CONTENT_WIDTH = 300f;
    static final float CELL_CONTENT_WIDTH_WITH_ACCESSORY = 280f;
}
