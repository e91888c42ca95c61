/*
 * Checks a one-time-token issue setting (TokenInfo) and returns true only when every field and
 * nested record passes. isValidTokenInfo is the entry point. It checks the scalar fields first,
 * then each nested section in a fixed order: design, pictures, inquiry, biometrics, biometrics
 * service with its linked APIs, and custom messages. It returns false at the first failure.
 * Sections reuse one local flag that starts false and is set true only when the section passes, so
 * a missing (null) section fails unless the code sets the flag otherwise. The public static
 * helpers below each check a single field and keep no state, so they can be called in any order.
 */
package jp.co.renriza.common;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsLabelInfo;
import jp.co.renriza.bean.BiometricsPictureInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.InterfaceDetailInfo;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.bean.InterfaceInputItemInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.utils.StringUtils;

/**
 * ワンタイムトークン発行設定 入力チェッククラス
 */
public class TokenInfoValidator {

    /**
     * トークン情報チェック
     *
     * @param info トークン情報
     * @return 判定結果
     */
    public static boolean isValidTokenInfo(TokenInfo info) {
        // A null token is rejected outright. Every later check reads fields from it, and the
        // method returns false at the first check that fails, so no later check runs after a
        // failure.
        if (info == null) {
            return false;
        }
        // トークンID
        Long id = info.getId();
        // The ID must be present and at least 0. It is later compared with the tokenInfoId of each
        // nested record, and those comparisons call equals on it, so it must be non-null by then.
        if (!((id != null) && (id.intValue() >= 0))) {
            return false;
        }
        // サービスID
        if (!isEightDigitChars(info.getServiceId())) {
            // Reached when the service ID is null or is not exactly eight characters, each 0-9.
            return false;
        }
        // ワンタイムトークン名
        if (SecurityUtils.isNullOrEmpty(info.getName())) {
            return false;
        }
        // PINコード表示方式
        if (!isValidPinMode(info.getPinMode())) {
            return false;
        }
        // CTF値と認証モード
        if (!isValidRsats(info.getCtf(), info.getUseAuthMode())) {
            // The CTF value is checked against the use-auth mode. Mode "1" skips it; any other
            // mode, null included, needs exactly 81 alphanumeric characters.
            return false;
        }
        // ワンタイムトークン有効期限
        Date expirationDate = info.getExpirationDate();
        // The expiration date is required and must be strictly after the epoch. A Date of 0 ms
        // fails, as does any pre-1970 date.
        if (!((expirationDate != null) && (expirationDate.getTime() > 0))) {
            return false;
        }
        // CTFフラグ
        if (!isValidFlag(info.getCtfFlg())) {
            return false;
        }
        // リセット時認証フラグ
        if (!isValidResynchAuthFlg(info.getResynchAuthFlg())) {
            return false;
        }
        // ワンタイムトークンシリアル番号
        String serialNumber = info.getSerialNumber();
        // The serial number has no upper length bound; it must be at least 8 characters, all
        // digits, since matches covers the whole string. For example "12345678" passes, "1234567"
        // fails on length and "1234567a" fails on the pattern.
        if (!((serialNumber != null)
                && (serialNumber.length() >= 8) && serialNumber.matches("^[0-9]*$"))) {
            return false;
        }
        // CTF更新チェック開始日時
        Date ctfUpdateCheckStartDate = info.getCtfUpdateCheckStartDate();
        if (!((ctfUpdateCheckStartDate != null) && (ctfUpdateCheckStartDate.getTime() > 0))) {
            return false;
        }
        // 壊れたデータフラグ
        if (!(info.getBrokenDataFlg() == false)) {
            // Only records whose broken-data flag is false pass.
            return false;
        }
        // トークン有効期限（開始）
        Date beginDate = info.getBeginDate();
        // The begin date is optional; when present it must be after the epoch, like the expiration
        // date.
        if ((beginDate != null) && !(beginDate.getTime() > 0)) {
            return false;
        }
        // 提供認証モード
        if (!isValidProvideAuthMode(info.getProvideAuthMode())) {
            // provideAuthMode must be exactly "0" or "1". The isValidAuthFlag call that follows
            // applies the same rule to the same value.
            return false;
        }
        // 提供認証モード
        if (!isValidAuthFlag(info.getProvideAuthMode())) {
            return false;
        }
        // メッセージ表示日付
        Date messageDisplayDate = info.getMessageDisplayDate();
        // The message display date is optional, with the same after-epoch rule as the begin date.
        if ((messageDisplayDate != null) && !(messageDisplayDate.getTime() > 0)) {
            return false;
        }
        // RSATS(認証モードが0以外の場合は必須)
        char[] rsats = info.getRsats();
        // The RSATS array must be non-null unless useAuthMode is exactly "0". So a null mode, or
        // mode "1" for which isValidRsats skipped the CTF check, still needs it; its contents are
        // not inspected here.
        if (!("0".equals(info.getUseAuthMode()) || (rsats != null))) {
            return false;
        }
        // RAS URL
        String rasUrl = info.getRasUrl();
        // Each URL field is optional. When non-empty, its length must be within 1..248, so a
        // 249-character URL fails. The lower bound is already met once isEmpty is false, so only
        // the upper bound bites. The same rule repeats for the four URL fields below.
        if (!(TextUtils.isEmpty(rasUrl) ||  isInRange(rasUrl.length(), 1, 248))) {
            return false;
        }
        // 画像URL
        String imgUrl = info.getImgUrl();
        if (!(TextUtils.isEmpty(imgUrl) || isInRange(imgUrl.length(), 1, 248))) {
            return false;
        }
        // ＤＲ用RAS URL
        String rasUrlDR = info.getRasUrlDR();
        if (!(TextUtils.isEmpty(rasUrlDR) || isInRange(rasUrlDR.length(), 1, 248))) {
            return false;
        }
        // ＤＲ用画像URL
        String imgUrlDR = info.getImgUrlDR();
        if (!(TextUtils.isEmpty(imgUrlDR) || isInRange(imgUrlDR.length(), 1, 248))) {
            return false;
        }
        // ＤＲフラグURL
        String DRFlgUrl = info.getDRFlgUrl();
        if (!(TextUtils.isEmpty(DRFlgUrl) || isInRange(DRFlgUrl.length(), 1, 248))) {
            return false;
        }
        // デザイン設定項目
        boolean flg = false;
        UiInfo uiInfo = info.getUiInfo();
        if (uiInfo != null) {
            String titleBgColor = uiInfo.getTitleBgColor();
            String titleFontColor = uiInfo.getTitleFontColor();
            String captionBgColor = uiInfo.getCaptionBgColor();
            String captionFontColor = uiInfo.getCaptionFontColor();
            String fontColor = uiInfo.getFontColor();

            // The design record must belong to this token (its tokenInfoId equals the token ID).
            // Each of the five colours must be empty or six uppercase hex digits per
            // isValidColorCode.
            if ((info.getId().equals(info.getUiInfo().getTokenInfoId()))
                    && isValidColorCode(titleBgColor)
                    && isValidColorCode(titleFontColor)
                    && isValidColorCode(captionBgColor)
                    && isValidColorCode(captionFontColor)
                    && isValidColorCode(fontColor)) {
                flg = true;
            }
        }
        if (!flg) {
            return false;
        }
        // ワンタイムトークン画像情報
        flg = false;
        // A null picture list leaves flg false and fails. An empty list is accepted as meaning no
        // pictures registered.
        List<PictureInfo> picList = info.getPicList();
        if (picList != null) {
            if (picList.size() == 0) {
                // 画像登録なしの場合は正常とする
                flg = true;
            } else {
                // Each picture must be non-null, belong to this token, be named pic1.png, pic2.png
                // or pic3.png, carry an add flag of "0" or "1", and hold bytes that BitmapFactory
                // can decode. decodeByteArray returns null for undecodable data. The first failing
                // picture breaks the loop with flg false.
                for (PictureInfo picture : picList) {
                    if (picture == null) {
                        flg = false;
                        break;
                    }
                    if (!info.getId().equals(picture.getTokenInfoId())) {
                        flg = false;
                        break;
                    }
                    // 画像名
                    String filename = picture.getFilename();
                    if (!(!SecurityUtils.isNullOrEmpty(filename)
                            && ("pic1.png".equals(filename) || "pic2.png".equals(filename)
                                    || "pic3.png".equals(filename)))) {
                        flg = false;
                        break;
                    }
                    // ワンタイムトークン追加フラグ
                    if (!isValidOtpAddFlg(picture.getOtpAddFlg())) {
                        flg = false;
                        break;
                    }
                    // 画像データ
                    byte[] imageDataForBytes = picture.getImageDataForBytes();
                    if (!((imageDataForBytes != null)
                            && (BitmapFactory.decodeByteArray(imageDataForBytes, 0,
                                    imageDataForBytes.length) != null))) {
                        flg = false;
                        break;
                    }
                    // Because the filename is already known to be non-empty and the flag to be "0"
                    // or "1", isValidPicture can fail here only when the flag is "1" and the URL
                    // is empty.
                    flg = isValidPicture(picture);
                    if (!flg) {
                        break;
                    }
                }
                // 画像正当性チェック
                if (flg) {
                    // The order check runs once over the whole list, after every item passed. For
                    // example [pic1.png, pic2.png] passes, while [pic2.png] or [pic1.png,
                    // pic3.png] fails.
                    flg = isValidPictureList(picList);
                }
            }
        }
        if (!flg) {
            return false;
        }

        // お問い合わせ先設定項目
        flg = false;
        InquiryInfo inquiryInfo = info.getInquiryInfo();
        if (inquiryInfo != null) {
            String inquiry = inquiryInfo.getInquiry();
            String phoneNumber = inquiryInfo.getPhoneNumber();
            String mailAddress = inquiryInfo.getMailAddress();
            String webSiteUrl = inquiryInfo.getWebSiteUrl();

            // The inquiry record is required and must belong to this token. Its four fields are
            // each optional and bounded by the helper methods below.
            if ((info.getId().equals(info.getInquiryInfo().getTokenInfoId()))
                    && isValidInquiry(inquiry)
                    && isValidPhoneNumber(phoneNumber)
                    && isValidMailAddress(mailAddress)
                    && isValidWebSiteUrl(webSiteUrl)) {
                flg = true;
            }
        }
        if (!flg) {
            return false;
        }
        // 生体認証機能項目
        flg = false;
        BiometricsInfo biometricsInfo = info.getBiometricsInfo();
        if (biometricsInfo != null) {
            // A null biometrics record, or one whose tokenInfoId differs from the token ID, leaves
            // flg false, and the token is rejected after this block.
            if (info.getId().equals(info.getBiometricsInfo().getTokenInfoId())) {
                // 生体認証コード
                flg = false;
                List<String> biometricsCodeList = biometricsInfo.getBiometricsCodeList();
                if (biometricsCodeList != null) {
                    List<String> codeList = new ArrayList<String>();
                    codeList.add("01");
                    codeList.add("02");
                    // flg is set true before the loop, so an empty code list passes. Each listed
                    // code must be "01" or "02": ["01","02"] passes, ["03"] fails.
                    flg = true;
                    for (String bioCode : biometricsCodeList) {
                        if (!codeList.contains(bioCode)) {
                            flg = false;
                            break;
                        }
                        flg = true;
                    }
                }
                if (!flg) {
                    return false;
                }
                // 生体認証ログイン情報
                flg = false;
                // Login info is required. Its loginId must be non-null and its selectLoginMethod
                // must be "", "00" or "01"; a null method fails while an empty string passes.
                BiometricsUseInfo biometricsUseInfo = biometricsInfo.getBiometricsUseInfo();
                if (biometricsUseInfo != null) {
                    if (biometricsUseInfo.getLoginId() != null) {
                        // ログイン選択方式
                        String selectLoginMethod = biometricsUseInfo.getSelectLoginMethod();
                        if (selectLoginMethod != null) {
                            List<String> loginList = new ArrayList<String>();
                            loginList.add("");
                            loginList.add("00");
                            loginList.add("01");
                            if (loginList.contains(selectLoginMethod)) {
                                flg = true;
                            }
                        }
                    }
                }
                if (!flg) {
                    return false;
                }
                // Setting flg true here is what lets the following check pass. Any failure inside
                // this block has already returned false.
                flg = true;
            }
        }
        if (!flg) {
            return false;
        }
        // 生体認証サービス設定項目
        BiometricsServiceInfo biometricsServiceInfo = info.getBiometricsServiceInfo();
        // The service record is optional. When it is null, flg is still true from the biometrics
        // section and these checks are skipped. When present, ownership is tested with the same
        // BiometricsInfo comparison the biometrics section already required to hold.
        if (biometricsServiceInfo != null) {
            flg = false;
            if (info.getId().equals(info.getBiometricsInfo().getTokenInfoId())) {
                // 生体認証コード
                flg = false;
                // The same "01"/"02" rule as the biometrics code list; an empty list passes.
                List<String> bioCodeList = biometricsServiceInfo.getBioCodeList();
                if (bioCodeList != null) {
                    List<String> codeList = new ArrayList<String>();
                    codeList.add("01");
                    codeList.add("02");
                    flg = true;
                    for (String code : bioCodeList) {
                        if (!codeList.contains(code)) {
                            flg = false;
                            break;
                        }
                        flg = true;
                    }
                }
                if (!flg) {
                    return false;
                }
                // 生体認証ラベル情報
                flg = false;
                // The label record is required. Lengths are as measured by StringUtils.getLength:
                // 1..20 for the two login-button labels and the short setting label, 1..30 for the
                // setting and unsetting labels. The description is optional but limited to 100.
                // Each label failure returns immediately instead of going through flg.
                BiometricsLabelInfo bioLabelInfo = biometricsServiceInfo.getBioLabelInfo();
                if (bioLabelInfo != null) {
                    // OTP認証用ログインボタンラベル
                    String otpLoginLabel = bioLabelInfo.getOtpLoginLabel();
                    if (otpLoginLabel == null || !isInRange(
                            StringUtils.getLength(otpLoginLabel), 1, 20)) {
                        return false;
                    }
                    // 生体認証用ログインボタンラベル
                    String bioLoginLabel = bioLabelInfo.getBioLoginLabel();
                    if (bioLoginLabel == null || !isInRange(
                            StringUtils.getLength(bioLoginLabel), 1, 20)) {
                        return false;
                    }
                    // 設定ラベル(短縮)
                    String settingShortLabel = bioLabelInfo.getSettingShortLabel();
                    if (settingShortLabel == null || !isInRange(
                            StringUtils.getLength(settingShortLabel), 1, 20)) {
                        return false;
                    }
                    // 設定ラベル
                    String settingLabel = bioLabelInfo.getSettingLabel();
                    if (settingLabel == null || !isInRange(StringUtils.getLength(settingLabel), 1, 30)) {
                        return false;
                    }
                    // 設定解除ラベル
                    String unsettingLabel = bioLabelInfo.getUnsettingLabel();
                    if (unsettingLabel == null || !isInRange(
                            StringUtils.getLength(unsettingLabel), 1, 30)) {
                        return false;
                    }
                    // 説明ラベル
                    String descriptionLabel = bioLabelInfo.getDescriptionLabel();
                    if (!(TextUtils.isEmpty(descriptionLabel)
                            || isInRange(StringUtils.getLength(descriptionLabel), 1, 100))) {
                        return false;
                    }
                    flg = true;
                }
                if (!flg) {
                    return false;
                }
                // 生体認証画像情報
                flg = false;
                List<BiometricsPictureInfo> bioPicList = biometricsServiceInfo.getBioPicList();
                if (bioPicList != null) {
                    // Exactly three pictures are required; any other count leaves flg false. Each
                    // must have one of the three allowed filenames, a "0"/"1" add flag and
                    // decodable image bytes.
                    if (bioPicList.size() == 3) {
                        flg = false;
                        for (BiometricsPictureInfo bioPicture : bioPicList) {
                            if (bioPicture == null) {
                                flg = false;
                                break;
                            }
                            // 画像名
                            String filename = bioPicture.getFilename();
                            // ワンタイムトークン追加フラグ
                            String otpAddFlg = bioPicture.getOtpAddFlg();
                            // 画像データ
                            byte[] imageDataForBytes = bioPicture.getImageDataForBytes();

                            List<String> filenameList = new ArrayList<String>();
                            filenameList.add("otp_login.png");
                            filenameList.add("bio_login.png");
                            filenameList.add("custom.png");
                            if (!(filenameList.contains(filename)
                                    && isValidOtpAddFlg(otpAddFlg)
                                    && ((imageDataForBytes != null)
                                            && (BitmapFactory.decodeByteArray(imageDataForBytes, 0,
                                                    imageDataForBytes.length) != null)))) {
                                flg = false;
                                break;
                            }
                            flg = true;
                        }
                        // ファイル名の重複チェック
                        if (flg) {
                            // Combined with the three-item count and the three allowed names,
                            // rejecting duplicates means each name appears exactly once, in any
                            // order.
                            Set<String> filenameList = new HashSet<String>();
                            for (BiometricsPictureInfo bioPicture : bioPicList) {
                                if (!filenameList.add(bioPicture.getFilename())) {
                                    flg = false;
                                    break;
                                }
                            }
                        }
                        // URL
                        if (flg) {
                            // bio_login.png must have no URL and add flag "0". The other two files
                            // may omit the URL only when their flag is "0". A given URL must use
                            // the printable ASCII set in the pattern and be at most 248
                            // characters, with -1 disabling the lower bound. Because && binds
                            // tighter than ||, an empty URL skips both the pattern and the length
                            // test.
                            for (BiometricsPictureInfo bioPicture : bioPicList) {
                                if ("bio_login.png".equals(bioPicture.getFilename())) {
                                    if (!TextUtils.isEmpty(bioPicture.getUrl())
                                            || !"0".equals(bioPicture.getOtpAddFlg())) {
                                        flg = false;
                                        break;
                                    }
                                    flg = true;
                                } else {
                                    if (TextUtils.isEmpty(bioPicture.getUrl())
                                            && !"0".equals(bioPicture.getOtpAddFlg())) {
                                        flg = false;
                                        break;
                                    }
                                    if (!(TextUtils.isEmpty(bioPicture.getUrl())
                                            || bioPicture.getUrl().matches(
                                                    "[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                            && isInRange(bioPicture.getUrl().length(), -1, 248))) {
                                        flg = false;
                                        break;
                                    }
                                }

                                flg = true;
                            }
                        }
                    }
                }
                if (!flg) {
                    return false;
                }
                // 連携API設定
                flg = false;
                // Exactly three linked-API entries are required. Each is checked in turn, and the
                // first failing entry breaks out of the loop with flg false.
                List<InterfaceInfo> interfaceInfo = biometricsServiceInfo.getInterfaceInfo();
                if (interfaceInfo != null) {
                    if (interfaceInfo.size() == 3) {
                        flg = false;
                        for (InterfaceInfo interfaceInfoItem : interfaceInfo) {
                            if (interfaceInfoItem == null) {
                                flg = false;
                                break;
                            }
                            // 連携API種別コード
                            String interfaceCode = interfaceInfoItem.getInterfaceCode();
                            // メソッド
                            String method = interfaceInfoItem.getMethod();
                            // URL
                            String url = interfaceInfoItem.getUrl();
                            // 追加ヘッダー
                            String addHeader = interfaceInfoItem.getAddHeader();
                            // POSTデータ
                            String postData = interfaceInfoItem.getPostData();
                            // 連携API詳細情報
                            InterfaceDetailInfo interfaceDetailInfo = interfaceInfoItem
                                    .getInterfaceDetailInfo();
                            // 入力項目情報リスト
                            List<InterfaceInputItemInfo> inputItemInfoList = interfaceInfoItem
                                    .getInputItemInfoList();
                            // エラー情報リスト
                            List<InterfaceErrorInfo> errorInfoList = interfaceInfoItem
                                    .getErrorInfoList();

                            // 連携API種別コード
                            List<String> codeList = new ArrayList<String>();
                            codeList.add("01");
                            codeList.add("02");
                            codeList.add("03");
                            // The interface code must be "01", "02" or "03"; together with the
                            // duplicate check after the loop, each code must appear exactly once.
                            if (!codeList.contains(interfaceCode)) {
                                flg = false;
                                break;
                            }
                            // メソッド
                            List<String> methodList = new ArrayList<String>();
                            methodList.add("01");
                            methodList.add("02");
                            if (!methodList.contains(method)) {
                                flg = false;
                                break;
                            }
                            // URL
                            if (TextUtils.isEmpty(url)
                                    || !url.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                    || !isInRange(url.length(), 1, 256)) {
                                flg = false;
                                break;
                            }
                            // 追加ヘッダー
                            if (!(TextUtils.isEmpty(addHeader)
                                    || addHeader.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                    && isInRange(addHeader.length(), 1, 4096))) {
                                flg = false;
                                break;
                            }
                            // POSTデータ
                            if (!(TextUtils.isEmpty(postData)
                                    || postData.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                            && isInRange(postData.length(), 1, 4096))) {
                                flg = false;
                                break;
                            }
                            // 連携API詳細情報
                            if ("01".equals(interfaceCode)
                                    || "03".equals(interfaceCode)) {
                                if (interfaceDetailInfo != null) {
                                    String successCondition = interfaceDetailInfo.getSuccessCondition();
                                    String successMessage = interfaceDetailInfo.getSuccessMessage();
                                    String loginIdCondition = interfaceDetailInfo.getLoginIdCondition();
                                    String unknownMessage = interfaceDetailInfo.getUnknownMessage();
                                    String connectionErrorMessage = interfaceDetailInfo.getConnectionErrorMessage();

                                    // The entry fails if any of these holds. The success condition
                                    // must be present, match the character set and be 1..100 long.
                                    // The success message is optional but at most 200. A non-empty
                                    // login ID condition must match the set and be 1..100 long,
                                    // while an empty one is tolerated only when the code is not
                                    // "01". The unknown and connection error messages are
                                    // required, 1..200 each.
                                    if (TextUtils.isEmpty(successCondition)
                                            || !successCondition.matches(
                                                    "[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                            || !isInRange(successCondition.length(), 1, 100)
                                            // 認証成功時メッセージ
                                            || !(TextUtils.isEmpty(successMessage)
                                                    || isInRange(
                                                            StringUtils.getLength(successMessage), 1, 200))
                                            // ログインID条件式(未設定は種別コード01以外のみ許容)
                                            || (!TextUtils.isEmpty(loginIdCondition)
                                                    ? (!loginIdCondition.matches(
                                                              "[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                                                || !isInRange(
                                                                        loginIdCondition.length(), 1, 100))
                                                    : "01".equals(interfaceCode))
                                            // 不明時メッセージ
                                            || TextUtils.isEmpty(unknownMessage)
                                            || !isInRange(
                                                    StringUtils.getLength(unknownMessage), 1, 200)
                                            // 接続エラー時メッセージ
                                            || TextUtils.isEmpty(connectionErrorMessage)
                                            || !isInRange(
                                                    StringUtils.getLength(connectionErrorMessage), 1, 200)){
                                        // This break leaves the loop over interface entries with
                                        // flg false, so the whole linked-API list fails; the other
                                        // breaks at this level do the same.
                                        flg = false;
                                        break;
                                    }
                                    // 入力項目情報
                                    if (inputItemInfoList != null) {
                                        // A non-null input item list is rejected outright for code
                                        // "03", and for code "01" it must hold 1 to 5 items; for
                                        // example 6 items fail. With the else branch below, code
                                        // "01" needs this list and code "03" must not have one.
                                        if ("03".equals(interfaceCode)
                                                || !(inputItemInfoList.size() >= 1
                                                        && inputItemInfoList.size() <= 5)) {
                                            flg = false;
                                            break;
                                        }

                                        flg = false;
                                        for (InterfaceInputItemInfo inputItem : inputItemInfoList) {
                                            if (inputItem == null) {
                                                flg = false;
                                                break;
                                            }

                                            // 入力項目名
                                            String label = inputItem.getLabel();
                                            // 入力項目区分
                                            String typeCode = inputItem.getTypeCode();
                                            // マスク表示フラグ
                                            String maskFlag = inputItem.getMaskFlag();
                                            // 入力値正規表現
                                            String regex = inputItem.getRegex();

                                            // 入力項目名
                                            if (TextUtils.isEmpty(label)
                                                    || !isInRange(StringUtils.getLength(label), 1, 20)) {
                                                flg = false;
                                                break;
                                            }

                                            // 入力項目区分
                                            List<String> typeCodeList = new ArrayList<String>();
                                            // The input type code must be one of "01" to "04".
                                            typeCodeList.add("01");
                                            typeCodeList.add("02");
                                            typeCodeList.add("03");
                                            typeCodeList.add("04");
                                            if (!typeCodeList.contains(typeCode)) {
                                                flg = false;
                                                break;
                                            }

                                            // マスク表示フラグ
                                            List<String> maskFlagList = new ArrayList<String>();
                                            // The mask display flag must be "00" or "01"; a single
                                            // "0" fails.
                                            maskFlagList.add("00");
                                            maskFlagList.add("01");
                                            if (!maskFlagList.contains(maskFlag)) {
                                                flg = false;
                                                break;
                                            }

                                            // 入力値正規表現
                                            if (TextUtils.isEmpty(regex)
                                                    || !(regex.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                                            && isInRange(regex.length(), 1, 100))) {
                                                // Reached when the item's input regex is empty, uses
                                                // a character outside the pattern's set or exceeds
                                                // 100 characters.
                                                flg = false;
                                                break;
                                            }

                                            flg = true;
                                        }
                                        // A failing item only breaks the inner loop, so this
                                        // second break carries the failure out of the loop over
                                        // interface entries.
                                        if (!flg) {
                                            break;
                                        }
                                        // 入力項目コードの重複チェック
                                        Set<Object> inputItemCodeList = new HashSet<Object>();
                                        for (InterfaceInputItemInfo inputItem : inputItemInfoList) {
                                            if (!inputItemCodeList.add(inputItem.getInputItemCode())) {
                                                flg = false;
                                                break;
                                            }
                                        }
                                        if (!flg) {
                                            break;
                                        }
                                    } else {
                                        if ("01".equals(interfaceCode)) {
                                            flg = false;
                                            break;
                                        }
                                    }
                                    // エラー情報
                                    if (errorInfoList != null) {
                                        // The error list is optional when null, but a non-null
                                        // empty list fails. Each entry needs a condition
                                        // (character set, 1..100) and a message (1..200).
                                        if (!errorInfoList.isEmpty()) {
                                            flg = false;
                                            for (InterfaceErrorInfo interfaceErrorItem : errorInfoList) {
                                                if (interfaceErrorItem == null) {
                                                    flg = false;
                                                    break;
                                                }
                                                // エラー発生条件式
                                                String condition = interfaceErrorItem.getCondition();
                                                // エラー時メッセージ
                                                String message = interfaceErrorItem.getMessage();

                                                // エラー発生条件式
                                                if (TextUtils.isEmpty(condition)
                                                        || !condition.matches(
                                                                "[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                                        || !isInRange(condition.length(), 1, 100)) {
                                                    flg = false;
                                                    break;
                                                }

                                                // エラー時メッセージ
                                                if (TextUtils.isEmpty(message)
                                                        || !isInRange(StringUtils.getLength(message), 1, 200)) {
                                                    flg = false;
                                                    break;
                                                }

                                                flg = true;
                                            }
                                            if (!flg) {
                                                break;
                                            }
                                            // 優先度の重複チェック
                                            Set<Object> priorityList = new HashSet<Object>();
                                            for (InterfaceErrorInfo interfaceErrorItem : errorInfoList) {
                                                // Priorities must be distinct; two entries both with
                                                // priority 1 fail, and so do two with null priority.
                                                if (!priorityList.add(interfaceErrorItem.getPriority())) {
                                                    flg = false;
                                                    break;
                                                }
                                            }
                                            if (!flg) {
                                                break;
                                            }
                                        } else {
                                                flg = false;
                                                break;
                                        }
                                    }
                                } else {
                                    flg = false;
                                    break;
                                }
                            } else {
                                // 連携API詳細情報
                                if (interfaceDetailInfo != null
                                        || inputItemInfoList != null
                                        || errorInfoList != null) {
                                    flg = false;
                                    break;
                                }
                            }
                            // Reached only when the entry passed every check, so flg ends true
                            // only if the last entry passed. That gates the duplicate-code check
                            // below.
                            flg = true;
                        }
                        // 連携API種別コードの重複チェック
                        if (flg) {
                            Set<String> interfaceCodeList = new HashSet<String>();
                            for (InterfaceInfo interfaceInfoItem : interfaceInfo) {
                                if (!interfaceCodeList.add(interfaceInfoItem.getInterfaceCode())) {
                                    flg = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!flg) {
                    return false;
                }
                // Any failure in the service block has already returned, so the check below
                // passes.
                flg = true;
            }
        }
        if (!flg) {
            return false;
        }
        // ワンタイムトークンカスタムメッセージ項目
        flg = false;
        // A null custom message list leaves flg false and fails; an empty list is accepted.
        List<CustomMessageInfo> customMessageList = info.getCustomMessageList();
        if (customMessageList != null) {
            if (customMessageList.size() == 0) {
                // カスタムメッセージ項目が0件の場合は正常とする
                flg = true;
            } else {
                Set<Object> messageIdList = new HashSet<Object>();
                for (CustomMessageInfo customMessage : customMessageList) {
                    if (customMessage == null) {
                        flg = false;
                        break;
                    }
                    // 項目IDの重複チェック
                    if (!messageIdList.add(customMessage.getMessageId())) {
                        flg = false;
                        break;
                    }
                    String messageId = customMessage.getMessageId();
                    // The ID must use the printable ASCII set, be 1..50 characters and contain at
                    // least one underscore. A split with limit 2 yields two parts exactly when "_"
                    // is present: "msg_title" gives ["msg","title"] and "_x" gives ["","x"] (both
                    // pass), while "title" gives one part and fails.
                    flg = (messageId != null
                                // 文字種が正しくない場合は除外
                                && messageId.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")
                                // 項目ID
                                && isInRange(messageId.length(), 1, 50)
                                && messageId.split("_", 2).length >= 2);
                    if (!flg) {
                        break;
                    }
                    // カスタムメッセージ
                    String message = customMessage.getMessage();
                    // The message is required, with a length of 1..2000 as measured by
                    // StringUtils.getLength.
                    flg = (message != null && isInRange(StringUtils.getLength(message), 1, 2000));
                    if (!flg) {
                        break;
                    }
                }
            }
        }
        if (!flg) {
            return false;
        }
        // Reached only when every section above has passed.
        return true;
    }

    /**
     *
     * 数値が指定した範囲内に存在するかチェック
     *
     * @param targetValue チェック対象の数値
     * @param minValue 最小値(未設定の場合は-1を指定)
     * @param maxValue 最大値(未設定の場合は-1を指定)
     * @return 判定結果
     */
    private static boolean isInRange(int targetValue, int minValue, int maxValue) {
        // 最小値チェック（最小値 <= チェック対象）
        if ((minValue != -1) && !(minValue <= targetValue)) {
            // Passing -1 disables that bound. For example isInRange(5, 1, 248) is true,
            // isInRange(0, 1, 248) is false, isInRange(300, -1, 248) is false and isInRange(300,
            // -1, -1) is true.
            return false;
        }
        // 最大値チェック（チェック対象 <= 最大値）
        if ((maxValue != -1) && !(targetValue <= maxValue)) {
            return false;
        }
        return true;
    }

    /**
     * 区分妥当性チェック(0～1の範囲内か否か)
     *
     * @param kubun 区分
     * @return 判定結果
     */
    public static boolean isValidFlag(String kubun) {
        // The whole string must be the single character "0" or "1", so "01" and "2" fail.
        return (!SecurityUtils.isNullOrEmpty(kubun)) && (kubun.matches("[01]"));
    }

    /**
     * 画像の組み合わせチェック
     * 正しい組み合わせは以下とする。
     * <ul>
     *   <li>空文字, 空文字, 空文字</li>
     *   <li>pic1.png, 空文字, 空文字</li>
     *   <li>pic1.png, pic2.png, 空文字</li>
     *   <li>pic1.png, pic2.png, pic3.png</li>
     * </ul>
     *
     * @param picList 画像種別のリスト
     * @return 判定結果(判定結果)
     */
    public static boolean isValidPictureList(List<PictureInfo> picList) {
        // Filenames are copied in list order, then padded with "" up to three so that get(0) to
        // get(2) never go out of bounds for shorter lists. Only the first three positions are
        // compared.
        List<String> list = new ArrayList<String>();
        for (PictureInfo pic : picList) {
            list.add(pic.getFilename());
        }

        // 空白を挿入
        int diff = 3 - list.size();
        for (int loop = 0; loop < diff; loop++) {
            list.add("");
        }

        // 配列の先頭からpic1, pic2, pic3の順でソートされているかチェック
        // 正しい組み合わせは以下となる。
        // "", "", ""
        // "pic1.png", "", ""
        // "pic1.png", "pic2.png", ""
        // "pic1.png", "pic2.png", "pic3.png"
        String pic1 = list.get(0);
        String pic2 = list.get(1);
        String pic3 = list.get(2);

        boolean result = false;
        // The accepted patterns are exactly the in-order prefixes of pic1.png, pic2.png, pic3.png,
        // with null names treated as empty. For example [pic1.png] becomes [pic1.png, "", ""] and
        // matches the second case, while [pic1.png, "", pic3.png] matches none.
        if (SecurityUtils.isNullOrEmpty(pic1)
                && SecurityUtils.isNullOrEmpty(pic2)
                && SecurityUtils.isNullOrEmpty(pic3)) {
            result = true;
        } else if ("pic1.png".equals(pic1)
                && SecurityUtils.isNullOrEmpty(pic2)
                && SecurityUtils.isNullOrEmpty(pic3)) {
            result = true;
        } else if ("pic1.png".equals(pic1)
                && "pic2.png".equals(pic2)
                && SecurityUtils.isNullOrEmpty(pic3)) {
            result = true;
        } else if ("pic1.png".equals(pic1)
                && "pic2.png".equals(pic2)
                && "pic3.png".equals(pic3)) {
            result = true;
        }

        return result;
    }

    /**
     * 画像種別妥当性チェック
     * 正しい組み合わせは以下とする。
     * <ul>
     *   <li>画像名</td><td>画像URL</td><td>ワンタイムトークン画像追加フラグ</td></li>
     *   <li>空文字</td><td>空文字</td><td>0</td></li>
     *   <li>有効値</td><td>空文字</td><td>0</td></li>
     *   <li>有効値</td><td>有効値</td><td>0</td></li>
     *   <li>有効値</td><td>有効値</td><td>1</td></li>
     * </ul>
     *
     * @param picture
     *            チェック対象の画像情報
     * @return 判定結果
     */
    public static boolean isValidPicture(PictureInfo picture) {
        // 画像名
        if ((SecurityUtils.isNullOrEmpty(picture.getFilename()))
                && (SecurityUtils.isNullOrEmpty(picture.getUrl())
                        && "0".equals(picture.getOtpAddFlg()))) {
            // Net rule: an add flag of "0" is accepted unless only the URL is set, and a flag of
            // "1" needs both a filename and a URL. Any other flag value fails.
            return true;
        }
        if (!(SecurityUtils.isNullOrEmpty(picture.getFilename()))
                && (SecurityUtils.isNullOrEmpty(picture.getUrl())
                        && "0".equals(picture.getOtpAddFlg()))) {
            return true;
        }
        if (!(SecurityUtils.isNullOrEmpty(picture.getFilename()))
                && (!SecurityUtils.isNullOrEmpty(picture.getUrl())
                        && "0".equals(picture.getOtpAddFlg()))) {
            return true;
        }
        if (!(SecurityUtils.isNullOrEmpty(picture.getFilename()))
                && (!SecurityUtils.isNullOrEmpty(picture.getUrl())
                        && "1".equals(picture.getOtpAddFlg()))) {
            return true;
        }

        return false;
    }

    /**
     * 8桁の数字の配列か否かチェック
     *
     * @param arr 数値の配列
     * @return 判定結果
     */
    public static boolean isEightDigitChars(char[] arr) {
        // The array must be exactly 8 characters, each 0-9. A null array or any other length
        // fails; a 9-digit array fails on length alone.
        if (arr == null) {
            return false;
        }
        if (arr.length == 8) {
            for (char character : arr) {
                if (!(String.valueOf(character).matches("[0-9]"))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 文字列妥当性チェック(81桁の英数字)
     *
     * @param value
     *            文字列
     * @param useAuthMode
     *            認証モード("1"の場合はチェックしない)
     * @return 判定結果
     */
    public static boolean isValidRsats(char[] value, String useAuthMode) {
        // Mode "1" accepts anything, null included. Otherwise the value must be exactly 81
        // characters, each a digit or ASCII letter.
        if ("1".equals(useAuthMode)) {
            return true;
        }
        if (value == null) {
            return false;
        }
        if (value.length == 81) {
            for (char character : value) {
                if (!(String.valueOf(character).matches("[0-9a-zA-Z]"))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 文字列妥当性チェック
     * ：全体が64文字以内、"@"を1つだけ含み、アカウント部が1～64文字の許可文字であること。
     *
     * @param mailAddress メールアドレス
     * @return 判定結果
     */
    public static boolean isValidMailAddress(String mailAddress) {
        // nullチェック(null、空文字は許容する)
        if (SecurityUtils.isNullOrEmpty(mailAddress))  {
            // An empty address is allowed. A non-empty one must be at most 64 characters overall,
            // which also keeps the account part within its 64 limit.
            return true;
        }

        if (mailAddress.length() > 64) {
            return false;
        }

        // "@"を1つだけ含むかチェック
        if ((mailAddress.indexOf("@") == -1) || (mailAddress.substring(mailAddress.indexOf("@") + 1).indexOf("@") != -1)) {
            return false;
        }

        // @区切りでアカウント部を取得
        String account = mailAddress.substring(0, mailAddress.indexOf("@"));

        // アカウント部チェック
        if (account.length() >= 1 && account.length() <= 64
                && account.matches("[a-zA-Z0-9?+/_.\\-!#$&'*=^`{|}~%]{0,64}")) {
            return true;
        }

        return false;
    }

    /**
     * お問い合わせ先項目
     * ：48文字以内であること。
     *
     * @param inquiry お問い合わせ先項目
     * @return 判定結果
     */
    public static boolean isValidInquiry(String inquiry) {
        // nullチェック(null、空文字は許容する)
        if (SecurityUtils.isNullOrEmpty(inquiry)) {
            // Empty is allowed; otherwise at most 48 characters, measured with String.length
            // rather than StringUtils.getLength.
            return true;
        }
        return (inquiry.length() <= 48) ? true : false;
    }

    /**
     * 電話番号 : 半角数字、ハイフンのみの場合正常とする。最大文字数は20とする。 以外の場合は異常とする。
     *
     * @param phoneNumber 電話番号
     * @return 判定結果
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        // nullチェック(null、空文字は許容する)
        if (SecurityUtils.isNullOrEmpty(phoneNumber))  {
            return true;
        }
        // Empty is allowed; otherwise at most 20 characters of digits and hyphens only.
        // "03-1234-5678" passes, "+81312345678" fails on "+".
        if (phoneNumber.length() > 20) {
            return false;
        }
        return phoneNumber.matches("[0-9\\-]*$") ? true : false;
    }

    /**
     * 公式サイトURL
     * ：最大文字数以内であること。
     *
     * @param webSiteUrl 公式サイトURL
     * @return 判定結果
     */
    public static boolean isValidWebSiteUrl(String webSiteUrl) {
        // nullチェック(null、空文字は許容する)
        if (SecurityUtils.isNullOrEmpty(webSiteUrl))  {
            return true;
        }
        // Empty is allowed; otherwise at most 256 characters, with no format check.
        return (webSiteUrl.length() <= 256) ? true : false;
    }

    /**
     * 文字列チェック(非空文字列チェック)
     *
     * @param value チェック対象の値
     * @return 判定結果
     */
    public static boolean isNonEmpty(String value) {
        return (!SecurityUtils.isNullOrEmpty(value));
    }

    /**
     * ワンタイムトークン追加フラグ
     *
     * @param otpAddFlg
     *            ワンタイムトークン追加フラグ
     * @return 判定結果
     */
    public static boolean isValidOtpAddFlg(String otpAddFlg) {
        // The whole string must be "0" or "1".
        return (!SecurityUtils.isNullOrEmpty(otpAddFlg)) && (otpAddFlg.matches("[01]"));
    }

    /**
     * PINコード表示方式
     *
     * @param pinMode
     *            区分
     * @return 判定結果
     */
    public static boolean isValidPinMode(String pinMode) {
        // The whole string must be "0", "1" or "2".
        return (!SecurityUtils.isNullOrEmpty(pinMode)) && (pinMode.matches("[012]"));
    }

    /**
     * 提供認証モード
     *
     * @param provideAuthMode 提供認証モード
     * @return 判定結果
     */
    public static boolean isValidProvideAuthMode(String provideAuthMode) {
        // The whole string must be "0" or "1".
        return (!SecurityUtils.isNullOrEmpty(provideAuthMode))
                         && (provideAuthMode.matches("[01]"));
    }

    /**
     * リセット時認証フラグ
     *
     * @param resynchAuthFlg リセット時認証フラグ
     * @return 判定結果
     */
    public static boolean isValidResynchAuthFlg(String resynchAuthFlg) {
        // The whole string must be "0" or "1".
        return (!SecurityUtils.isNullOrEmpty(resynchAuthFlg))
                        && (resynchAuthFlg.matches("[01]"));
    }

    /**
     * カラーコード
     *
     * @param colorCode カラーコード
     * @return 判定結果
     */
    public static boolean isValidColorCode(String colorCode) {
        // An empty colour is accepted. Otherwise exactly six uppercase hex digits are needed:
        // "FF0000" passes, "ff0000" fails on case and "FFF" fails on length.
        if (SecurityUtils.isNullOrEmpty(colorCode)) {
            return true;
        }
        return (colorCode.length() == 6)
                         && (colorCode.matches("^[0-9A-F]*$"));
    }

    /**
     * 認証フラグ(0または1)
     *
     * @param authFlag 認証フラグ
     * @return 判定結果
     */
    public static boolean isValidAuthFlag(String authFlag) {
        // The whole string must be "0" or "1"; null and empty fail.
        return (!SecurityUtils.isNullOrEmpty(authFlag)) && (authFlag.matches("[01]"));
    }
}
