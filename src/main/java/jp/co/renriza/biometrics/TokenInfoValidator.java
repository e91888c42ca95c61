/*
 * Checks a parsed update-token-info response in two passes, each throwing OtpException at the
 * first rule that fails. validate checks structure: whether the head result fits the presence of a
 * body, biometric method validity under PIN modes 1 and 2, then ResponseValidator checks over
 * biometrics info, the S10 screen sections and the custom messages. validateBody checks field
 * formats: byte-length limits through StringUtils.getByteLength, ASCII character and length limits
 * through two shared regex helpers, and phone and mail syntax. validateBody requires the S10
 * unavailable section, while both passes run the per-field checks on the available section only
 * when it exists.
 */
package jp.co.renriza.biometrics;

import android.text.TextUtils;

import java.util.List;

import jp.co.renriza.bean.xmlresponse.ResponseAvailable;
import jp.co.renriza.bean.xmlresponse.ResponseBiometricsMethodInf;
import jp.co.renriza.bean.xmlresponse.ResponseCustomMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseErrorExtraction;
import jp.co.renriza.bean.xmlresponse.ResponseInquiryInf;
import jp.co.renriza.bean.xmlresponse.ResponseInterface;
import jp.co.renriza.bean.xmlresponse.ResponseInterfaceDetail;
import jp.co.renriza.bean.xmlresponse.ResponseItem;
import jp.co.renriza.bean.xmlresponse.ResponseMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseModel;
import jp.co.renriza.bean.xmlresponse.ResponsePicture;
import jp.co.renriza.bean.xmlresponse.ResponseUnavailable;
import jp.co.renriza.bean.xmlresponse.ResponseUpdateTokenInfo;
import jp.co.renriza.bean.xmlresponse.ResponseUpdateTokenInfoBody;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.StringUtils;

public class TokenInfoValidator {
    /**
     * Structural pass: the pairing of head and body is settled first, because every later step
     * reads from the body.
     */
    public static void validate(ResponseUpdateTokenInfo responseToken) throws OtpException {
        // NOTE: リターンのヘッダの値が"OK"なのにbodyが無い場合
        if("OK".equals(responseToken.getHead().getResult()) && responseToken.getBody() == null) {
            throw new OtpException();
        }

        // NOTE: リターンのヘッダの値が"OK以外"の場合でもBodyの要素が1つ以上ある場合
        if(! "OK".equals(responseToken.getHead().getResult()) && responseToken.getBody() != null) {
            throw new OtpException();
        }

        // Only a head result of "OK" together with a body gets past these three checks; for
        // example, result "NG" with no body passes the first two and is rejected here.
        if(responseToken.getBody() == null) {
            throw new OtpException();
        }

        // NOTE: "サービス情報.PIN連携"が1の場合、"生体情報.生体仕様.Validity"を確認
        if("1".equals(responseToken.getBody().getServiceInf().getPinMode())) {
            List<ResponseBiometricsMethodInf> methodInfList = responseToken.getBody().getBiometricsInf().getBiometricsMethodInf();

            if (methodInfList != null && !methodInfList.isEmpty()) {
                for (ResponseBiometricsMethodInf methodInf : methodInfList) {
                    if(methodInf.getValidity() != 0) {
                        throw new OtpException();
                    }
                }
            }
        }

        // NOTE: "サービス情報.PIN連携"が2の場合、"生体情報.生体仕様.Validity"を確認
        if("2".equals(responseToken.getBody().getServiceInf().getPinMode())) {
            List<ResponseBiometricsMethodInf> methodInfList = responseToken.getBody().getBiometricsInf().getBiometricsMethodInf();

            if (methodInfList != null && !methodInfList.isEmpty()) {
                for (ResponseBiometricsMethodInf methodInf : methodInfList) {
                    if(methodInf.getValidity() != 0) {
                        throw new OtpException();
                    }
                }
            }
        }

        // These ResponseValidator calls run in this order, and the first exception thrown ends the
        // whole validation; the two availability checks below receive the available section even
        // when it is null.
        ResponseValidator.checkBiometricsCodesUnique(responseToken.getBody().getBiometricsInf());
        ResponseValidator.checkModelTextUnique(responseToken.getBody().getBiometricsInf());
        ResponseValidator.checkAndroidVersionRange(responseToken.getBody().getBiometricsInf());
        ResponseValidator.checkIosVersionRange(responseToken.getBody().getBiometricsInf());

        ResponseValidator.checkUnavailablePictureUrl(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkUnavailablePictureOtp(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkUnavailableUrlOtp(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkSinglePicture(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkTwoPictures(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkThreePictures(responseToken.getBody().getScreenInf().getS10().getUnavailable());
        ResponseValidator.checkBiometricsAvailability(responseToken.getBody().getBiometricsInf(), responseToken.getBody().getScreenInf().getS10().getAvailable());
        ResponseValidator.checkValidMethodNeedsAvailable(responseToken.getBody().getBiometricsInf(), responseToken.getBody().getScreenInf().getS10().getAvailable());

        // availableが存在する場合のみチェックするところ
        if(responseToken.getBody().getScreenInf().getS10().getAvailable() != null) {
            ResponseValidator.checkLoginPicture(responseToken.getBody().getScreenInf().getS10().getAvailable());
            ResponseValidator.checkPictureUrlOtp(responseToken.getBody().getScreenInf().getS10().getAvailable());
            ResponseValidator.checkItemCodesUnique(responseToken.getBody().getScreenInf().getS10().getAvailable());
            ResponseValidator.checkErrorPriorityUnique(responseToken.getBody().getScreenInf().getS10().getAvailable());
        }

        ResponseCustomMessageInf msgInf = responseToken.getBody().getCustomMessageInf();

        // Any exception from the uniqueness check, including runtime ones, is replaced by
        // OtpException with code AA24, so callers see the same code whatever the underlying
        // problem was.
        try {
            ResponseValidator.checkMessageIdsUnique(msgInf);
        } catch (Exception e) {
            throw new OtpException("AA24");
        }
    }

    /**
     * Format pass: fields treated as optional are guarded by TextUtils.isEmpty before their check,
     * and the rest are checked as given; a null body is rejected before any field is read.
     */
    public static void validateBody(ResponseUpdateTokenInfo response) throws OtpException {
        ResponseUpdateTokenInfoBody body = response.getBody();
        if(body == null) {
            throw new OtpException();
        }

        // サービス情報
        validateByteLength(body.getServiceInf().getShortName(), 28);

        // 問い合わせ情報
        ResponseInquiryInf inquiryInf = body.getInquiryInf();
        
        // The short name above is limited to 28 bytes with no emptiness check, while the inquiry
        // text is optional and may take up to 48 bytes when present.
        String inquiry = inquiryInf.getInquiry();
        if(!(TextUtils.isEmpty(inquiry))) {
            validateByteLength(inquiry, 48);
        }

        String tel = inquiryInf.getPhoneNumber();
        if(!(TextUtils.isEmpty(tel))) {
            // String.matches needs the whole number to fit, so it must be 1 to 20 digits or
            // hyphens: "03-1234-5678" passes, while "+81 3 1234" fails on the plus sign and the
            // spaces.
            if(!tel.matches("[0-9\\-]{1,20}")) {
                throw new OtpException();
            }
        }

        String mail = inquiryInf.getMailAddress();
        if(!(TextUtils.isEmpty(mail))) {
            // Limited to 64 allowed ASCII characters, which also rejects full-width characters
            // before the @ checks below.
            validateAsciiLength(mail, 64);
            // 半角@が1つだけ存在するか
            long count = TextUtils.isEmpty(mail) ? 0 : mail.split("@", -1).length - 1;
            // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
            // is the number of @ signs: "a@b" gives 2 parts and count 1, "a@" gives ["a", ""] and
            // still count 1, and "a@@b" gives 3 parts and count 2, which is rejected.
            if (count != 1) {
                throw new OtpException();
            }
            // 先頭、末尾が@にならないか
            int mailPos = mail.indexOf("@");
            // With exactly one @ known to exist, indexOf finds it; position 0 or the last index
            // means an empty part before or after it, as in "@b" or "a@".
            if((mailPos == 0) || (mailPos == (mail.length() - 1))) {
                throw new OtpException();
            }
        }

        String url = inquiryInf.getWebsiteUrl();
        if(!(TextUtils.isEmpty(url))) {
            // The website URL is optional and, when present, limited to 256 allowed ASCII
            // characters.
            validateAsciiLength(url, 256);
        }

        // 生体情報
        List<ResponseBiometricsMethodInf> bioList = body.getBiometricsInf().getBiometricsMethodInf();
        if(bioList != null && !bioList.isEmpty()) {
            // Every blacklist model text may use only the allowed ASCII characters; empty texts
            // pass because validateAsciiText returns early on them, and no length limit applies.
            for(ResponseBiometricsMethodInf bio : bioList) {
                // blacklist
                java.util.Collection<ResponseModel> blackList = bio.getBlacklist();
                for(ResponseModel model:blackList) {
                    try {
                        validateAsciiText(model.getText());
                    } catch (OtpException e) {
                        throw new OtpException();
                    }
                }
            }
        }

        // 生体非対応端末追加情報
        ResponseUnavailable unavailable = body.getScreenInf().getS10().getUnavailable();
        // Throws when the unavailable section is missing, so unlike the available section below it
        // is mandatory in this pass.
        validateUnavailablePictures(unavailable); // = pictureListのURLが対象

        // 生体利用可能端末追加情報（存在しないことがある）
        ResponseAvailable available = body.getScreenInf().getS10().getAvailable();
        if(available != null) {
            // These checks run in this fixed order and the first failing field ends validation;
            // each helper also returns early on a null section, so the surrounding null check only
            // skips the calls.
            validatePictureUrls(available);
            validateOtpLoginLabel(available);
            validateBioLoginLabel(available);
            validateSettingShortLabel(available);
            validateSettingLabel(available);
            validateUnsettingLabel(available);
            validateDescriptionLabel(available);
            validateUrls(available);
            validateAddHeaders(available);
            validatePostData(available);
            validateSuccessConditions(available);
            validateSuccessMessages(available);
            validateLoginIdConditions(available);
            validateUnknownMessages(available);
            validateConnectionErrorMessages(available);
            validateItemLabels(available);
            validateItemRegexes(available);
            validateConditions(available);
            validateErrorMessages(available);
        }

        // カスタムメッセージ
        ResponseCustomMessageInf customMessage = body.getCustomMessageInf();
        // Length runs before format: validateMessageIdLength rejects null or empty ids, so any id
        // that validateMessageIdFormat splits is non-empty.
        validateMessageIdLength(customMessage); // = messageIdが対象
        validateMessageIdFormat(customMessage); // = messageIdが対象
        validateMessageTexts(customMessage); // = messageが対象
    }

    /**
     * Each message id must contain at least one underscore. Split with limit 2 yields two parts
     * whenever one exists: "ERR_01" gives ["ERR", "01"] and passes, "ERR_" gives ["ERR", ""] and
     * passes, and "ERR01" gives one part and fails. A null section or list passes.
     */
    protected static void validateMessageIdFormat(ResponseCustomMessageInf customMessage) throws OtpException {
        if(customMessage == null) {
            return;
        }

        List<ResponseMessageInf> msgList = customMessage.getMessageInfList();
        if(msgList == null) {
            return;
        }

        for(ResponseMessageInf msg : msgList) {
            String text = msg.getMessageId();

            try {
                String[] parts = text.split("_", 2);
                if(parts.length < 2) {
                    throw new OtpException();
                }

            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Accepts null or empty text; otherwise every character must be an ASCII letter, digit, space,
     * tab or one of the listed symbols, so newlines and any non-ASCII character fail.
     */
    protected static void validateAsciiText(String text) throws OtpException {
        if(TextUtils.isEmpty(text)) {
            return;
        }

        // 半角英数字、半角記号、半角空白、タブのみ許可
        if(! text.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]+")) {
            throw new OtpException();
        }
    }

    /**
     * Unlike validateAsciiText, null or empty text fails here; otherwise the text must be 1 to
     * length allowed characters. Each allowed character is a single byte in ASCII, so the limit is
     * also a byte limit: with length 64, a 65-character address fails.
     */
    protected static void validateAsciiLength(String text, int length) throws OtpException {
        if(TextUtils.isEmpty(text)) {
            throw new OtpException();
        }
        if(! text.matches("[0-9A-Za-z !\\\\\"#$%&'()*+,-./:;<=>?@\\[\\]^_`{|}~\t]{1," + length + "}")) {
            throw new OtpException();
        }
    }

    /**
     * Picture URLs in the available section are optional: empty ones are skipped and the rest may
     * be up to 248 allowed ASCII characters.
     */
    protected static void validatePictureUrls(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }

        List<ResponsePicture> pics = available.getPictureList();
        for(ResponsePicture pic : pics) {
            String text = pic.getUrl();

            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateAsciiLength(text, 248);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Each custom message text is limited to 2000 bytes, with no emptiness check, so only the byte
     * limit applies.
     */
    protected static void validateMessageTexts(ResponseCustomMessageInf customMessage) throws OtpException {
        if(customMessage == null) {
            return;
        }

        List<ResponseMessageInf> msgList = customMessage.getMessageInfList();
        if(msgList == null) {
            return;
        }

        for(ResponseMessageInf msg : msgList) {
            String text = msg.getMessage();
            try {
                validateByteLength(text, 2000);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Unlike the available-section helpers, a null section throws instead of returning. A null
     * picture list passes, empty URLs are skipped, and other URLs are limited to 248 allowed ASCII
     * characters.
     */
    protected static void validateUnavailablePictures(ResponseUnavailable unavailable) throws OtpException {
        if(unavailable == null) {
            throw new OtpException();
        }

        List<ResponsePicture> pics = unavailable.getPictureList();
        if(pics == null) {
            return;
        }

        for(ResponsePicture pic : pics) {
            String text = pic.getUrl();

            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateAsciiLength(text, 248);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Passes when the length reported by StringUtils.getByteLength is at most byteLength: with a
     * limit of 20, 20 bytes passes and 21 fails. How bytes are counted, and what happens on null,
     * is decided by StringUtils.
     */
    protected static void validateByteLength(String text, int byteLength) throws OtpException {
        if(StringUtils.getByteLength(text) > byteLength) {
            throw new OtpException();
        }
    }

    /**
     * The biometric login label is limited to 20 bytes and is checked even when empty.
     */
    protected static void validateBioLoginLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text = available.getLabelInf().getBioLoginLabel();
        try {
            validateByteLength(text, 20);
        } catch (OtpException e) {
            throw new OtpException();
        }
    }

    /**
     * Message ids are mandatory: each must be 1 to 50 allowed ASCII characters, so a null or empty
     * id fails.
     */
    protected static void validateMessageIdLength(ResponseCustomMessageInf customMessage) throws OtpException {
        if(customMessage == null) {
            return;
        }

        List<ResponseMessageInf> msgList = customMessage.getMessageInfList();
        if(msgList == null) {
            return;
        }

        for(ResponseMessageInf msg : msgList) {
            String text = msg.getMessageId();
            try {
                validateAsciiLength(text, 50);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * The description label is optional and limited to 100 bytes when present.
     */
    protected static void validateDescriptionLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text =  available.getLabelInf().getDescriptionLabel();
        if(!(TextUtils.isEmpty(text))) {
            try {
                validateByteLength(text, 100);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Each error-extraction condition must be 1 to 100 allowed ASCII characters. A detail with no
     * extraction list is skipped, but an empty condition inside a list fails.
     */
    protected static void validateConditions(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();

        for(ResponseInterfaceDetail inter : intList) {
            List<ResponseErrorExtraction> errList = inter.getErrorExtractionList();
            if(errList == null) {
                continue;
            }

            for(ResponseErrorExtraction err : errList) {
                String text = err.getCondition();
                try {
                    validateAsciiLength(text, 100);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Error-extraction messages are limited to 200 bytes with no emptiness or ASCII check, so
     * unlike the conditions beside them they may hold non-ASCII text.
     */
    protected static void validateErrorMessages(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();

        for(ResponseInterfaceDetail inter : intList) {
            List<ResponseErrorExtraction> errList = inter.getErrorExtractionList();
            if(errList == null) {
                continue;
            }

            for(ResponseErrorExtraction err : errList) {
                String text = err.getMessage();
                try {
                    validateByteLength(text, 200);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Added headers are optional; when present they may be up to 4096 allowed ASCII characters.
     */
    protected static void validateAddHeaders(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterface> intList = available.getInterfaceList();

        for(ResponseInterface inter : intList) {
            String text = inter.getAddHeader();
            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateAsciiLength(text, 4096);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * The connection-error message of each interface detail is limited to 200 bytes and is checked
     * even when empty.
     */
    protected static void validateConnectionErrorMessages(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();

        for(ResponseInterfaceDetail inter : intList) {
            String text = inter.getConnectionErrorMessage();
            try {
                validateByteLength(text, 200);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Login-id conditions are optional; when present they must be at most 100 allowed ASCII
     * characters.
     */
    protected static void validateLoginIdConditions(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();
        for(ResponseInterfaceDetail inter : intList) {
            String text = inter.getLoginIdCondition();
            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateAsciiLength(text, 100);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Success conditions are mandatory: a null or empty one fails in validateAsciiLength, as does
     * one longer than 100 characters.
     */
    protected static void validateSuccessConditions(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();
        for(ResponseInterfaceDetail inter : intList) {
            String text = inter.getSuccessCondition();
            try {
                validateAsciiLength(text, 100);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Success messages are optional and limited to 200 bytes when present.
     */
    protected static void validateSuccessMessages(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();
        for(ResponseInterfaceDetail inter : intList) {
            String text = inter.getSuccessMessage();
            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateByteLength(text, 200);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * The unknown-result message of every interface detail is limited to 200 bytes, with no
     * emptiness check.
     */
    protected static void validateUnknownMessages(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();
        for(ResponseInterfaceDetail inter : intList) {
            String text = inter.getUnknownMessage();
            try {
                validateByteLength(text, 200);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    protected static void validatePostData(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterface> intList = available.getInterfaceList();
        for(ResponseInterface inter : intList) {
            String text = inter.getPostData();
            if(!(TextUtils.isEmpty(text))) {
                try {
                    validateAsciiLength(text, 4096);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Only a null URL is skipped: an empty string reaches validateAsciiLength and fails, so an
     * interface may omit its URL but not send it blank. Other URLs may be up to 256 allowed
     * characters.
     */
    protected static void validateUrls(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterface> intList = available.getInterfaceList();
        for(ResponseInterface inter : intList) {
            String text = inter.getUrl();
            if(text == null) {
                continue;
            }

            try {
                validateAsciiLength(text, 256);
            } catch (OtpException e) {
                throw new OtpException();
            }
        }
    }

    /**
     * Item labels are limited to 20 bytes each, and details without an item list are skipped.
     */
    protected static void validateItemLabels(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();

        for(ResponseInterfaceDetail inter : intList) {
            List<ResponseItem> itemList = inter.getItemList();
            if(itemList == null) {
                continue;
            }

            for(ResponseItem item : itemList) {
                String text = item.getLabel();
                try {
                    validateByteLength(text, 20);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Each item must have a regex of 1 to 100 allowed ASCII characters, so a blank regex fails.
     */
    protected static void validateItemRegexes(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        List<ResponseInterfaceDetail> intList = available.getInterfaceDetailList();

        for(ResponseInterfaceDetail inter : intList) {
            List<ResponseItem> itemList = inter.getItemList();
            if(itemList == null) {
                continue;
            }

            for(ResponseItem item : itemList) {
                String text = item.getRegex();
                try {
                    validateAsciiLength(text, 100);
                } catch (OtpException e) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * The OTP login label is limited to 20 bytes, with no emptiness check.
     */
    protected static void validateOtpLoginLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text = available.getLabelInf().getOtpLoginLabel();
        try {
            validateByteLength(text, 20);
        } catch (OtpException e) {
            throw new OtpException();
        }
    }

    /**
     * The setting label may be up to 30 bytes, above the 20 bytes allowed for the short form
     * checked in validateSettingShortLabel.
     */
    protected static void validateSettingLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text = available.getLabelInf().getSettingLabel();
        try {
            validateByteLength(text, 30);
        } catch (OtpException e) {
            throw new OtpException();
        }
    }

    protected static void validateSettingShortLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text = available.getLabelInf().getSettingShortLabel();
        try {
            validateByteLength(text, 20);
        } catch (OtpException e) {
            throw new OtpException();
        }
    }

    /**
     * The unsetting label shares the 30-byte limit of the setting label.
     */
    protected static void validateUnsettingLabel(ResponseAvailable available) throws OtpException {
        if(available == null) {
            return;
        }
        String text = available.getLabelInf().getUnsettingLabel();
        try {
            validateByteLength(text, 30);
        } catch (OtpException e) {
            throw new OtpException();
        }
    }
}
