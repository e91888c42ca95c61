/*
 * Fetches the biometrics service information for one token in the background and hands it to a
 * LoginResultListener. doInBackground sends an XML request through the ServerUrlConfig and reads
 * the reply stream. execAddServiceRequest then parses the reply into addServiceResponse, validates
 * it with checkAddServiceResponse, and converts it with buildBiometricsInfo, which also downloads
 * every listed picture. buildBiometricsInfo fills the service, limit and message fields, and
 * onFinished reports them or an error code, then clears all four fields. The calls must run in
 * this order, because each step reads state written by the one before.
 */
package jp.co.renriza.biometrics;

import android.app.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.common.util.StringUtils;
import app.security.util.SecurityUtils;
import jp.co.renriza.R;
import jp.co.renriza.auth.LoginResultListener;
import jp.co.renriza.bean.BiometricsBlacklistInfo;
import jp.co.renriza.bean.BiometricsLabelInfo;
import jp.co.renriza.bean.BiometricsLimitInfo;
import jp.co.renriza.bean.BiometricsPictureInfo;
import jp.co.renriza.bean.BiometricsServiceInfo;
import jp.co.renriza.bean.BiometricsVersionInfo;
import jp.co.renriza.bean.CustomMessageInfo;
import jp.co.renriza.bean.InterfaceDetailInfo;
import jp.co.renriza.bean.InterfaceErrorInfo;
import jp.co.renriza.bean.InterfaceInfo;
import jp.co.renriza.bean.InterfaceInputItemInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.xmlrequest.RequestAddServiceInfo;
import jp.co.renriza.bean.xmlresponse.ResponseAddServiceInfo;
import jp.co.renriza.bean.xmlresponse.ResponseAddServiceInfoBody;
import jp.co.renriza.bean.xmlresponse.ResponseAvailable;
import jp.co.renriza.bean.xmlresponse.ResponseBiometricsInf;
import jp.co.renriza.bean.xmlresponse.ResponseBiometricsMethodInf;
import jp.co.renriza.bean.xmlresponse.ResponseCustomMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseErrorExtraction;
import jp.co.renriza.bean.xmlresponse.ResponseInterface;
import jp.co.renriza.bean.xmlresponse.ResponseInterfaceDetail;
import jp.co.renriza.bean.xmlresponse.ResponseItem;
import jp.co.renriza.bean.xmlresponse.ResponseLabelInf;
import jp.co.renriza.bean.xmlresponse.ResponseMessageInf;
import jp.co.renriza.bean.xmlresponse.ResponseModel;
import jp.co.renriza.bean.xmlresponse.ResponsePicture;
import jp.co.renriza.bean.xmlresponse.ResponseUnavailable;
import jp.co.renriza.common.BaseActivity;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.utils.CipherUtils;
import jp.co.renriza.utils.ServerUrlConfig;
import jp.co.renriza.utils.TokenDataHelper;

import org.xml.sax.SAXException;

/**
 * In onFinished a null error counts as success, so every method in the chain returns null when it
 * has nothing to report and an OtpException carrying a code string when it fails.
 */
public class GetBiometricsInfoTask extends NetworkRequest {

	/**
	 * Supplies resources and assets for the request and schema check, and the app version sent
	 * with each picture download.
	 */
	private final BaseActivity activity2;
	private final LoginResultListener listener;
	private final TokenInfo tokenInfo;
	/**
	 * Provides the reply stream for the main request and the base URL for pictures, so it must
	 * stay open until buildBiometricsInfo has finished.
	 */
	private final ServerUrlConfig downloader;

	/**
	 * Set by buildBiometricsInfo and read by onFinished on success; it stays null if any picture
	 * download fails, because it is assigned only after every picture is fetched.
	 */
	private BiometricsServiceInfo serviceInfo;
	private BiometricsLimitInfo limitInfo;
	private List<CustomMessageInfo> customMessageList;
	/**
	 * Written by execAddServiceRequest after parsing and read back by buildBiometricsInfo, so
	 * building must never run before a successful parse.
	 */
	private ResponseAddServiceInfo addServiceResponse;

	/**
	 * The dialog goes only to the superclass; this class keeps the other four arguments for later
	 * use.
	 */
	public GetBiometricsInfoTask(final BaseActivity activity, final LoginResultListener listener, final TokenInfo tokenInfo, ProgressDialog dialog, final ServerUrlConfig downloader) {
		super(activity, dialog);

		this.activity2 = activity;
		this.listener = listener;
		this.tokenInfo = tokenInfo;
		this.downloader = downloader;
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		// Resolved outside the try, so a missing string resource is not turned into the AA00 code
		// below.
		String processKind = activity2.getResources().getString(R.string.XML_VERSION_GET_BIOMETRICS_INFO);

		try {
			// サービスIDを複製
			String serviceId = String.valueOf(tokenInfo.getServiceId().clone());

			// リクエスト情報を生成
			RequestAddServiceInfo requestInfo = new RequestAddServiceInfo();// 生体追加サービス認証情報要求
			// The head is built from the activity and the same token whose service id goes into
			// the request parameters.
			requestInfo.setRequestHead(TokenDataHelper.buildRequestHead(activity2, tokenInfo));

			// リクエストパラメータを生成
			String requestXml = requestInfo.toXml();
			// The parameters join the fixed value "18", the service id, the process kind and the
			// request XML into one map for the downloader.
			HashMap<String, String> requestParams = SecurityUtils.buildRequestParams("18", serviceId, processKind, requestXml);

			// 通信リクエストを実行
			int resultOrdinal = requestWithParams(downloader, requestParams).ordinal();

			// 通信リクエストの結果を判定
			if (resultOrdinal == 1) {
				// Ordinal 1 is reported as AA00, the same code as an exception thrown while
				// building or sending the request.
				return new OtpException("AA00");
			}
			if (resultOrdinal == 2) {
				// Ordinal 2 ends the task with a null result, so onFinished takes its success
				// branch while serviceInfo, limitInfo and customMessageList are still unset.
				return null;
			}
		} catch (Exception e) {
			// Covers head building, XML serialisation, parameter building and the request itself,
			// so a failure in any of them reports AA00.
			return new OtpException("AA00");
		}

		// 通信がキャンセルされた場合は終了
		if (isCancelled()) {
			// A plain Exception is used rather than an OtpException, so onFinished calls neither
			// listener method for a cancelled task.
			return new Exception();
		}

		// 追加サービス認証情報を取得
		try {
			// Reads the reply only after the cancel check, so a cancelled task never parses or
			// downloads anything.
			return execAddServiceRequest(downloader.getInputStream());
		} finally {
			// The downloader is released only after execAddServiceRequest returns, on every path,
			// because the picture downloads inside buildBiometricsInfo still read getCurrentImgUrl.
			if (downloader != null) {
				downloader.release();
			}
		}
	}


	/**
	 * 追加サービス認証を実行
	 *
	 * @param inputStream 入力ストリーム
	 * @return 例外情報
	 */
	private OtpException execAddServiceRequest(final InputStream inputStream) {
		// ストリームを文字列に変換
		String responseXml;
		try {
			// The whole reply is read into a string first, because it is used twice: once for the
			// schema check and once for parsing.
			responseXml = TokenDataHelper.readStreamAsString(inputStream);
		} catch (IOException e) {
			return new OtpException("A999");
		}

		// XMLスキーマチェック
		try {
			// Checks the reply against the bundled schema before any bean is built. A schema
			// violation gives AA17, while an I/O error while reading the schema gives A999.
			SecurityUtils.validateXmlAgainstSchema(activity2.getResources().getAssets(), "fc15-01.xsd", responseXml);
		} catch (IOException e) {
			return new OtpException("A999");
		} catch (SAXException e) {
			return new OtpException("AA17");
		}

		// レスポンス情報取得
		try {
			// Any parse failure maps to A999, the same code as a failure to read the stream.
			addServiceResponse = SecurityUtils.readXml(ResponseAddServiceInfo.class, responseXml);
		} catch (Exception e) {
			return new OtpException("A999");
		}

		// エラーコードチェック
		String resultCode = addServiceResponse.getHead().getResult();

		// A head result other than "OK" stops processing before any content check, and the error
		// code is built from the "SA" prefix and the server's own result string.
		if (!"OK".equals(resultCode)) {
			return new OtpException(StringUtils.buildErrorCode("SA", resultCode));
		}

		// レスポンス内容チェック
		try {
			// Any failure here is re-created with the same message, which is the section code
			// chosen inside checkAddServiceResponse.
			checkAddServiceResponse(addServiceResponse);
		} catch (OtpException e) {
			return new OtpException(e.getMessage());
		}

		// レスポンス情報をセット
		try {
			// Runs only after every content check has passed, so the conversion can rely on what
			// those checks require.
			buildBiometricsInfo();
		} catch (OtpException e) {
			return new OtpException(e.getMessage());
		}

		// A null return tells onFinished to report success with the fields that
		// buildBiometricsInfo has just set.
		return null;
	}


	/**
	 * リスポンス情報チェック
	 */
	private void checkAddServiceResponse(final ResponseAddServiceInfo response) throws OtpException {

		// レスポンスBody情報
		ResponseAddServiceInfoBody responseInfoBody = response.getBody();

		// レスポンスBody情報の存在チェック
		if (responseInfoBody == null) {
			// A missing body fails here, before any of the later checks that call getBody again.
			throw new OtpException("AA18");
		}

		// 生体処理情報
		ResponseBiometricsInf responseBiometricsInf = responseInfoBody.getBiometricsInf();
		{
			// 生体方式情報一覧
			List<ResponseBiometricsMethodInf> responseBioMethodInfList = responseBiometricsInf.getBiometricsMethodInf();

			// 生体方式情報一覧が空でないか
			if (responseBioMethodInfList != null) {
				// 生体方式情報一覧
				for (ResponseBiometricsMethodInf biometricsMethodInf : responseBioMethodInfList) {
					// 生体方式情報のブラックリストが空でないか
					Collection<ResponseModel> list = biometricsMethodInf.getBlacklist();
					// Blacklist entries may be null or missing; only entries that are present have
					// their text checked, and each text must pass the ASCII validator.
					if (list != null) {
						for (ResponseModel model : list) {
							if (model != null) {
								// 識別情報の文字列取得
								String target = model.getText();

								// 識別情報をチェック
								try {
									TokenInfoValidator.validateAsciiText(target);
								} catch (OtpException e) {
									// The validator's own message is dropped, and every failure in
									// the biometrics section is reported as AA18.
									throw new OtpException("AA18");
								}
							}
						}
					}
				}
			}
		}

		// 使用不可情報
		ResponseUnavailable responseUnavailablePicture = StringUtils.getUnavailableResponse(response);
		{
			try {
				// Runs even when there is no unavailable element; what it does with a null input
				// is up to the validator.
				TokenInfoValidator.validateUnavailablePictures(responseUnavailablePicture);
			} catch (OtpException e) {
				throw new OtpException("AA19");
			}
		}

		// Availableタグ
		ResponseAvailable responseAvailable = StringUtils.getAvailableResponse(response);
		// Every check in this block needs the Available element, so a reply without it skips all
		// of them.
		if (responseAvailable != null) {
			// 生体機能テーブル
			try {
				TokenInfoValidator.validatePictureUrls(responseAvailable);
			} catch (OtpException e) {
				// Each group of checks throws the first code it hits. For example, if the label
				// check fails before the interface checks run, the caller sees AA21 and never
				// AA22.
				throw new OtpException("AA20");
			}

			// 表示文字列情報
			try {
				TokenInfoValidator.validateOtpLoginLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}
			try {
				TokenInfoValidator.validateBioLoginLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}
			try {
				TokenInfoValidator.validateSettingLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}
			try {
				TokenInfoValidator.validateSettingShortLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}
			try {
				TokenInfoValidator.validateUnsettingLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}
			try {
				TokenInfoValidator.validateDescriptionLabel(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA21");
			}

			// インターフェース情報チェック
			try {
				// URLs, added headers and post data all share the interface-information code AA22.
				TokenInfoValidator.validateUrls(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA22");
			}
			try {
				TokenInfoValidator.validateAddHeaders(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA22");
			}
			try {
				TokenInfoValidator.validatePostData(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA22");
			}

			// インターフェース詳細情報チェック
			try {
				// Nine detail checks run in a fixed order, and every one of them maps to AA23.
				TokenInfoValidator.validateSuccessConditions(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateSuccessMessages(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateLoginIdConditions(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateUnknownMessages(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateConnectionErrorMessages(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateItemLabels(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateItemRegexes(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateConditions(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
			try {
				TokenInfoValidator.validateErrorMessages(responseAvailable);
			} catch (OtpException e) {
				throw new OtpException("AA23");
			}
		}

		// 生体認証メッセージ情報
		ResponseCustomMessageInf responseCustomMessageInf = response.getBody().getCustomMessageInf();
		{
			// メッセージ情報チェック
			try {
				// Length and format share one try, so a failure in either gives AA24 and the
				// format check is skipped after a length failure.
				TokenInfoValidator.validateMessageIdLength(responseCustomMessageInf);
				TokenInfoValidator.validateMessageIdFormat(responseCustomMessageInf);
			} catch (OtpException e) {
				throw new OtpException("AA24");
			}
			try {
				TokenInfoValidator.validateMessageTexts(responseCustomMessageInf);
			} catch (OtpException e) {
				throw new OtpException("AA24");
			}
		}

		// 結果がOKなのにBodyがない場合
		String localStatus = response.getHead().getResult();
		ResponseAddServiceInfoBody localBody = response.getBody();
		// The head result and the body presence are checked against each other here, and either
		// mismatch gives AA18.
		if ("OK".equals(localStatus) && localBody == null) {
			throw new OtpException("AA18");
		}

		// 結果がOK以外なのにBodyがある場合
		{
			String statusCode = response.getHead().getResult();
			ResponseAddServiceInfoBody respBody2 = response.getBody();
			if (!"OK".equals(statusCode) && respBody2 != null) {
				throw new OtpException("AA18");
			}
		}

		// 生体処理情報
		try {
			// Catches Exception rather than OtpException, so any runtime error inside these
			// uniqueness and version-range checks also becomes AA18.
			ResponseValidator.checkBiometricsCodesUnique(response.getBody().getBiometricsInf());
		} catch (Exception e) {
			throw new OtpException("AA18");
		}
		try {
			ResponseValidator.checkModelTextUnique(response.getBody().getBiometricsInf());
		} catch (Exception e) {
			throw new OtpException("AA18");
		}
		try {
			ResponseValidator.checkAndroidVersionRange(response.getBody().getBiometricsInf());
		} catch (Exception e) {
			throw new OtpException("AA18");
		}
		try {
			ResponseValidator.checkIosVersionRange(response.getBody().getBiometricsInf());
		} catch (Exception e) {
			throw new OtpException("AA18");
		}

		// 該当生体方式なし
		try {
			// The six checks on the unavailable element all report AA19; each one fetches that
			// element again from the response.
			ResponseValidator.checkUnavailablePictureUrl(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}
		try {
			ResponseValidator.checkUnavailablePictureOtp(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}
		try {
			ResponseValidator.checkUnavailableUrlOtp(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}
		try {
			ResponseValidator.checkSinglePicture(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}
		try {
			ResponseValidator.checkTwoPictures(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}
		try {
			ResponseValidator.checkThreePictures(StringUtils.getUnavailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA19");
		}

		// 生体認証メソッド
		try {
			// These checks compare the method list with the Available element, which may be null
			// here because no null guard surrounds them.
			ResponseValidator.checkBiometricsAvailability(response.getBody().getBiometricsInf(), StringUtils.getAvailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA18");
		}
		try {
			ResponseValidator.checkValidMethodNeedsAvailable(response.getBody().getBiometricsInf(), StringUtils.getAvailableResponse(response));
		} catch (Exception e) {
			throw new OtpException("AA18");
		}

		// 生体機能テーブル
		if (StringUtils.getAvailableResponse(response) != null) {
			try {
				// The login picture and picture URL checks run only when Available exists, and
				// both report AA20.
				ResponseValidator.checkLoginPicture(StringUtils.getAvailableResponse(response));
			} catch (Exception e) {
				throw new OtpException("AA20");
			}
			try {
				ResponseValidator.checkPictureUrlOtp(StringUtils.getAvailableResponse(response));
			} catch (Exception e) {
				throw new OtpException("AA20");
			}
		}

		// インターフェース情報
		if (StringUtils.getAvailableResponse(response) != null) {
			try {
				// Unique item codes and unique error priorities are enforced here and reported as
				// AA23, the same code as the earlier detail checks.
				ResponseValidator.checkItemCodesUnique(StringUtils.getAvailableResponse(response));
			} catch (Exception e) {
				throw new OtpException("AA23");
			}
			try {
				ResponseValidator.checkErrorPriorityUnique(StringUtils.getAvailableResponse(response));
			} catch (Exception e) {
				throw new OtpException("AA23");
			}
		}

		// 生体認証メッセージ情報
		try {
			// Message ids must be unique; a failure gives AA24, the code used by the earlier
			// message checks.
			ResponseValidator.checkMessageIdsUnique(response.getBody().getCustomMessageInf());
		} catch (Exception e) {
			throw new OtpException("AA24");
		}
	}


	/**
	 * 生体情報をセット
	 *
	 * @throws OtpException
	 */
	private void buildBiometricsInfo() throws OtpException {
		// 生体認証サービス認証情報を生成
		BiometricsServiceInfo bioServiceInfo = new BiometricsServiceInfo();
		// The token id links the built service info back to the token that was used for the
		// request.
		bioServiceInfo.setTokenInfoId(tokenInfo.getId());

		// 生体方式コードリスト整形
		List<String> codeList = new ArrayList<>();

		List<ResponseBiometricsMethodInf> respBioMethodInfList = addServiceResponse.getBody().getBiometricsInf().getBiometricsMethodInf();
		// Only methods whose validity equals 1 add their code. For example, three methods with
		// validity 1, 0 and 1 give a list of two codes; a null or empty method list gives an empty
		// list, never null.
		if (respBioMethodInfList != null && !respBioMethodInfList.isEmpty()) {
			// 生体方式コードリスト（中身） 生体方式コードを入れる
			for (ResponseBiometricsMethodInf methodInf : respBioMethodInfList) {
				// 利用可能の場合、生体方式コードリストに追加
				if (methodInf.getValidity() == 1) {
					codeList.add(methodInf.getBiometricsCode());
				}
			}
		}
		bioServiceInfo.setBioCodeList(codeList);

		// 生体機能開放配画像データリスト整形
		List<BiometricsPictureInfo> picList;
		ResponseAvailable available = StringUtils.getAvailableResponse(addServiceResponse);
		// A reply without Available leaves the picture list null rather than empty.
		if (available == null) {
			picList = null;
		} else {
			picList = new ArrayList<>();

			// 生体機能開放配画像データリスト（中身） データを生体方式情報に入れる
			for (ResponsePicture picInfo : available.getPictureList()) {
				BiometricsPictureInfo picInfo2 = new BiometricsPictureInfo();

				// ファイル名, URL, OTP追加フラグをセット
				picInfo2.setFilename(picInfo.getPicName());
				picInfo2.setUrl(picInfo.getUrl());
				picInfo2.setOtpAddFlg(picInfo.getOtpFlag());

				// URLから画像データを取得
				InputStream pictureInputStream;
				try {
					// The address is the downloader's image base URL, then the service id, then
					// "/Android/", then the picture name. With a base ending in a slash, service
					// id 42 and picture a.png, the address ends in "/42/Android/a.png".
					String picUrl = downloader.getCurrentImgUrl();
					String serviceId = String.valueOf(tokenInfo.getServiceId());
					String picName = picInfo.getPicName();
					URL pictureUrl = new URL(picUrl + serviceId + "/Android/" + picName);

					// The task itself is passed along with the app version, so the stream opener
					// can consult the task.
					pictureInputStream = TokenDataHelper.openInputStream(pictureUrl, activity2.getAppObj().getAppVersion(), this);

					// 通信が中止された場合は処理を中断
					if (isCancelled() || pictureInputStream == null) {
						// Cancellation and a null stream both go through the catch, so they are
						// reported as AA00 just like a malformed URL or an I/O error.
						throw new Exception();
					}
				} catch (Exception e) {
					// One failed download aborts the whole build; no partial list is kept, and the
					// service field is not set.
					throw new OtpException("AA00");
				}

				// The bean reads its image data from the stream before the next picture is
				// requested.
				picInfo2.setImageDataFromStream(pictureInputStream);

				picList.add(picInfo2);
			}
		}
		bioServiceInfo.setBioPicList(picList);

		// 生体機能テーブル整形
		BiometricsLabelInfo labelInfo;
		{
			// Labels exist only with Available; without it the label info is null.
			if (available == null) {
				labelInfo = null;
			} else {
				labelInfo = new BiometricsLabelInfo(); // 生体機能テーブル（中身）

				ResponseLabelInf responseLabelInf = available.getLabelInf();
				labelInfo.setOtpLoginLabel(responseLabelInf.getOtpLoginLabel());
				labelInfo.setBioLoginLabel(responseLabelInf.getBioLoginLabel());
				labelInfo.setSettingShortLabel(responseLabelInf.getSettingShortLabel());
				labelInfo.setSettingLabel(responseLabelInf.getSettingLabel());
				labelInfo.setUnsettingLabel(responseLabelInf.getUnsettingLabel());
				labelInfo.setDescriptionLabel(responseLabelInf.getDescriptionLabel());
			}
		}
		bioServiceInfo.setBioLabelInfo(labelInfo);

		// インターフェース情報リスト整形
		List<InterfaceInfo> interfaceList = new ArrayList<>();
		if (available != null) {
			// インターフェース情報リスト（中身） 確定データを入れる
			for (ResponseInterface responseInterface : available.getInterfaceList()) {
				InterfaceInfo interfaceInfo = new InterfaceInfo();

				// インターフェース情報（中身） 受信データを入れる
				interfaceInfo.setInterfaceCode(responseInterface.getInterfaceCode());
				interfaceInfo.setMethod(responseInterface.getMethod());
				interfaceInfo.setUrl(responseInterface.getUrl());
				interfaceInfo.setAddHeader(responseInterface.getAddHeader());
				interfaceInfo.setPostData(responseInterface.getPostData());

				// インターフェースコードが一致する詳細情報
				for (ResponseInterfaceDetail responseInterfaceDetailInfo : available.getInterfaceDetailList()) {
					// The detail list is scanned in full for each interface. If several details
					// share the code, the last match overwrites the earlier ones; if none match,
					// the detail, input item and error lists stay unset.
					if (responseInterface.getInterfaceCode().equals(responseInterfaceDetailInfo.getInterfaceCode())) { // インターフェースコードが一致した場合のみセット
						InterfaceDetailInfo interfaceDetailInfo = new InterfaceDetailInfo();
						interfaceDetailInfo.setSuccessCondition(responseInterfaceDetailInfo.getSuccessCondition());
						interfaceDetailInfo.setSuccessMessage(responseInterfaceDetailInfo.getSuccessMessage());
						interfaceDetailInfo.setLoginIdCondition(responseInterfaceDetailInfo.getLoginIdCondition());
						interfaceDetailInfo.setUnknownMessage(responseInterfaceDetailInfo.getUnknownMessage());
						interfaceDetailInfo.setConnectionErrorMessage(responseInterfaceDetailInfo.getConnectionErrorMessage());
						interfaceInfo.setInterfaceDetailInfo(interfaceDetailInfo);

						// 入力項目情報リスト
						List<ResponseItem> inputItemListTmp = responseInterfaceDetailInfo.getItemList();
						List<InterfaceInputItemInfo> inputItemList;
						// A missing item list gives a null list rather than an empty one, so users
						// of the bean must check for null.
						if (inputItemListTmp == null) {
							inputItemList = null;
						} else {
							inputItemList = new ArrayList<>();
							// 入力項目情報リスト（中身）
							for (ResponseItem inputItem : inputItemListTmp) {
								InterfaceInputItemInfo interfaceInputItemInfo = new InterfaceInputItemInfo();

								// 入力項目情報（中身）
								interfaceInputItemInfo.setInputItemCode(inputItem.getInputItemCode());
								interfaceInputItemInfo.setLabel(inputItem.getLabel());
								interfaceInputItemInfo.setTypeCode(inputItem.getTypeCode());
								// The mask flag is stored as its string form, whatever its type in
								// the reply.
								interfaceInputItemInfo.setMaskFlag(String.valueOf(inputItem.getMaskFlag()));
								interfaceInputItemInfo.setRegex(inputItem.getRegex());
								inputItemList.add(interfaceInputItemInfo);
							}
						}
						interfaceInfo.setInputItemInfoList(inputItemList);


						// エラー抽出情報リスト
						List<ResponseErrorExtraction> errorInfoListTmp = responseInterfaceDetailInfo.getErrorExtractionList();
						List<InterfaceErrorInfo> errorInfoList;
						// A missing error extraction list is likewise kept as null.
						if (errorInfoListTmp == null) {
							errorInfoList = null;
						} else {
							errorInfoList = new ArrayList<>();
							// エラー抽出情報リスト（中身）
							for (ResponseErrorExtraction errorInfo : errorInfoListTmp) {
								InterfaceErrorInfo interfaceErrorInfo = new InterfaceErrorInfo();

								// エラー抽出情報（中身）
								interfaceErrorInfo.setPriority(errorInfo.getPriority());
								interfaceErrorInfo.setCondition(errorInfo.getCondition());
								interfaceErrorInfo.setMessage(errorInfo.getMessage());

								errorInfoList.add(interfaceErrorInfo);
							}
						}
						interfaceInfo.setErrorInfoList(errorInfoList);
					}
				}

				interfaceList.add(interfaceInfo);
			}
		}
		// The interface list is never null; without Available it is empty.
		bioServiceInfo.setInterfaceInfo(interfaceList);

		// 生体認証サービス認証情報をメンバ変数にセット
		this.serviceInfo = bioServiceInfo;

		// 生体追加サービス認証端末制限情報を生成
		BiometricsLimitInfo bioLimitInfo = new BiometricsLimitInfo();

		// ブラックリスト情報整形
		List<BiometricsBlacklistInfo> blackList = new ArrayList<>();

		// The method list is read again from the stored reply, so this part also depends on
		// addServiceResponse still being set.
		List<ResponseBiometricsMethodInf> responseBioMethodInfList = addServiceResponse.getBody().getBiometricsInf().getBiometricsMethodInf();

		if (responseBioMethodInfList != null) {
			// 生体方式情報一覧
			for (ResponseBiometricsMethodInf biometricsMethodInf : responseBioMethodInfList) {
				// 生体方式情報の機種情報が空でないか
				ArrayList<ResponseModel> list = biometricsMethodInf.getModel();
				// One blacklist entry is made for each model, paired with its method's code. A
				// method with two models gives two entries, and a method with no model list gives
				// none.
				if (list != null) {
					for (ResponseModel model : list) {
						BiometricsBlacklistInfo blacklistInfo = new BiometricsBlacklistInfo();
						blacklistInfo.setBiometricsCode(biometricsMethodInf.getBiometricsCode());
						blacklistInfo.setModel(model.getText());

						blackList.add(blacklistInfo);
					}
				}
			}
		}
		bioLimitInfo.setBioBlacklistInfoList(blackList);

		// 対象バージョン情報リスト整形
		List<BiometricsVersionInfo> versionList = new ArrayList<>();

		List<ResponseBiometricsMethodInf> responseBioMethodInfList2 = addServiceResponse.getBody().getBiometricsInf().getBiometricsMethodInf();
		if (responseBioMethodInfList2 != null) {
			// 生体方式情報一覧
			for (ResponseBiometricsMethodInf biometricsMethodInf : responseBioMethodInfList2) {
				// One version entry is added for every method, whatever its validity, carrying
				// both the Android and the iOS bounds.
				BiometricsVersionInfo versionInfo = new BiometricsVersionInfo();
				versionInfo.setBiometricsCode(biometricsMethodInf.getBiometricsCode());
				versionInfo.setAndroidMinVersion(biometricsMethodInf.getAndroidMinVersion());
				versionInfo.setAndroidMaxVersion(biometricsMethodInf.getAndroidMaxVersion());
				versionInfo.setIosMinVersion(biometricsMethodInf.getiOSMinVersion());
				versionInfo.setIosMaxVersion(biometricsMethodInf.getiOSMaxVersion());

				versionList.add(versionInfo);
			}
		}
		bioLimitInfo.setBioVersionInfoList(versionList);

		// 生体追加サービス認証端末制限情報をメンバ変数にセット
		this.limitInfo = bioLimitInfo;

		// 生体認証メッセージ情報リスト整形
		List<CustomMessageInfo> customMessageInfoList = new ArrayList<>();

		// The message container is read without a null guard, and its list may be null or empty,
		// which leaves the message list empty.
		List<ResponseMessageInf> messageInfs = addServiceResponse.getBody().getCustomMessageInf().getMessageInfList();
		// 生体認証メッセージ情報リストが空でないか
		if (messageInfs != null && !messageInfs.isEmpty()) {
			for (ResponseMessageInf message : messageInfs) {
				CustomMessageInfo customMessageInfo = new CustomMessageInfo();
				customMessageInfo.setMessageId(message.getMessageId());
				customMessageInfo.setMessage(message.getMessage());

				customMessageInfoList.add(customMessageInfo);
			}
		}

		// 生体認証メッセージ情報リストをメンバ変数にセット
		this.customMessageList = customMessageInfoList;
	}


	/**
	 * 中断/正常終了時のコールバック
	 */
	@Override
	protected void onFinished(final Throwable error) {
		// The try ensures that the superclass cleanup runs even when a listener callback throws.
		try {
			// 中断/失敗した場合
			if (error != null) {
				// Only OtpException errors reach the listener, so the plain Exception returned on
				// cancellation produces no callback.
				if (error instanceof OtpException) {
					listener.error(((OtpException) error).getMessage());
				}
			}
			// 正常終了した場合
			else {
				// On success the three built values are handed over together; on the ordinal-2
				// path they are all still null.
				listener.success(serviceInfo, limitInfo, customMessageList);
			}

			// The XML cipher key is cleared after both success and error, before the fields are
			// released.
			CipherUtils.clearXmlCipherKey();

			// 使用したオブジェクトをnullに
			serviceInfo = null;
			limitInfo = null;
			customMessageList = null;

			// Clearing the parsed reply together with the built results leaves the task holding no
			// reply data once it has finished.
			addServiceResponse = null;
		} finally {
			// Runs after the listener callback and the clearing, whatever happened in the try.
			super.onFinished(error);
		}
	}
}
