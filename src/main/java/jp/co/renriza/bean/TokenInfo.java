/*
 * Holds one OTP token's display names, authentication modes, URLs, dates and nested info objects
 * as a mutable Serializable bean, with plain getters and setters for most fields. Three values,
 * ctf, serviceId and rsats, are kept as char arrays: each of their setters zeroes the array it
 * held before and then stores a fresh copy of the argument. destroy() zeroes and drops all three
 * arrays, and finalize() calls destroy() when the collector finalizes the object.
 * getNameAddCustomName() builds a display string from name and customName.
 */
package jp.co.renriza.bean;

import app.security.util.SecurityUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * OTPトークンJavaBean
 */
public class TokenInfo implements Serializable
{

    /**
     * 証明書期限状態
     */
    public enum ExpirationState
    {
        /**
         * 証明書 安全状態
         */
        ExpirationStateSafe,
        /**
         * 証明書更新が必要
         */
        ExpirationStateRequireCtfUpdate,
        /**
         * 証明書失効状態
         */
        ExpirationStateExpired
    }

    /**
     * ID
     */
    private Long id;

    /**
     * 表示用トークン名称
     */
    private String name;

    /**
     * アイコン用画像URL
     */
    private String imgUrl;

    /**
     * アイコン用画像URL(ダックレス時)
     */
    private String imgUrlDR;

    /**
     * 表示用カスタマイズ名称
     */
    private String customName;
    /**
     * 端末ID
     */
    private String deviceId;
    /**
     * 証明書フラグ
     */
    private String ctfFlg;
    /**
     * 使用認証
     */
    private String useAuthMode;
    /**
     * 交付認証
     */
    private String provideAuthMode;
    /**
     * 表示用PIN利用状態コード
     */
    private String pinMode;
    /**
     * 再同期要求認証方式
     */
    private String resynchAuthFlg;
    /**
     * 証明書
     */
    private char[] ctf;
    /**
     * サービスID
     */
    private char[] serviceId;
    /**
     * RSATSOTP
     */
    private char[] rsats;

    /**
     * 実身時URL（RAS用URL）
     */
    private String rasUrl;

    /**
     * 実身時URL（RAS用URL、ダックレス時）
     */
    private String rasUrlDR;

    /**
     * ダックレス設定有無
     */
    private String drFlgUrl;

    /*
     * OTPトークン数
     */
    private Long activateCount;

    /**
     * シリアル番号
     */
    private String serialNumber;

    /**
     * トークン取得日時
     */
    private Date beginDate;

    /**
     * 実身時更新日時
     */
    private Date ctfUpdateCheckStartDate;

    /**
     *  有効期限日時
     */
    private Date expirationDate;

    /**
     * 壊れたデータか判定フラグ
     */
    private boolean brokenDataFlg;
    /**
     * 画像情報リスト
     */
    private List<PictureInfo> picList;

    /**
     * バイオメトリクス情報
     */
    private BiometricsInfo biometricsInfo;
    /**
     * 問い合わせ情報
     */
    private InquiryInfo inquiryInfo;
    /**
     * Ui情報
     */
    private UiInfo uiInfo;
    /**
     * サービス情報
     */
    private BiometricsServiceInfo biometricsServiceInfo;

    /**
     * カスタムメッセージリスト
     */
    private List<CustomMessageInfo> customMessageList;
    
    /**
     * カスタムメッセージの表示日時
     */
    private Date messageDisplayDate;

    /**
     * コンストラクタ
     */
    public TokenInfo()
    {
    }

    /**
     * 吹き飛ばし
     */
    private void clearCtf()
    {
        // Each element is overwritten before the reference is dropped, so the old contents are
        // gone from the array object itself. Anyone still holding the array from getCtf() sees
        // only zeros afterwards. A null field makes this a no-op, so repeated calls do nothing
        // more.
        if(this.ctf != null)
        {
            for(int i = 0 ; i < this.ctf.length ; i ++ )
            {
                this.ctf[i] = 0;
            }
            // Nulling the field after zeroing makes getCtf() return null instead of an all-zero
            // array of the old length.
            this.ctf = null;
        }
    }

    /**
     * 吹き飛ばし
     */
    private void clearRsats()
    {
        // Same zero-then-null sequence as clearCtf, applied to rsats; setRsats() and destroy()
        // both depend on it.
        if(this.rsats != null)
        {
            for(int i = 0 ; i < this.rsats.length ; i ++ )
            {
                this.rsats[i] = 0;
            }
            this.rsats = null;
        }
    }

    /**
     * 吹き飛ばし
     */
    private void clearServiceId()
    {
        // Same zero-then-null sequence as clearCtf, applied to serviceId; setServiceId() and
        // destroy() both depend on it.
        if(this.serviceId != null)
        {
            for(int i = 0 ; i < this.serviceId.length ; i ++ )
            {
                this.serviceId[i] = 0;
            }
            this.serviceId = null;
        }
    }

    /**
     * 吹き飛ばし
     */
    public void destroy()
    {
        // Only the three char-array fields are cleared, each ending as null; String, Date, List
        // and nested-object fields keep their values. A later setCtf, setServiceId or setRsats can
        // fill them again.
        this.clearServiceId();
        this.clearCtf();
        this.clearRsats();
    }

    /**
     * ガベージコレクタ呼出
     */
    @Override
    protected void finalize() throws Throwable
    {
        // super.finalize() runs first and destroy() sits in finally, so the arrays are still
        // zeroed if the superclass call throws.
        try
        {
            super.finalize();
        }
        finally
        {
            this.destroy();
        }
    }

    /**
     * getBeginDate
     * @return beginDate
     */
    public Date getBeginDate()
    {
        // Returns the stored Date object itself, not a copy, so a caller that mutates it changes
        // this bean's value. The same holds for the other Date, List and nested-object getters and
        // setters.
        return beginDate;
    }

    /**
     * getBiometricsInfo
     * @return biometricsInfo
     */
    public BiometricsInfo getBiometricsInfo()
    {
        return biometricsInfo;
    }

    /**
     * getBiometricsServiceInfo
     * @return biometricsServiceInfo
     */
    public BiometricsServiceInfo getBiometricsServiceInfo()
    {
        return biometricsServiceInfo;
    }

    /**
     * getBrokenDataFlg
     * @return brokenDataFlg
     */
    public boolean getBrokenDataFlg()
    {
        return brokenDataFlg;
    }

    /**
     * 証明書を取得します。
     * @return 証明書
     */
    public char[] getCtf()
    {
        // Returns the internal array, not a copy. Writes through it change the bean's value, and a
        // caller keeping it sees its contents turn to zeros when setCtf() or destroy() runs.
        return ctf;
    }

    /**
     * getCtfFlg
     * @return ctfFlg
     */
    public String getCtfFlg()
    {
        return ctfFlg;
    }

    /**
     * getCtfUpdateCheckStartDate
     * @return ctfUpdateCheckStartDate
     */
    public Date getCtfUpdateCheckStartDate()
    {
        return ctfUpdateCheckStartDate;
    }

    /**
     * getcustomMessageList
     * @return customMessageList
     */
    public List<CustomMessageInfo> getCustomMessageList()
    {
        return customMessageList;
    }

    /**
     * getCustomName
     * @return customName
     */
    public String getCustomName()
    {
        return customName;
    }

    /**
     * getDRFlgUrl
     * @return drFlgUrl
     */
    public String getDRFlgUrl()
    {
        return drFlgUrl;
    }

    /**
     * getDeviceId
     * @return deviceId
     */
    public String getDeviceId()
    {
        return deviceId;
    }

    /**
     * getExpirationDate
     * @return expirationDate
     */
    public Date getExpirationDate()
    {
        return expirationDate;
    }

    /**
     * getId
     * @return id
     */
    public Long getId()
    {
        return id;
    }

    /**
     * getImgUrl
     * @return imgUrl
     */
    public String getImgUrl()
    {
        return imgUrl;
    }

    /**
     * getImgUrlDR
     * @return imgUrlDR
     */
    public String getImgUrlDR()
    {
        return imgUrlDR;
    }

    /**
     * getInquiryInfo
     * @return inquiryInfo
     */
    public InquiryInfo getInquiryInfo()
    {
        return inquiryInfo;
    }

    /**
     * getMessageDisplayDate
     * @return messageDisplayDate
     */
    public Date getMessageDisplayDate()
    {
        return messageDisplayDate;
    }
    
    /**
     * getName
     * @return name
     */
    public String getName()
    {
        return name;
    }

    /**
     * getNameAddCustomName
     * @return nameAddCustomName
     */
    public String getNameAddCustomName()
    {
        // A name that SecurityUtils.isNullOrEmpty accepts yields "" even when customName is set,
        // so a custom name is never shown on its own.
        if(SecurityUtils.isNullOrEmpty(name)){
            return "";
        }else if(customName == null){
            // Only a null customName drops the suffix. An empty customName still gets the
            // separating space: name "Token" with customName "" gives "Token ".
            return name;
        }

        // Example: name "Token" with customName "Home" gives "Token Home".
        return name + " " + customName;
    }

    /**
     * getPicList
     * @return picList
     */
    public List<PictureInfo> getPicList()
    {
        return picList;
    }

    /**
     * getPinMode
     * @return pinMode
     */
    public String getPinMode()
    {
        return pinMode;
    }

    /**
     * getProvideAuthMode
     * @return provideAuthMode
     */
    public String getProvideAuthMode()
    {
        return provideAuthMode;
    }

    /**
     * getRasUrl
     * @return rasUrl
     */
    public String getRasUrl()
    {
        return rasUrl;
    }

    /**
     * getRasUrlDR
     * @return rasUrlDR
     */
    public String getRasUrlDR()
    {
        return rasUrlDR;
    }

    /**
     * getResynchAuthFlg
     * @return resynchAuthFlg
     */
    public String getResynchAuthFlg()
    {
        return resynchAuthFlg;
    }

    /**
     * RSATSOTPを取得します。
     * @return rsatsotp
     */
    public char[] getRsats()
    {
        // Like getCtf(), hands out the internal array directly; it is zeroed by setRsats() and
        // destroy().
        return rsats;
    }

    /**
     * getSerialNumber
     * @return serialNumber
     */
    public String getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * サービスIDを取得します。
     * @return サービスID
     */
    public char[] getServiceId()
    {
        // Like getCtf(), hands out the internal array directly; it is zeroed by setServiceId() and
        // destroy().
        return this.serviceId;
    }

    /**
     * getUiInfo
     * @return uiInfo
     */
    public UiInfo getUiInfo()
    {
        return uiInfo;
    }

    /**
     * getUseAuthMode
     * @return useAuthMode
     */
    public String getUseAuthMode()
    {
        return useAuthMode;
    }

    /**
     * setBeginDate
     * @param beginDate beginDate
     */
    public void setBeginDate(final Date beginDate)
    {
        this.beginDate = beginDate;
    }

    /**
     * setBiometricsInfo
     * @param biometricsInfo biometricsInfo
     */
    public void setBiometricsInfo(final BiometricsInfo biometricsInfo)
    {
        this.biometricsInfo = biometricsInfo;
    }

    /**
     * setBiometricsServiceInfo
     * @param biometricsServiceInfo biometricsServiceInfo
     */
    public void setBiometricsServiceInfo(final BiometricsServiceInfo biometricsServiceInfo)
    {
        this.biometricsServiceInfo = biometricsServiceInfo;
    }

    /**
     * setBrokenDataFlg
     * @param brokenDataFlg brokenDataFlg
     */
    public void setBrokenDataFlg(final boolean brokenDataFlg)
    {
        this.brokenDataFlg = brokenDataFlg;
    }

    /**
     * 証明書をセットします。
     * @param ctf 証明書
     */
    public void setCtf(final char[] ctf)
    {
        // The previously held array is wiped before it is replaced, so the old certificate chars
        // do not stay in it. A null argument therefore leaves the field null after clearing.
        clearCtf();
        if(ctf != null){
            // Copies element by element into a new array of the argument's length, e.g. a 3-char
            // input gives a separate 3-char array. The caller's array is not zeroed and stays the
            // caller's to clear.
            this.ctf = new char[ctf.length];
            for(int i = 0; i < ctf.length; i++){
                this.ctf[i] = ctf[i];
            }
        }
    }

    /**
     * setCtfFlg
     * @param ctfFlg ctfFlg
     */
    public void setCtfFlg(final String ctfFlg)
    {
        this.ctfFlg = ctfFlg;
    }

    /**
     * setCtfUpdateCheckStartDate
     * @param ctfUpdateCheckStartDate ctfUpdateCheckStartDate
     */
    public void setCtfUpdateCheckStartDate(final Date ctfUpdateCheckStartDate)
    {
        this.ctfUpdateCheckStartDate = ctfUpdateCheckStartDate;
    }

    /**
     * setCustomMessageList
     * @param customMessageList customMessageList
     */
    public void setCustomMessageList(final List<CustomMessageInfo> customMessageList)
    {
        this.customMessageList = customMessageList;
    }

    /**
     * setCustomName
     * @param customName customName
     */
    public void setCustomName(final String customName)
    {
        // getNameAddCustomName() treats null and empty differently here: null omits the suffix,
        // while "" adds a trailing space.
        this.customName = customName;
    }

    /**
     * setDRFlgUrl
     * @param drFlgUrl drFlgUrl
     */
    public void setDRFlgUrl(final String drFlgUrl)
    {
        this.drFlgUrl = drFlgUrl;
    }

    /**
     * setDeviceId
     * @param deviceId deviceId
     */
    public void setDeviceId(final String deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * setExpirationDate
     * @param expirationDate expirationDate
     */
    public void setExpirationDate(final Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    /**
     * setId
     * @param id id
     */
    public void setId(final Long id)
    {
        this.id = id;
    }

    /**
     * setImgUrl
     * @param imgUrl imgUrl
     */
    public void setImgUrl(final String imgUrl)
    {
        this.imgUrl = imgUrl;
    }

    /**
     * setImgUrlDR
     * @param imgUrlDR imgUrlDR
     */
    public void setImgUrlDR(final String imgUrlDR)
    {
        this.imgUrlDR = imgUrlDR;
    }

    /**
     * setInquiryInfo
     * @param inquiryInfo inquiryInfo
     */
    public void setInquiryInfo(final InquiryInfo inquiryInfo)
    {
        this.inquiryInfo = inquiryInfo;
    }

    /**
     * setMessageDisplayDate
     * @param messageDisplayDate messageDisplayDate
     */
    public void setMessageDisplayDate(final Date messageDisplayDate)
    {
        this.messageDisplayDate = messageDisplayDate;
    }
    /**
     * setName
     * @param name name
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * setPicList
     * @param picList picList
     */
    public void setPicList(final List<PictureInfo> picList)
    {
        this.picList = picList;
    }

    /**
     * setPinMode
     * @param pinMode pinMode
     */
    public void setPinMode(final String pinMode)
    {
        this.pinMode = pinMode;
    }

    /**
     * setProvideAuthMode
     * @param provideAuthMode provideAuthMode
     */
    public void setProvideAuthMode(final String provideAuthMode)
    {
        this.provideAuthMode = provideAuthMode;
    }

    /**
     * setRasUrl
     * @param rasUrl rasUrl
     */
    public void setRasUrl(final String rasUrl)
    {
        this.rasUrl = rasUrl;
    }

    /**
     * setRasUrlDR
     * @param rasUrlDR rasUrlDR
     */
    public void setRasUrlDR(final String rasUrlDR)
    {
        this.rasUrlDR = rasUrlDR;
    }

    /**
     * setResynchAuthFlg
     * @param resynchAuthFlg resynchAuthFlg
     */
    public void setResynchAuthFlg(final String resynchAuthFlg)
    {
        this.resynchAuthFlg = resynchAuthFlg;
    }

    /**
     * RSATSOTPをセットします。
     * @param rsats RSATSOTP
     */
    public void setRsats(final char[] rsats)
    {
        // Zeroes and drops the old RSATSOTP array first; a null argument leaves the field null.
        clearRsats();
        if(rsats != null){
            // Stores a fresh copy of the argument's length; later clearing touches only this copy,
            // not the caller's array.
            this.rsats = new char[rsats.length];
            for(int i = 0; i < rsats.length; i++){
                this.rsats[i] = rsats[i];
            }
        }
    }

    /**
     * setSerialNumber
     * @param serialNumber serialNumber
     */
    public void setSerialNumber(final String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    /**
     * サービスIDをセットします。
     * @param serviceId サービスID
     */
    public void setServiceId(final char[] serviceId)
    {
        // Zeroes and drops the old service ID array first; a null argument leaves the field null.
        clearServiceId();
        if(serviceId != null){
            // Stores a fresh copy of the argument's length, so the bean and the caller each hold
            // an array the other's clearing does not touch.
            this.serviceId = new char[serviceId.length];
            for(int i = 0; i < serviceId.length; i++){
                this.serviceId[i] = serviceId[i];
            }
        }
    }

    /**
     * setUiInfo
     * @param uiInfo uiInfo
     */
    public void setUiInfo(final UiInfo uiInfo)
    {
        this.uiInfo = uiInfo;
    }

    /**
     * setUseAuthMode
     * @param useAuthMode useAuthMode
     */
    public void setUseAuthMode(final String useAuthMode)
    {
        this.useAuthMode = useAuthMode;
    }

}
