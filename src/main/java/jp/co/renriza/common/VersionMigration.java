/*
 * Chooses the data migration step for a stored data version by matching it against fixed version
 * groups. An empty version takes the context-based doMigration path. Each group (4.0.0–4.1.0,
 * 5.0.0–5.1.0, 5.2.0–5.4.0, 5.5.0) has its own DataMigrationUtils migrate and delete call.
 * resolveVersion gives the version a step leads to, so chaining it from an empty version walks ""
 * → 4.0.0 → 5.0.0 → 5.2.0 → 5.5.0 → 5.6.0. isVersionSupported and isVersionKnown apply the same
 * rule over the full list.
 */
package jp.co.renriza.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.renriza.utils.DataMigrationUtils;

public class VersionMigration {

    /** バージョンリスト(全て) */
    private final static List<String> allVersions;
    /** バージョンリスト(Version4.0系) */
    private final static List<String> version4Versions;
    /** バージョンリスト(Version5.0系) */
    private final static List<String> version5_0Versions;
    /** バージョンリスト(Version5.2系) */
    private final static List<String> version5_2Versions;
    /** バージョンリスト(Version5.5系) */
    private final static List<String> version5_5Versions;

    /**
     * The four groups exactly partition allVersions with no overlap, so a listed version matches
     * one branch in each dispatch method. A new version must be added both to allVersions and to
     * one group.
     */
    static
    {
        List<String> tmp;

        // Double-brace initialization builds an anonymous ArrayList subclass, and unmodifiableList
        // stops later changes to the group.
        tmp = new ArrayList<String>()
        {
            {
                add("4.0.0");
                add("4.0.1");
                add("4.1.0");
                add("5.0.0");
                add("5.1.0");
                add("5.2.0");
                add("5.3.0");
                add("5.3.1");
                add("5.4.0");
                add("5.5.0");
            }
        };
        allVersions = Collections.unmodifiableList(tmp);

        tmp = new ArrayList<String>()
        {
            {
                add("4.0.0");
                add("4.0.1");
                add("4.1.0");
            }
        };
        version4Versions = Collections.unmodifiableList(tmp);

        tmp = new ArrayList<String>()
        {
            {
                add("5.0.0");
                add("5.1.0");
            }
        };
        version5_0Versions = Collections.unmodifiableList(tmp);

        tmp = new ArrayList<String>()
        {
            {
                add("5.2.0");
                add("5.3.0");
                add("5.3.1");
                add("5.4.0");
            }
        };
        version5_2Versions = Collections.unmodifiableList(tmp);

        tmp = new ArrayList<String>()
        {
            {
                add("5.5.0");
            }
        };
        version5_5Versions = Collections.unmodifiableList(tmp);
    };

    /**
     * バージョン毎のデータ移行処理を行う
     * @param context
     * @param version 現在のバージョン
     * @return 移行結果
     */
    public static int runMigration(Context context, String version) throws OtpException {
        // TextUtils.isEmpty treats both null and "" as no version.
        if (TextUtils.isEmpty(version)) {
            return DataMigrationUtils.doMigration(context);
        }
        else if (version4Versions.contains(version)) {
            return DataMigrationUtils.doMigrationBiometrics();
        }
        else if (version5_0Versions.contains(version)) {
            return DataMigrationUtils.doMigrationCustomMessages();
        }
        else if (version5_2Versions.contains(version)) {
            return DataMigrationUtils.doMigrationDestinationUrls(context);
        }
        else if (version5_5Versions.contains(version)) {
            return DataMigrationUtils.doMigrationDRUrls(context);
        }
        else {
            // A non-empty version outside every group returns 2 and calls no migration.
            return 2;
        }
    }

    /**
     * 指定したバージョンがサポートされているバージョンか
     * @param version 確認対象のバージョン
     * @return サポートされていればtrue
     */
    public static boolean isVersionSupported(String version) {
        // Same rule as isVersionKnown: for example, null and "5.3.1" give true, while "5.6.0"
        // gives false.
        if (TextUtils.isEmpty(version) || allVersions.contains(version)) {
            // バージョン指定が無い場合 or 指定したバージョンが既知の場合
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * マイグレーションに使用するデータを削除する
     * @param context コンテキスト
     * @param version 現在のバージョン
     * @return 削除結果
     */
    public static boolean clearMigrationData(Context context, String version) {
        if (TextUtils.isEmpty(version)) {
            return DataMigrationUtils.deleteMigrationData(context);
        }
        else if (version4Versions.contains(version)) {
            return DataMigrationUtils.deleteMigrationDataBiometrics();
        }
        else if (version5_0Versions.contains(version)) {
            return DataMigrationUtils.deleteMigrationCustomMessages();
        }
        else if (version5_2Versions.contains(version)) {
            return DataMigrationUtils.deleteMigrationDestinationUrls();
        }
        else if (version5_5Versions.contains(version)) {
            return DataMigrationUtils.deleteMigrationDRUrls();
        }
        else {
            // A version outside every group returns false and deletes nothing.
            return false;
        }
    }

    /**
     * 指定したバージョンが既知のバージョンかを返す
     * @param version 確認対象のバージョン
     * @return 既知のバージョンならtrue
     */
    public static boolean isVersionKnown(String version) {
        if (TextUtils.isEmpty(version) || allVersions.contains(version)) {
            // バージョン指定が無い場合 or 既知のバージョンの場合
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * マイグレーション後のバージョンを返す
     * @param context コンテキスト
     * @param version 現在のバージョン
     * @return 移行後のバージョン
     */
    public static String resolveVersion(Context context, String version) {
        PackageInfo packageInfo = null;
        try {
            // Package info is used only in the final fallback, but a failed lookup returns "" for
            // every input, even a listed version.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            return "";
        }

        // For example, null resolves to 4.0.0, and 5.3.0 (in the 5.2 group) resolves to 5.5.0.
        if (TextUtils.isEmpty(version)) {
            return "4.0.0";
        }
        else if (version4Versions.contains(version)) {
            return "5.0.0";
        }
        else if (version5_0Versions.contains(version)) {
            return "5.2.0";
        }
        else if (version5_2Versions.contains(version)) {
            return "5.5.0";
        }
        else if (version5_5Versions.contains(version)) {
            return "5.6.0";
        } else {
            // Any unlisted, non-empty version resolves to the installed app's versionName.
            return packageInfo.versionName;
        }
    }
}
