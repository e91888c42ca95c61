/*
 * Decides whether the biometric method with code "01" can be offered on this device, and starts
 * authentication with it. Both public methods apply the same checks in the same order. First, the
 * device model must not be listed for "01" in the unavailable-model map. Then the shared
 * BiometricPromptManager instance rates availability against the optional lowest and highest OS
 * versions taken from the maps. filterAvailableMethods turns that rating into a list, while
 * startBiometricLogin launches the prompt only on a full-availability rating; both ignore any
 * other method code.
 */
package jp.co.renriza.biometric;

import androidx.collection.SimpleArrayMap;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import jp.co.renriza.biometric.prompt.BiometricPromptManager;

/**
 * 生体情報認証の利用可否チェックヘルパ
 */
public class BiometricAvailabilityHelper {
    /**
     * レスポンスの認証方式のうち、この端末で利用可能なもののみ抜き出して返却する
     *
     * @param biometricsMethodList 認証方式のリスト
     * @param canUseClassified falseの場合、未登録等で現在利用できない認証方式も含める
     * @param biometricsMethodUnavailableInformationMap 認証方式ごとの利用不可端末のリスト
     * @param biometricsMethodLowestAvailableOsVersionMap 認証方式ごとの利用可能な最低OSバージョン
     * @param biometricsMethodHighestAvailableOsVersionMap 認証方式ごとの利用可能な最高OSバージョン
     * @return 利用可能な認証方式のリスト
     */
    public static ArrayList<String> filterAvailableMethods(
            Context context,
            ArrayList<String> biometricsMethodList,
            boolean canUseClassified,
            SimpleArrayMap<String, ArrayList<String>> biometricsMethodUnavailableInformationMap,
            SimpleArrayMap<String, String> biometricsMethodLowestAvailableOsVersionMap,
            SimpleArrayMap<String, String> biometricsMethodHighestAvailableOsVersionMap
    ) {
        // A null input list yields a new empty list. Otherwise the result starts empty and can
        // only ever gain "01", so any other codes in the input are dropped.
        ArrayList<String> result = biometricsMethodList == null ? null : new ArrayList<>();

        // 認証方式のリストがnullの場合、空のリストを返却
        if (result == null) {
            return new ArrayList<>();
        }

        // 対応していると一旦思わせておいて、特定端末・OSだけ除去するようにする
        if (biometricsMethodList.contains("01")) {
            // A listed model returns the still-empty result without asking the manager.
            if (isModelInList(biometricsMethodUnavailableInformationMap)) {
                // 利用不可端末の場合は追加しない
                return result;
            } else {
                BiometricManager biometricPromptManager = BiometricPromptManager.getInstance();
                // A missing key gives null, which checkAvailability treats as no bound on that
                // side.
                String lowestVersion = biometricsMethodLowestAvailableOsVersionMap.getOrDefault("01", null);
                String highestVersion = biometricsMethodHighestAvailableOsVersionMap.getOrDefault("01", null);
                // Any exception from the availability check leaves the method out instead of
                // failing the whole filter.
                try {
                    int availability = biometricPromptManager.checkAvailability(
                            context,
                            lowestVersion,
                            highestVersion
                    );
                    // 2：利用可能、1：未登録等で現在は利用不可
                    if (availability == 2) {
                        result.add("01");
                    } else if (!canUseClassified && availability == 1) {
                        // With canUseClassified false, a rating of 1 (such as nothing enrolled)
                        // still adds the method. With true, only a rating of 2 adds it, and a
                        // rating of 0 never does.
                        result.add("01");
                    }
                } catch (Exception e) {
                    // 例外時は追加しない
                }
            }
        }

        return result;
    }


    /**
     * 利用可能な場合、指定された認証方式で生体認証を開始する
     */
    public static void startBiometricLogin(
            final Context context,
            final FragmentManager supportFragmentManager,
            String biometricsMethod,
            SimpleArrayMap<String, ArrayList<String>> biometricsMethodUnavailableInformationMap,
            SimpleArrayMap<String, String> biometricsMethodLowestAvailableOsVersionMap,
            SimpleArrayMap<String, String> biometricsMethodHighestAvailableOsVersionMap,
            BiometricAuthCallback listener
    ) {
        // 自端末特定用の定数
        String phoneModel = Build.MODEL;

        if ("01".equals(biometricsMethod)) {
            // 対応していると一旦思わせておいて、特定端末・OSだけ除去するようにする
            if (isModelInList(biometricsMethodUnavailableInformationMap)) {
                return;
            } else {
                BiometricManager biometricManager = BiometricPromptManager.getInstance();
                String lowestVersion = biometricsMethodLowestAvailableOsVersionMap.getOrDefault("01", null);
                String highestVersion = biometricsMethodHighestAvailableOsVersionMap.getOrDefault("01", null);
                try {
                    // Authentication starts only on a rating of 2. A rating of 1 or 0, a listed
                    // model, or an exception returns without calling the listener, so the caller
                    // gets no notification in those cases.
                    if (biometricManager.checkAvailability(context, lowestVersion, highestVersion) == 2) {
                        biometricManager.authenticate(context, listener, supportFragmentManager);
                    }
                } catch (Exception e) {
                    // 例外時は何もしない
                }
            }
        }
    }

    private static boolean isModelInList(SimpleArrayMap<String, ArrayList<String>> biometricsMethodUnavailableInformationMap) {
        // A missing "01" entry counts as an empty list, and the match is an exact string
        // comparison with Build.MODEL.
        ArrayList<String> list = biometricsMethodUnavailableInformationMap.getOrDefault("01", null);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list.contains(Build.MODEL);
    }
}
