/*
 * Static checks on a parsed XML response; each throws OtpException at the first rule it finds
 * broken and otherwise returns normally. Uniqueness checks use HashSet.add, which returns false on
 * a repeat, for biometrics codes, message ids, model texts, item codes and error priorities. Other
 * checks compare picture names, URLs and OTP flags against each other, fix the allowed picture
 * names when an unavailable list has one, two or three entries, and compare version bounds. Null
 * sections are handled differently: most methods throw, but checkPictureUrlOtp,
 * checkItemCodesUnique and checkErrorPriorityUnique simply return for a null ResponseAvailable.
 */
package jp.co.renriza.biometrics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.security.util.SecurityUtils;
import jp.co.renriza.bean.xmlresponse.ResponseAvailable;
import jp.co.renriza.bean.xmlresponse.ResponseBiometricsInf;
import jp.co.renriza.bean.xmlresponse.ResponseBiometricsMethodInf;
import jp.co.renriza.bean.xmlresponse.ResponseCustomMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseErrorExtraction;
import jp.co.renriza.bean.xmlresponse.ResponseInterfaceDetail;
import jp.co.renriza.bean.xmlresponse.ResponseItem;
import jp.co.renriza.bean.xmlresponse.ResponseMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseModel;
import jp.co.renriza.bean.xmlresponse.ResponsePicture;
import jp.co.renriza.bean.xmlresponse.ResponseUnavailable;
import jp.co.renriza.common.OtpException;

public class ResponseValidator extends ResponseValidatorBase {

    /**
     * Rejects the response when the entry named bio_login.png has a non-empty URL; other names are
     * ignored. The picture list is iterated without a null check, so it must be non-null.
     */
    protected static void checkLoginPicture(ResponseAvailable available) throws OtpException {
        if(available == null)
            throw new OtpException();

        List<ResponsePicture> list = available.getPictureList();
        for (ResponsePicture picture : list) {
            String pn = picture.getPicName();
            String pu = picture.getUrl();

            if ("bio_login.png".equals(pn)) {
                if(!TextUtils.isEmpty(pu)) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Lists with zero or one entry are skipped because they cannot hold a repeat. Codes [A, B, A]
     * throw on the third entry.
     */
    protected static void checkBiometricsCodesUnique(ResponseBiometricsInf biometricsInf) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> list = biometricsInf.getBiometricsMethodInf();

        if (list == null || list.isEmpty() || list.size() == 1) {
            return;
        }
        Set<String> isSet = new HashSet<>();
        for (ResponseBiometricsMethodInf method : list) {
            if (!isSet.add(method.getBiometricsCode())) {
                throw new OtpException();
            }
        }
    }

    /**
     * Requires that no available section is present when no method has validity 1. An empty list
     * has no valid method, so it throws if available is non-null. Together with
     * checkValidMethodNeedsAvailable, a non-null method list means available must be present
     * exactly when some method is valid.
     */
    protected static void checkBiometricsAvailability(ResponseBiometricsInf biometricsInf, ResponseAvailable available) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> list = biometricsInf.getBiometricsMethodInf();

        if (list == null) {
            return;
        }

        boolean hasValidMethod = hasValidMethod(list);

        if (!hasValidMethod) {
            if(available != null)
                throw new OtpException();
        }
    }

    /**
     * Message ids must be distinct; [m1, m1] throws on the second add.
     */
    protected static void checkMessageIdsUnique(ResponseCustomMessageInf messageInf) throws OtpException {
        if (messageInf == null)
            throw new OtpException();

        List<ResponseMessageInf> list = messageInf.getMessageInfList();

        if (list == null || list.isEmpty() || list.size() == 1) {
            return;
        }

        Set<String> isSet = new HashSet<>();

        for (ResponseMessageInf message : list) {
            if (!isSet.add(message.getMessageId())) {
                throw new OtpException();
            }
        }
    }

    /**
     * A picture with an empty name must have an empty or zero OTP flag. A name of "" with flag "1"
     * throws, and flag "0" passes. A non-numeric flag throws NumberFormatException instead of
     * OtpException.
     */
    protected static void checkUnavailablePictureOtp(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (ResponsePicture picture : list) {
            String pn = picture.getPicName();
            String ot = picture.getOtpFlag();

            if(TextUtils.isEmpty(pn)) {
                if(!TextUtils.isEmpty(ot) && Integer.valueOf(ot) != 0) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Stops at the first method with validity 1. A null or empty list gives false.
     */
    private static boolean hasValidMethod(List<ResponseBiometricsMethodInf> list) {
        if (list == null) {
            return false;
        }
        for (ResponseBiometricsMethodInf method : list) {
            if (method.getValidity() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is parsed whenever it is non-empty, even if a URL is present, so a non-numeric flag
     * always throws NumberFormatException. Only an empty URL together with a non-zero flag throws
     * OtpException. The picture list must be non-null.
     */
    protected static void checkPictureUrlOtp(ResponseAvailable available) throws OtpException {
        if (available == null)
            return;

        List<ResponsePicture> list = available.getPictureList();

        for (ResponsePicture picture : list) {
            String pu = picture.getUrl();
            String ot = picture.getOtpFlag();
            if(!TextUtils.isEmpty(ot)) {
                int otp = Integer.valueOf(ot);
                if (TextUtils.isEmpty(pu) && otp != 0) {
                    throw new OtpException();
                }
            }
        }

    }

    /**
     * Model texts must be distinct within each method; the same text in two different methods is
     * allowed. Each method's model list must be non-null.
     */
    protected static void checkModelTextUnique(ResponseBiometricsInf biometricsInf) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> bList = biometricsInf.getBiometricsMethodInf();

        if (bList == null || bList.isEmpty())
            return;

        for (ResponseBiometricsMethodInf method : bList) {
            List<ResponseModel> mList = method.getModel();
            if (1 < mList.size()) {
                Set<String> isSet = new HashSet<>();
                for (ResponseModel model : mList) {
                    if (!isSet.add(model.getText())) {
                        throw new OtpException();
                    }
                }
            }
        }
    }

    /**
     * The converse of checkBiometricsAvailability: if any method has validity 1, available must be
     * non-null. A null list skips the check.
     */
    protected static void checkValidMethodNeedsAvailable(ResponseBiometricsInf biometricsInf, ResponseAvailable available) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> list = biometricsInf.getBiometricsMethodInf();

        if (list == null) {
            return;
        }

        boolean hasValidMethod = hasValidMethod(list);

        if (hasValidMethod) {
            if(available == null) {
                throw new OtpException();
            }
        }
    }

    /**
     * Same rule as checkUnavailablePictureOtp, but keyed on an empty URL instead of an empty name.
     */
    protected static void checkUnavailableUrlOtp(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (ResponsePicture picture : list) {
            String pu = picture.getUrl();
            String ot = picture.getOtpFlag();

            if (TextUtils.isEmpty(pu)) {
                if(!TextUtils.isEmpty(ot) && Integer.valueOf(ot) != 0) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Item codes must be unique within one interface detail; a repeat in a different detail is
     * allowed. Details with a null list or fewer than two items are skipped, and the detail list
     * itself must be non-null.
     */
    protected static void checkItemCodesUnique(ResponseAvailable available) throws OtpException {
        if (available == null)
            return;

        List<ResponseInterfaceDetail> detailList = available.getInterfaceDetailList();
        for (ResponseInterfaceDetail detail : detailList) {
            List<ResponseItem> list = detail.getItemList();

            if (list == null || 1 >= list.size()) {
                continue;
            }

            Set<Integer> isSet = new HashSet<>();

            for (ResponseItem item : list) {
                if (!isSet.add(item.getInputItemCode())) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Checked only when both bounds are non-empty; a missing bound skips that method. Throws when
     * SecurityUtils.isVersionNotNewer(min, max) returns false.
     */
    protected static void checkAndroidVersionRange(ResponseBiometricsInf biometricsInf) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> list = biometricsInf.getBiometricsMethodInf();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (ResponseBiometricsMethodInf method : list) {
            String minVer = method.getAndroidMinVersion();
            String maxVer = method.getAndroidMaxVersion();

            if (!TextUtils.isEmpty(minVer) && !TextUtils.isEmpty(maxVer)) {
                if (!SecurityUtils.isVersionNotNewer(minVer, maxVer)) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Applies only when the list has exactly one entry, whose name must be pic1.png. Other sizes
     * pass here and are left to the two- and three-picture checks.
     */
    protected static void checkSinglePicture(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        if(list.size() == 1) {
            if(!"pic1.png".equals(list.get(0).getPicName())) {
                throw new OtpException();
            }
        }
    }

    /**
     * Priorities must be unique within one interface detail, on the same rules as
     * checkItemCodesUnique.
     */
    protected static void checkErrorPriorityUnique(ResponseAvailable available) throws OtpException {
        if (available == null)
            return;

        List<ResponseInterfaceDetail> detailList = available.getInterfaceDetailList();
        for (ResponseInterfaceDetail detail : detailList) {
            List<ResponseErrorExtraction> list = detail.getErrorExtractionList();

            if (list == null || 1 >= list.size()) {
                continue;
            }

            Set<Integer> isSet = new HashSet<>();
            for (ResponseErrorExtraction extraction : list) {
                if (!isSet.add(extraction.getPriority())) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * The same check as the Android variant, but using the iOS bounds, and the exception carries a
     * message code.
     */
    protected static void checkIosVersionRange(ResponseBiometricsInf biometricsInf) throws OtpException {
        if (biometricsInf == null)
            throw new OtpException();

        List<ResponseBiometricsMethodInf> list = biometricsInf.getBiometricsMethodInf();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (ResponseBiometricsMethodInf method : list) {
            String minVer = method.getiOSMinVersion();
            String maxVer = method.getiOSMaxVersion();

            if (!TextUtils.isEmpty(minVer) && !TextUtils.isEmpty(maxVer)) {
                if (!SecurityUtils.isVersionNotNewer(minVer, maxVer)) {
                    throw new OtpException("AA18");
                }
            }
        }
    }

    /**
     * Exactly two entries must be pic1.png and pic2.png, each once. [pic1, pic1] fails on the
     * repeated add, and [pic1, pic3] fails the contains test.
     */
    protected static void checkTwoPictures(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        if(list.size() == 2) {
            Set<String> isSet = new HashSet<>();
            List<String> spic = new ArrayList<>();

            spic.add("pic1.png");
            spic.add("pic2.png");

            for (ResponsePicture picture : list) {
                String pn = picture.getPicName();
                if(!spic.contains(pn) || !isSet.add(pn)) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * Exactly three entries must be pic1.png, pic2.png and pic3.png, each once. Any other size
     * passes here.
     */
    protected static void checkThreePictures(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        if(list.size() == 3) {
            Set<String> isSet = new HashSet<>();
            List<String> spic = new ArrayList<>();

            spic.add("pic1.png");
            spic.add("pic2.png");
            spic.add("pic3.png");

            for (ResponsePicture picture : list) {
                String pn = picture.getPicName();
                if(!spic.contains(pn) || !isSet.add(pn)) {
                    throw new OtpException();
                }
            }
        }
    }

    /**
     * A picture with an empty name must also have an empty URL. A name of "" with any URL throws.
     */
    protected static void checkUnavailablePictureUrl(ResponseUnavailable unavailable) throws OtpException {
        if (unavailable == null)
            throw new OtpException();

        List<ResponsePicture> list = unavailable.getPictureList();

        if (list == null || list.isEmpty()) {
            return;
        }

        for (ResponsePicture picture : list) {
            String pn = picture.getPicName();
            String pu = picture.getUrl();

            if (TextUtils.isEmpty(pn)) {
                if(!TextUtils.isEmpty(pu)) {
                    throw new OtpException();
                }
            }
        }
    }
}
