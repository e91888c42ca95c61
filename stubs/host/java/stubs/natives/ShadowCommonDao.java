package stubs.natives;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.renriza.bean.BiometricsBlacklistInfo;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLabelInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsPictureInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.BiometricsVersionInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.InterfaceDetailInfo;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.bean.InterfaceInputItemInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.dao.CommonDao;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for the native methods of jp.co.renriza.dao.CommonDao (the app's libCommonDao.so
 * and libsqlite.so, which can't be had). The token database otp.db is a real SQLite database
 * (android.database.sqlite) at the path CommonDao opens; one shadow, and one handle, per DAO.
 * <ul>
 * <li>The native parameter names are not always what the callers pass (TokenDataHelper): the
 * String of saveToken / saveTokenList* is the user ID, initCommonData gets the database path,
 * loadCustomNameFromOldDb the CTF, updateUrlColumn (ras, img) and updateDRUrlColumn (ras DR,
 * img DR, DR flag URL). The callers are followed.</li>
 * <li>User IDs are rows of user_ids_management; loadTokenList(Long) gives the tokens of one
 * such row. isTokenAddable gives 1 when the service ID is already registered for the user ID,
 * 2 when 10 tokens are registered, else 0.</li>
 * <li>Opening (or initCommonData) creates every table of the current schema when missing;
 * the create* and addColumn* methods do their own part again and are harmless when done.</li>
 * <li>Service ID, CTF and RSATS are kept as plain text: the replacement has no device key.</li>
 * <li>A call made before openDatabase opens the default database first.</li>
 * </ul>
 */
@Implements(CommonDao.class)
public class ShadowCommonDao {

    private static final int MAX_TOKENS = 10;

    private static final String[][] TABLES = {
        {"token_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, user_ids_id INTEGER, name TEXT, custom_name TEXT,"
                + " device_id TEXT, ctf_flg TEXT, use_auth_mode TEXT, provide_auth_mode TEXT, pin_mode TEXT,"
                + " resynch_auth_flg TEXT, ctf TEXT, service_id TEXT, rsats TEXT, serial_number TEXT, begin_date INTEGER,"
                + " ctf_update_check_start_date INTEGER, expiration_date INTEGER, broken_data_flg INTEGER,"
                + " message_display_date INTEGER"},
        {"ui_info", "token_info_id INTEGER PRIMARY KEY, title_bg_color TEXT, title_font_color TEXT,"
                + " caption_bg_color TEXT, caption_font_color TEXT, font_color TEXT"},
        {"picture_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, token_info_id INTEGER, filename TEXT, image BLOB,"
                + " otp_add_flg TEXT, pic_hash TEXT, url TEXT"},
        {"inquiry_info", "token_info_id INTEGER PRIMARY KEY, inquiry TEXT, mail_address TEXT, phone_number TEXT,"
                + " web_site_url TEXT"},
        {"common_data", "id INTEGER PRIMARY KEY, appli_lock_code TEXT"},
        {"biometrics_method_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, token_info_id INTEGER, service INTEGER, code TEXT"},
        {"biometrics_picture_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, token_info_id INTEGER, filename TEXT,"
                + " image BLOB, otp_add_flg TEXT, pic_hash TEXT, url TEXT"},
        {"biometrics_version_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, biometrics_code TEXT, android_max_version TEXT,"
                + " android_min_version TEXT, ios_max_version TEXT, ios_min_version TEXT"},
        {"biometrics_service_info", "token_info_id INTEGER PRIMARY KEY"},
        {"biometrics_use_info", "token_info_id INTEGER PRIMARY KEY, login_id TEXT, select_login_method TEXT"},
        {"biometrics_label_info", "token_info_id INTEGER PRIMARY KEY, bio_login_label TEXT, description_label TEXT,"
                + " otp_login_label TEXT, setting_label TEXT, setting_short_label TEXT, unsetting_label TEXT"},
        {"biometrics_blacklist_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, biometrics_code TEXT, model TEXT"},
        {"custom_message_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, token_info_id INTEGER, message_id TEXT, message TEXT"},
        // has_* keep a null list apart from an empty one (TokenInfoValidator treats them differently)
        {"interface_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, token_info_id INTEGER, interface_code TEXT, method TEXT,"
                + " url TEXT, add_header TEXT, post_data TEXT, has_input_items INTEGER, has_error_infos INTEGER"},
        {"interface_input_item_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, interface_info_id INTEGER,"
                + " input_item_code INTEGER, label TEXT, mask_flag TEXT, regex TEXT, type_code TEXT"},
        {"interface_detail_info", "interface_info_id INTEGER PRIMARY KEY, connection_error_message TEXT,"
                + " login_id_condition TEXT, success_condition TEXT, success_message TEXT, unknown_message TEXT"},
        {"interface_error_info", "id INTEGER PRIMARY KEY AUTOINCREMENT, interface_info_id INTEGER, priority INTEGER,"
                + " error_condition TEXT, message TEXT"},
        {"user_ids_management", "id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE"},
    };

    /** Tables holding rows of one token (by token_info_id). */
    private static final String[] TOKEN_CHILDREN = {"ui_info", "picture_info", "inquiry_info",
        "biometrics_method_info", "biometrics_picture_info", "biometrics_service_info", "biometrics_use_info",
        "biometrics_label_info", "custom_message_info"};

    private static final String[] URL_COLUMNS = {"ras_url", "img_url"};
    private static final String[] DR_URL_COLUMNS = {"ras_url_dr", "img_url_dr", "dr_flg_url"};

    @RealObject
    private CommonDao real;

    private SQLiteDatabase db;

    // ---------------------------------------------------------------- open / close / init

    @Implementation
    protected void openDatabase(String dbPath) {
        closeDatabase();
        File parent = new File(dbPath).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        createSchema();
    }

    @Implementation
    protected void closeDatabase() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /** Fresh database at the given path (the caller deleted the old file). */
    @Implementation
    protected void initCommonData(String dbVersion) {
        openDatabase(dbVersion);
    }

    @Implementation
    protected void initCommonDataForBiometricsLogin() {
        createBiometricsMethodInfoTable();
        createBiometricsPictureInfoTable();
        createBiometricsVersionInfoTable();
        createBiometricsServiceInfoTable();
        createBiometricsUseInfoTable();
        createBiometricsLabelInfoTable();
        createBiometricsBlacklistInfoTable();
    }

    /** Keeps the tokens of the older data; brings the schema up to date. */
    @Implementation
    protected void initCommonDataForAfterServiceId() {
        createSchema();
    }

    private SQLiteDatabase db() {
        if (db == null) {
            real.openDatabase();
        }
        return db;
    }

    private void createSchema() {
        for (String[] t : TABLES) {
            createTable(t[0]);
        }
        addColumns(URL_COLUMNS);
        addColumns(DR_URL_COLUMNS);
        db.execSQL("INSERT OR IGNORE INTO common_data (id) VALUES (1)");
    }

    private void createTable(String name) {
        for (String[] t : TABLES) {
            if (t[0].equals(name)) {
                db().execSQL("CREATE TABLE IF NOT EXISTS " + t[0] + " (" + t[1] + ")");
            }
        }
    }

    private boolean hasColumn(String table, String column) {
        try (Cursor c = db().rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addColumns(String[] columns) {
        for (String column : columns) {
            if (!hasColumn("token_info", column)) {
                db().execSQL("ALTER TABLE token_info ADD COLUMN " + column + " TEXT");
            }
        }
    }

    @Implementation
    protected void createBiometricsMethodInfoTable() {
        createTable("biometrics_method_info");
    }

    @Implementation
    protected void createBiometricsPictureInfoTable() {
        createTable("biometrics_picture_info");
    }

    @Implementation
    protected void createBiometricsVersionInfoTable() {
        createTable("biometrics_version_info");
    }

    @Implementation
    protected void createBiometricsServiceInfoTable() {
        createTable("biometrics_service_info");
    }

    @Implementation
    protected void createBiometricsUseInfoTable() {
        createTable("biometrics_use_info");
    }

    @Implementation
    protected void createBiometricsLabelInfoTable() {
        createTable("biometrics_label_info");
    }

    @Implementation
    protected void createBiometricsBlacklistInfoTable() {
        createTable("biometrics_blacklist_info");
    }

    @Implementation
    protected void createCustomMessageInfoTable() {
        createTable("custom_message_info");
    }

    @Implementation
    protected void createInterfaceInfoTable() {
        createTable("interface_info");
    }

    @Implementation
    protected void createInterfaceInputItemInfoTable() {
        createTable("interface_input_item_info");
    }

    @Implementation
    protected void createInterfaceDetailInfoTable() {
        createTable("interface_detail_info");
    }

    @Implementation
    protected void createInterfaceErrorInfoTable() {
        createTable("interface_error_info");
    }

    @Implementation
    protected void createUserIdsManagementTable() {
        createTable("user_ids_management");
    }

    @Implementation
    protected void addColumnUrlTokenInfoTable() {
        addColumns(URL_COLUMNS);
    }

    @Implementation
    protected void addColumnDRUrlTokenInfoTable() {
        addColumns(DR_URL_COLUMNS);
    }

    /** Moves the user IDs of an older token_info (column user_id) into user_ids_management. */
    @Implementation
    protected void Migrate_UserIdsManagement() {
        createUserIdsManagementTable();
        if (!hasColumn("token_info", "user_id")) {
            return;
        }
        db().beginTransaction();
        try {
            db().execSQL("INSERT OR IGNORE INTO user_ids_management (user_id) SELECT DISTINCT user_id FROM token_info"
                    + " WHERE user_id IS NOT NULL AND user_id <> ''");
            db().execSQL("UPDATE token_info SET user_ids_id = (SELECT id FROM user_ids_management u"
                    + " WHERE u.user_id = token_info.user_id) WHERE user_ids_id IS NULL");
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    @Implementation
    protected boolean isExistCustomNameManagement() {
        try (Cursor c = db().rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[] {"custom_name_management"})) {
            return c.moveToFirst();
        }
    }

    /** Custom name kept by an older version (table custom_name_management: ctf, custom_name). */
    @Implementation
    protected String loadCustomNameFromOldDb(String path) {
        if (!isExistCustomNameManagement()) {
            return null;
        }
        return string("SELECT custom_name FROM custom_name_management WHERE ctf = ?", path);
    }

    // ---------------------------------------------------------------- app lock code

    @Implementation
    protected String loadAppliLockCode() {
        return string("SELECT appli_lock_code FROM common_data WHERE id = 1");
    }

    @Implementation
    protected void updateAppliLockCode(String appliLockCode) {
        db().execSQL("UPDATE common_data SET appli_lock_code = ? WHERE id = 1", new Object[] {appliLockCode});
    }

    @Implementation
    protected void deleteAppliLockCode() {
        db().execSQL("UPDATE common_data SET appli_lock_code = NULL WHERE id = 1");
    }

    // ---------------------------------------------------------------- tokens

    @Implementation
    protected int isTokenAddable(char[] checkChars, char[] checkCharsC) {
        if (count("SELECT COUNT(*) FROM token_info t JOIN user_ids_management u ON t.user_ids_id = u.id"
                + " WHERE t.service_id = ? AND u.user_id = ?", str(checkChars), str(checkCharsC)) > 0) {
            return 1;
        }
        return count("SELECT COUNT(*) FROM token_info") >= MAX_TOKENS ? 2 : 0;
    }

    /** Whole records: the select screens make a row the selected token (title colours, pictures). */
    @Implementation
    protected List<TokenInfo> loadTokenList() {
        return tokens("SELECT * FROM token_info ORDER BY id", true);
    }

    @Implementation
    protected List<TokenInfo> loadTokenList(Long serviceInfoId) {
        return tokens("SELECT * FROM token_info WHERE user_ids_id = ? ORDER BY id", false, serviceInfoId);
    }

    @Implementation
    protected List<TokenInfo> loadTokenDetailList() {
        return tokens("SELECT * FROM token_info ORDER BY id", true);
    }

    @Implementation
    protected TokenInfo loadTokenDetail(Long tokenId) {
        List<TokenInfo> list = tokens("SELECT * FROM token_info WHERE id = ?", true, tokenId);
        return list.isEmpty() ? null : list.get(0);
    }

    @Implementation
    protected String loadTokenSerialNumber(Long tokenId) {
        return string("SELECT serial_number FROM token_info WHERE id = ?", tokenId);
    }

    /**
     * Inserts a token without id, else updates it. Picture, UI, inquiry and biometrics info are
     * replaced when given; the service info package (biometrics service info, custom messages)
     * when isServiceInfoPackageRegister, or for a new token.
     */
    @Implementation
    protected Long saveToken(TokenInfo tokenInfo, String dbVersion, boolean isServiceInfoPackageRegister) {
        db().beginTransaction();
        try {
            Long id = save(tokenInfo, dbVersion, isServiceInfoPackageRegister);
            db().setTransactionSuccessful();
            return id;
        } finally {
            db().endTransaction();
        }
    }

    /** Registers the migrated tokens besides those stored. */
    @Implementation
    protected void saveTokenListForBeforeServiceId(List<TokenInfo> tokenInfo, String dbVersion) {
        saveList(tokenInfo, dbVersion, false);
    }

    /** Replaces the stored tokens by the migrated ones. */
    @Implementation
    protected void saveTokenListForAfterServiceId(List<TokenInfo> tokenInfo, String dbVersion) {
        saveList(tokenInfo, dbVersion, true);
    }

    private void saveList(List<TokenInfo> list, String userId, boolean replace) {
        db().beginTransaction();
        try {
            if (replace) {
                for (Long id : ids("SELECT id FROM token_info")) {
                    delete(id);
                }
            }
            for (TokenInfo t : list) {
                save(t, userId, true);
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    @Implementation
    protected void deleteToken(Long tokenId) {
        db().beginTransaction();
        try {
            delete(tokenId);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    @Implementation
    protected void updateCustomName(Long tokenId, String customName) {
        update(tokenId, "custom_name", customName);
    }

    @Implementation
    protected void updateUseAuthMode(Long tokenId, String useAuthMode) {
        update(tokenId, "use_auth_mode", useAuthMode);
    }

    @Implementation
    protected void updateDeviceId(Long tokenId, String deviceId) {
        update(tokenId, "device_id", deviceId);
    }

    @Implementation
    protected void updateCtfUpdateCheckStartDate(Long tokenId, Date ctfUpdateCheckStartDate) {
        update(tokenId, "ctf_update_check_start_date", millis(ctfUpdateCheckStartDate));
    }

    @Implementation
    protected void updateMessageDisplayDate(Long tokenId, Date messageDisplayDate) {
        update(tokenId, "message_display_date", millis(messageDisplayDate));
    }

    @Implementation
    protected void updateBrokenDataFlg(Long tokenId, boolean isBroken) {
        update(tokenId, "broken_data_flg", isBroken ? 1 : 0);
    }

    /** Callers pass (id, RAS URL, image URL). */
    @Implementation
    protected void updateUrlColumn(Long tokenId, String tokenName, String url) {
        db().execSQL("UPDATE token_info SET ras_url = ?, img_url = ? WHERE id = ?",
                new Object[] {tokenName, url, tokenId});
    }

    /** Callers pass (id, DR RAS URL, DR image URL, DR flag URL). */
    @Implementation
    protected void updateDRUrlColumn(Long tokenId, String url, String tokenName, String tokenSerialNumber) {
        db().execSQL("UPDATE token_info SET ras_url_dr = ?, img_url_dr = ?, dr_flg_url = ? WHERE id = ?",
                new Object[] {url, tokenName, tokenSerialNumber, tokenId});
    }

    private void update(Long tokenId, String column, Object value) {
        db().execSQL("UPDATE token_info SET " + column + " = ? WHERE id = ?", new Object[] {value, tokenId});
    }

    private Long save(TokenInfo t, String userId, boolean servicePackage) {
        ContentValues v = new ContentValues();
        if (userId != null && !userId.isEmpty()) {
            db().execSQL("INSERT OR IGNORE INTO user_ids_management (user_id) VALUES (?)", new Object[] {userId});
            v.put("user_ids_id", count("SELECT id FROM user_ids_management WHERE user_id = ?", userId));
        }
        v.put("name", t.getName());
        v.put("custom_name", t.getCustomName());
        v.put("device_id", t.getDeviceId());
        v.put("ctf_flg", t.getCtfFlg());
        v.put("use_auth_mode", t.getUseAuthMode());
        v.put("provide_auth_mode", t.getProvideAuthMode());
        v.put("pin_mode", t.getPinMode());
        v.put("resynch_auth_flg", t.getResynchAuthFlg());
        v.put("ctf", str(t.getCtf()));
        v.put("service_id", str(t.getServiceId()));
        v.put("rsats", str(t.getRsats()));
        v.put("serial_number", t.getSerialNumber());
        v.put("begin_date", millis(t.getBeginDate()));
        v.put("ctf_update_check_start_date", millis(t.getCtfUpdateCheckStartDate()));
        v.put("expiration_date", millis(t.getExpirationDate()));
        v.put("broken_data_flg", t.getBrokenDataFlg() ? 1 : 0);
        v.put("message_display_date", millis(t.getMessageDisplayDate()));
        v.put("ras_url", t.getRasUrl());
        v.put("img_url", t.getImgUrl());
        v.put("ras_url_dr", t.getRasUrlDR());
        v.put("img_url_dr", t.getImgUrlDR());
        v.put("dr_flg_url", t.getDRFlgUrl());
        Long id = t.getId();
        boolean isNew = id == null
                || db().update("token_info", v, "id = ?", new String[] {String.valueOf(id)}) == 0;
        if (isNew) {
            id = db().insertOrThrow("token_info", null, v);
        }
        String[] key = {String.valueOf(id)};
        if (t.getUiInfo() != null) {
            UiInfo ui = t.getUiInfo();
            ContentValues u = new ContentValues();
            u.put("token_info_id", id);
            u.put("title_bg_color", ui.getTitleBgColor());
            u.put("title_font_color", ui.getTitleFontColor());
            u.put("caption_bg_color", ui.getCaptionBgColor());
            u.put("caption_font_color", ui.getCaptionFontColor());
            u.put("font_color", ui.getFontColor());
            db().replace("ui_info", null, u);
        }
        if (t.getPicList() != null) {
            db().delete("picture_info", "token_info_id = ?", key);
            for (PictureInfo p : t.getPicList()) {
                db().insert("picture_info", null, picture(id, p.getFilename(), p.getImageDataForBytes(),
                        p.getOtpAddFlg(), p.getPicHash(), p.getUrl()));
            }
        }
        if (t.getInquiryInfo() != null) {
            InquiryInfo q = t.getInquiryInfo();
            ContentValues u = new ContentValues();
            u.put("token_info_id", id);
            u.put("inquiry", q.getInquiry());
            u.put("mail_address", q.getMailAddress());
            u.put("phone_number", q.getPhoneNumber());
            u.put("web_site_url", q.getWebSiteUrl());
            db().replace("inquiry_info", null, u);
        }
        if (t.getBiometricsInfo() != null) {
            saveBiometrics(id, t.getBiometricsInfo());
        }
        if (servicePackage || isNew) {
            if (t.getBiometricsServiceInfo() != null) {
                saveService(id, t.getBiometricsServiceInfo());
            }
            if (t.getCustomMessageList() != null) {
                db().delete("custom_message_info", "token_info_id = ?", key);
                for (CustomMessageInfo m : t.getCustomMessageList()) {
                    ContentValues u = new ContentValues();
                    u.put("token_info_id", id);
                    u.put("message_id", m.getMessageId());
                    u.put("message", m.getMessage());
                    db().insert("custom_message_info", null, u);
                }
            }
        }
        return id;
    }

    private void delete(Long id) {
        String[] key = {String.valueOf(id)};
        deleteInterfaces(id);
        for (String table : TOKEN_CHILDREN) {
            db().delete(table, "token_info_id = ?", key);
        }
        db().delete("token_info", "id = ?", key);
    }

    private List<TokenInfo> tokens(String sql, boolean detail, Object... args) {
        List<TokenInfo> list = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                TokenInfo t = new TokenInfo();
                Long id = c.getLong(c.getColumnIndexOrThrow("id"));
                t.setId(id);
                t.setName(text(c, "name"));
                t.setCustomName(text(c, "custom_name"));
                t.setDeviceId(text(c, "device_id"));
                t.setCtfFlg(text(c, "ctf_flg"));
                t.setUseAuthMode(text(c, "use_auth_mode"));
                t.setProvideAuthMode(text(c, "provide_auth_mode"));
                t.setPinMode(text(c, "pin_mode"));
                t.setResynchAuthFlg(text(c, "resynch_auth_flg"));
                t.setCtf(chars(c, "ctf"));
                t.setServiceId(chars(c, "service_id"));
                t.setRsats(chars(c, "rsats"));
                t.setSerialNumber(text(c, "serial_number"));
                t.setBeginDate(date(c, "begin_date"));
                t.setCtfUpdateCheckStartDate(date(c, "ctf_update_check_start_date"));
                t.setExpirationDate(date(c, "expiration_date"));
                t.setBrokenDataFlg(c.getInt(c.getColumnIndexOrThrow("broken_data_flg")) != 0);
                t.setMessageDisplayDate(date(c, "message_display_date"));
                t.setRasUrl(text(c, "ras_url"));
                t.setImgUrl(text(c, "img_url"));
                t.setRasUrlDR(text(c, "ras_url_dr"));
                t.setImgUrlDR(text(c, "img_url_dr"));
                t.setDRFlgUrl(text(c, "dr_flg_url"));
                if (detail) {
                    detail(t, id);
                }
                list.add(t);
            }
        }
        return list;
    }

    private void detail(TokenInfo t, Long id) {
        try (Cursor c = query("SELECT * FROM ui_info WHERE token_info_id = ?", id)) {
            if (c.moveToFirst()) {
                UiInfo ui = new UiInfo();
                setField(ui, "tokenInfoId", id);
                ui.setTitleBgColor(text(c, "title_bg_color"));
                ui.setTitleFontColor(text(c, "title_font_color"));
                ui.setCaptionBgColor(text(c, "caption_bg_color"));
                ui.setCaptionFontColor(text(c, "caption_font_color"));
                ui.setFontColor(text(c, "font_color"));
                t.setUiInfo(ui);
            }
        }
        List<PictureInfo> pics = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM picture_info WHERE token_info_id = ? ORDER BY id", id)) {
            while (c.moveToNext()) {
                PictureInfo p = new PictureInfo();
                p.setTokenInfoId(id);
                p.setFilename(text(c, "filename"));
                p.setImageDataForBytes(c.getBlob(c.getColumnIndexOrThrow("image")));
                p.setOtpAddFlg(text(c, "otp_add_flg"));
                p.setPicHash(text(c, "pic_hash"));
                p.setUrl(text(c, "url"));
                pics.add(p);
            }
        }
        t.setPicList(pics);
        try (Cursor c = query("SELECT * FROM inquiry_info WHERE token_info_id = ?", id)) {
            if (c.moveToFirst()) {
                InquiryInfo q = new InquiryInfo();
                q.setTokenInfoId(id);
                q.setInquiry(text(c, "inquiry"));
                q.setMailAddress(text(c, "mail_address"));
                q.setPhoneNumber(text(c, "phone_number"));
                q.setWebSiteUrl(text(c, "web_site_url"));
                t.setInquiryInfo(q);
            }
        }
        t.setBiometricsInfo(loadBiometricsInfo(id));
        t.setBiometricsServiceInfo(loadBiometricsServiceInfo(id));
        List<CustomMessageInfo> messages = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM custom_message_info WHERE token_info_id = ? ORDER BY id", id)) {
            while (c.moveToNext()) {
                CustomMessageInfo m = new CustomMessageInfo();
                m.setMessageId(text(c, "message_id"));
                m.setMessage(text(c, "message"));
                messages.add(m);
            }
        }
        t.setCustomMessageList(messages);
    }

    // ---------------------------------------------------------------- biometrics

    /** Biometrics info of the token biometricsId, null if it has none. */
    @Implementation
    protected BiometricsInfo loadBiometricsInfo(Long biometricsId) {
        try (Cursor c = query("SELECT * FROM biometrics_use_info WHERE token_info_id = ?", biometricsId)) {
            if (!c.moveToFirst()) {
                return null;
            }
            BiometricsInfo b = new BiometricsInfo();
            b.setTokenInfoId(biometricsId);
            b.setBiometricsCodeList(codes(biometricsId, 0));
            BiometricsUseInfo use = new BiometricsUseInfo();
            use.setLoginId(text(c, "login_id"));
            use.setSelectLoginMethod(text(c, "select_login_method"));
            b.setBiometricsUseInfo(use);
            return b;
        }
    }

    @Implementation
    protected void saveBiometricsInfo(BiometricsInfo biometricsInfo) {
        db().beginTransaction();
        try {
            saveBiometrics(biometricsInfo.getTokenInfoId(), biometricsInfo);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    private void saveBiometrics(Long id, BiometricsInfo b) {
        saveCodes(id, 0, b.getBiometricsCodeList());
        ContentValues v = new ContentValues();
        v.put("token_info_id", id);
        BiometricsUseInfo use = b.getBiometricsUseInfo();
        if (use != null) {
            v.put("login_id", use.getLoginId());
            v.put("select_login_method", use.getSelectLoginMethod());
        }
        db().replace("biometrics_use_info", null, v);
    }

    /** Turns biometric login off for the tokens with this serial number. */
    @Implementation
    protected void disableBiometricsInfo(String serialNumber) {
        for (Long id : ids("SELECT id FROM token_info WHERE serial_number = ?", serialNumber)) {
            db().delete("biometrics_method_info", "token_info_id = ? AND service = 0", new String[] {String.valueOf(id)});
            db().execSQL("UPDATE biometrics_use_info SET login_id = '', select_login_method = '' WHERE token_info_id = ?",
                    new Object[] {id});
        }
    }

    /**
     * Biometrics service info of the token biometricsServiceId, null if it has none: a service
     * without biometric login (type 18 "unavailable": no labels) keeps none.
     */
    @Implementation
    protected BiometricsServiceInfo loadBiometricsServiceInfo(Long biometricsServiceId) {
        Long id = biometricsServiceId;
        if (count("SELECT COUNT(*) FROM biometrics_label_info WHERE token_info_id = ?", id) == 0) {
            return null;
        }
        BiometricsServiceInfo s = new BiometricsServiceInfo();
        s.setTokenInfoId(id);
        s.setBioCodeList(codes(id, 1));
        try (Cursor c = query("SELECT * FROM biometrics_label_info WHERE token_info_id = ?", id)) {
            if (c.moveToFirst()) {
                BiometricsLabelInfo l = new BiometricsLabelInfo();
                l.setBioLoginLabel(text(c, "bio_login_label"));
                l.setDescriptionLabel(text(c, "description_label"));
                l.setOtpLoginLabel(text(c, "otp_login_label"));
                l.setSettingLabel(text(c, "setting_label"));
                l.setSettingShortLabel(text(c, "setting_short_label"));
                l.setUnsettingLabel(text(c, "unsetting_label"));
                s.setBioLabelInfo(l);
            }
        }
        List<BiometricsPictureInfo> pics = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM biometrics_picture_info WHERE token_info_id = ? ORDER BY id", id)) {
            while (c.moveToNext()) {
                BiometricsPictureInfo p = new BiometricsPictureInfo();
                p.setFilename(text(c, "filename"));
                p.setImageDataForBytes(c.getBlob(c.getColumnIndexOrThrow("image")));
                p.setOtpAddFlg(text(c, "otp_add_flg"));
                p.setPicHash(text(c, "pic_hash"));
                p.setUrl(text(c, "url"));
                pics.add(p);
            }
        }
        s.setBioPicList(pics);
        List<InterfaceInfo> interfaces = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM interface_info WHERE token_info_id = ? ORDER BY id", id)) {
            while (c.moveToNext()) {
                interfaces.add(loadInterface(c));
            }
        }
        s.setInterfaceInfo(interfaces);
        return s;
    }

    private InterfaceInfo loadInterface(Cursor c) {
        long iid = c.getLong(c.getColumnIndexOrThrow("id"));
        InterfaceInfo i = new InterfaceInfo();
        i.setInterfaceCode(text(c, "interface_code"));
        i.setMethod(text(c, "method"));
        i.setUrl(text(c, "url"));
        i.setAddHeader(text(c, "add_header"));
        i.setPostData(text(c, "post_data"));
        try (Cursor d = query("SELECT * FROM interface_detail_info WHERE interface_info_id = ?", iid)) {
            if (d.moveToFirst()) {
                InterfaceDetailInfo detail = new InterfaceDetailInfo();
                detail.setConnectionErrorMessage(text(d, "connection_error_message"));
                detail.setLoginIdCondition(text(d, "login_id_condition"));
                detail.setSuccessCondition(text(d, "success_condition"));
                detail.setSuccessMessage(text(d, "success_message"));
                detail.setUnknownMessage(text(d, "unknown_message"));
                i.setInterfaceDetailInfo(detail);
            }
        }
        if (c.getInt(c.getColumnIndexOrThrow("has_input_items")) != 0) {
            List<InterfaceInputItemInfo> items = new ArrayList<>();
            try (Cursor d = query("SELECT * FROM interface_input_item_info WHERE interface_info_id = ? ORDER BY id", iid)) {
                while (d.moveToNext()) {
                    InterfaceInputItemInfo item = new InterfaceInputItemInfo();
                    item.setInputItemCode(d.getInt(d.getColumnIndexOrThrow("input_item_code")));
                    item.setLabel(text(d, "label"));
                    item.setMaskFlag(text(d, "mask_flag"));
                    item.setRegex(text(d, "regex"));
                    item.setTypeCode(text(d, "type_code"));
                    items.add(item);
                }
            }
            i.setInputItemInfoList(items);
        }
        if (c.getInt(c.getColumnIndexOrThrow("has_error_infos")) != 0) {
            List<InterfaceErrorInfo> errors = new ArrayList<>();
            try (Cursor d = query("SELECT * FROM interface_error_info WHERE interface_info_id = ? ORDER BY id", iid)) {
                while (d.moveToNext()) {
                    InterfaceErrorInfo e = new InterfaceErrorInfo();
                    int p = d.getColumnIndexOrThrow("priority");
                    if (!d.isNull(p)) {
                        e.setPriority(d.getInt(p));
                    }
                    e.setCondition(text(d, "error_condition"));
                    e.setMessage(text(d, "message"));
                    errors.add(e);
                }
            }
            i.setErrorInfoList(errors);
        }
        return i;
    }

    @Implementation
    protected void saveBiometricsServiceInfo(BiometricsServiceInfo biometricsServiceInfo) {
        db().beginTransaction();
        try {
            saveService(biometricsServiceInfo.getTokenInfoId(), biometricsServiceInfo);
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    private void saveService(Long id, BiometricsServiceInfo s) {
        String[] key = {String.valueOf(id)};
        ContentValues v = new ContentValues();
        v.put("token_info_id", id);
        db().replace("biometrics_service_info", null, v);
        saveCodes(id, 1, s.getBioCodeList());
        db().delete("biometrics_label_info", "token_info_id = ?", key);
        BiometricsLabelInfo l = s.getBioLabelInfo();
        if (l != null) {
            ContentValues u = new ContentValues();
            u.put("token_info_id", id);
            u.put("bio_login_label", l.getBioLoginLabel());
            u.put("description_label", l.getDescriptionLabel());
            u.put("otp_login_label", l.getOtpLoginLabel());
            u.put("setting_label", l.getSettingLabel());
            u.put("setting_short_label", l.getSettingShortLabel());
            u.put("unsetting_label", l.getUnsettingLabel());
            db().insert("biometrics_label_info", null, u);
        }
        db().delete("biometrics_picture_info", "token_info_id = ?", key);
        if (s.getBioPicList() != null) {
            for (BiometricsPictureInfo p : s.getBioPicList()) {
                db().insert("biometrics_picture_info", null, picture(id, p.getFilename(), p.getImageDataForBytes(),
                        p.getOtpAddFlg(), p.getPicHash(), p.getUrl()));
            }
        }
        deleteInterfaces(id);
        if (s.getInterfaceInfo() != null) {
            for (InterfaceInfo i : s.getInterfaceInfo()) {
                saveInterface(id, i);
            }
        }
    }

    private void saveInterface(Long id, InterfaceInfo i) {
        ContentValues v = new ContentValues();
        v.put("token_info_id", id);
        v.put("interface_code", i.getInterfaceCode());
        v.put("method", i.getMethod());
        v.put("url", i.getUrl());
        v.put("add_header", i.getAddHeader());
        v.put("post_data", i.getPostData());
        v.put("has_input_items", i.getInputItemInfoList() != null ? 1 : 0);
        v.put("has_error_infos", i.getErrorInfoList() != null ? 1 : 0);
        long iid = db().insertOrThrow("interface_info", null, v);
        InterfaceDetailInfo d = i.getInterfaceDetailInfo();
        if (d != null) {
            ContentValues u = new ContentValues();
            u.put("interface_info_id", iid);
            u.put("connection_error_message", d.getConnectionErrorMessage());
            u.put("login_id_condition", d.getLoginIdCondition());
            u.put("success_condition", d.getSuccessCondition());
            u.put("success_message", d.getSuccessMessage());
            u.put("unknown_message", d.getUnknownMessage());
            db().insert("interface_detail_info", null, u);
        }
        if (i.getInputItemInfoList() != null) {
            for (InterfaceInputItemInfo item : i.getInputItemInfoList()) {
                ContentValues u = new ContentValues();
                u.put("interface_info_id", iid);
                u.put("input_item_code", item.getInputItemCode());
                u.put("label", item.getLabel());
                u.put("mask_flag", item.getMaskFlag());
                u.put("regex", item.getRegex());
                u.put("type_code", item.getTypeCode());
                db().insert("interface_input_item_info", null, u);
            }
        }
        if (i.getErrorInfoList() != null) {
            for (InterfaceErrorInfo e : i.getErrorInfoList()) {
                ContentValues u = new ContentValues();
                u.put("interface_info_id", iid);
                Object priority = e.getPriority();
                if (priority != null) {
                    u.put("priority", ((Number) priority).intValue());
                }
                u.put("error_condition", e.getCondition());
                u.put("message", e.getMessage());
                db().insert("interface_error_info", null, u);
            }
        }
    }

    private void deleteInterfaces(Long id) {
        for (Long iid : ids("SELECT id FROM interface_info WHERE token_info_id = ?", id)) {
            String[] key = {String.valueOf(iid)};
            db().delete("interface_detail_info", "interface_info_id = ?", key);
            db().delete("interface_input_item_info", "interface_info_id = ?", key);
            db().delete("interface_error_info", "interface_info_id = ?", key);
            db().delete("interface_info", "id = ?", key);
        }
    }

    private List<String> codes(Long id, int service) {
        List<String> codes = new ArrayList<>();
        try (Cursor c = query("SELECT code FROM biometrics_method_info WHERE token_info_id = ? AND service = ? ORDER BY id",
                id, service)) {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        }
        return codes;
    }

    private void saveCodes(Long id, int service, List<String> codes) {
        db().delete("biometrics_method_info", "token_info_id = ? AND service = ?",
                new String[] {String.valueOf(id), String.valueOf(service)});
        if (codes != null) {
            for (String code : codes) {
                ContentValues v = new ContentValues();
                v.put("token_info_id", id);
                v.put("service", service);
                v.put("code", code);
                db().insert("biometrics_method_info", null, v);
            }
        }
    }

    @Implementation
    protected BiometricsLimitInfo loadBiometricsLimitInfo() {
        BiometricsLimitInfo limit = new BiometricsLimitInfo();
        List<BiometricsBlacklistInfo> blacklist = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM biometrics_blacklist_info ORDER BY id")) {
            while (c.moveToNext()) {
                BiometricsBlacklistInfo b = new BiometricsBlacklistInfo();
                b.setBiometricsCode(text(c, "biometrics_code"));
                b.setModel(text(c, "model"));
                blacklist.add(b);
            }
        }
        limit.setBioBlacklistInfoList(blacklist);
        List<BiometricsVersionInfo> versions = new ArrayList<>();
        try (Cursor c = query("SELECT * FROM biometrics_version_info ORDER BY id")) {
            while (c.moveToNext()) {
                BiometricsVersionInfo b = new BiometricsVersionInfo();
                b.setBiometricsCode(text(c, "biometrics_code"));
                b.setAndroidMaxVersion(text(c, "android_max_version"));
                b.setAndroidMinVersion(text(c, "android_min_version"));
                b.setIosMaxVersion(text(c, "ios_max_version"));
                b.setIosMinVersion(text(c, "ios_min_version"));
                versions.add(b);
            }
        }
        limit.setBioVersionInfoList(versions);
        return limit;
    }

    /** The limit info is one set for the app: the new set replaces the stored one. */
    @Implementation
    protected void saveBiometricsLimitInfo(BiometricsLimitInfo biometricsLimitInfo, boolean isNew) {
        if (biometricsLimitInfo == null) {
            return;
        }
        db().beginTransaction();
        try {
            db().delete("biometrics_blacklist_info", null, null);
            db().delete("biometrics_version_info", null, null);
            if (biometricsLimitInfo.getBioBlacklistInfoList() != null) {
                for (BiometricsBlacklistInfo b : biometricsLimitInfo.getBioBlacklistInfoList()) {
                    ContentValues v = new ContentValues();
                    v.put("biometrics_code", b.getBiometricsCode());
                    v.put("model", b.getModel());
                    db().insert("biometrics_blacklist_info", null, v);
                }
            }
            if (biometricsLimitInfo.getBioVersionInfoList() != null) {
                for (BiometricsVersionInfo b : biometricsLimitInfo.getBioVersionInfoList()) {
                    ContentValues v = new ContentValues();
                    v.put("biometrics_code", b.getBiometricsCode());
                    v.put("android_max_version", b.getAndroidMaxVersion());
                    v.put("android_min_version", b.getAndroidMinVersion());
                    v.put("ios_max_version", b.getIosMaxVersion());
                    v.put("ios_min_version", b.getIosMinVersion());
                    db().insert("biometrics_version_info", null, v);
                }
            }
            db().setTransactionSuccessful();
        } finally {
            db().endTransaction();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static ContentValues picture(Long id, String filename, byte[] image, String flag, String hash, String url) {
        ContentValues v = new ContentValues();
        v.put("token_info_id", id);
        v.put("filename", filename);
        v.put("image", image);
        v.put("otp_add_flg", flag);
        v.put("pic_hash", hash);
        v.put("url", url);
        return v;
    }

    private Cursor query(String sql, Object... args) {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return db().rawQuery(sql, a);
    }

    private long count(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    private String string(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private List<Long> ids(String sql, Object... args) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static char[] chars(Cursor c, String column) {
        String s = text(c, column);
        return s == null ? null : s.toCharArray();
    }

    private static Date date(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : new Date(c.getLong(i));
    }

    private static Long millis(Date d) {
        return d == null ? null : d.getTime();
    }

    /** UiInfo has no setter for its token ID: the native side sets the field, as here. */
    private static void setField(Object bean, String name, Object value) {
        try {
            Field f = bean.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(bean, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(char[] chars) {
        return chars == null ? null : new String(chars);
    }
}
