/*
 * Migrates one-time-password token data left by an earlier app version into the current database,
 * and also holds later migration steps for biometrics records, connection URLs and a custom
 * message table. doMigration reads fixed-layout files from the app data directory: 8.dat gives the
 * source version, 4.dat the token count, 5.dat and 6.dat the per-token records and their keys,
 * <digit>_l.dat the picture list, and 2.dat with 3.dat an optional migration key. Each record is
 * decrypted natively, validated, imported into the SecurID SDK and then saved through
 * TokenDataHelper. Outcomes are small integer codes, and deleteMigrationData afterwards removes
 * leftover files and work folders.
 */
package jp.co.renriza.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import app.security.util.SecurityUtils;
import app.text.builder.util.StringBuilderUtils;
import jp.co.renriza.R;
import jp.co.renriza.bean.BiometricsInfo;
import jp.co.renriza.bean.BiometricsUseInfo;
import jp.co.renriza.bean.InquiryInfo;
import jp.co.renriza.bean.PictureInfo;
import jp.co.renriza.bean.TokenInfo;
import jp.co.renriza.bean.UiInfo;
import jp.co.renriza.common.TokenInfoValidator;
import jp.co.renriza.common.OtpException;
import jp.co.renriza.common.StoragePaths;

/*======================================*/
/* ユーティリティクラス                                          */
/* データ移行用ユーティリティクラス */
/* ※このクラスのstaticメソッドを呼び出し、移行処理を行う。*/
/*======================================*/
public class DataMigrationUtils {

	/*======================================*/
	/* コンストラクタ                                                 */
	/*======================================*/
	protected DataMigrationUtils() {
	}

	/*======================================*/
	/* ネイティブ復号処理                                             */
	/*======================================*/
	public static native byte[] decrypt(byte[] data, byte[] key, String deviceId);

	/**
	 * Takes the same encrypted data, key and device string triple as decrypt.
	 */
	public static native byte[] decryptAppLockCode(byte[] data, byte[] key, String deviceId);

	/*======================================*/
	/* メソッド名：移行処理                                            */
	/* 戻り値：0：移行処理成功                                          */
	/*              1：移行データなし                                          */
	/*              2：データ不正                                                  */
	/*              3：トークン情報不正またはSDKへの登録失敗             */
	/*======================================*/
	public static int doMigration(Context context) throws OtpException {

		// AndroidアプリデータディレクトリのパスをStringで取得
		String dataDir = context.getApplicationInfo().dataDir + File.separator;

		// 移行元データの存在チェックと移行対象データの判定
		File file2dat = new File(StringBuilderUtils.concatPath(dataDir, "2.dat"));
		// 3.dat is optional. It is not part of the all-or-none checks below and is read only when
		// the migration key is built near the end.
		File file3dat = new File(StringBuilderUtils.concatPath(dataDir, "3.dat"));
		File file4dat = new File(StringBuilderUtils.concatPath(dataDir, "4.dat"));
		File file5dat = new File(StringBuilderUtils.concatPath(dataDir, "5.dat"));
		File file6dat = new File(StringBuilderUtils.concatPath(dataDir, "6.dat"));
		File file8dat = new File(StringBuilderUtils.concatPath(dataDir, "8.dat"));

		if (!file2dat.exists()
				&& !file4dat.exists()
				&& !file5dat.exists()
				&& !file6dat.exists()
				&& !file8dat.exists()) {
			// 2.dat、4.dat、5.dat、6.dat、8.datがない場合、移行処理不要とみなす。
			return 1;
		}

		// This is reached only when at least one of the five files exists, so a missing one means
		// a partial set and gives 2 rather than 1.
		if (!file2dat.exists()
				|| !file4dat.exists()
				|| !file5dat.exists()
				|| !file6dat.exists()
				|| !file8dat.exists()) {
			// 2.dat、4.dat、5.dat、6.dat、8.dat のいずれかが存在しない場合はデータ不正とみなす。
			return 2;
		}

		File file4;
		File file5;
		File file6;
		File file8;
		try {
			// An OtpException from FileUtils.getFile propagates to the caller unchanged instead of
			// becoming a return code.
			file4 = FileUtils.getFile(dataDir + "4.dat");
			file5 = FileUtils.getFile(dataDir + "5.dat");
			file6 = FileUtils.getFile(dataDir + "6.dat");
			file8 = FileUtils.getFile(dataDir + "8.dat");
		} catch (OtpException exp) {
			throw exp;
		}

		// 8.dat：移行元のバージョン
		String version = null;
		try {
			// 8.dat holds the source version as UTF-8 text and is trimmed, so a trailing newline
			// still compares equal to "2.2.0". A blank file throws OtpException rather than
			// returning 2.
			byte[] file8Data = getFileData(file8);
			if (file8Data == null) {
				throw new OtpException();
			}
			version = (new String(file8Data, "UTF-8")).trim();
			if (SecurityUtils.isNullOrEmpty(version)) {
				throw new OtpException();
			}
		} catch (IOException ioe) {
			throw new OtpException(ioe);
		} catch (OtpException exp) {
			throw exp;
		}

		/*---------------------------------------------*/
		/* バージョン2.2.0、2.3.0からの移行の場合は        */
		/* 移行処理の前にユーザーIDの移行処理を実施する     */
		/*---------------------------------------------*/
		if ("2.2.0".equals(version) || "2.3.0".equals(version)) {
			// User IDs are migrated before anything else, and only for sources 2.2.0 and 2.3.0. A
			// failure there is reported as invalid data (2), not thrown.
			try {
				TokenDataHelper.migrateUserIds();
			} catch (OtpException exp) {
				return 2;
			}
		}

		// 4.dat：トークン件数
		int count;
		try {
			// 4.dat must decode to exactly one character, whose code point is the token count. A
			// file holding the single byte 0x03 yields 3, while the text "10" decodes to two
			// characters and throws.
			byte[] file4Data = getFileData(file4);
			if (file4Data == null) {
				throw new OtpException();
			}
			String countStr = new String(file4Data, "UTF-8");
			if (countStr.length() != 1) {
				throw new OtpException();
			}
			count = countStr.codePointAt(0);
		} catch (IOException ioe) {
			throw new OtpException(ioe);
		} catch (OtpException exp) {
			throw exp;
		}
		// Zero tokens is reported like missing data (1). Only counts from 1 to 10 go on to be
		// read.
		if (count == 0) {
			return 1;
		}
		if (count < 0 || count > 10) {
			return 2;
		}

		// 5.dat：トークン情報、6.dat：復号用キー
		byte[] file5Data;
		byte[] file6Data;
		try {
			// Either buffer may be empty. A buffer too short for a record shows up later as an
			// out-of-range slice and becomes return code 2.
			file5Data = getFileData(file5);
			file6Data = getFileData(file6);
		} catch (IOException ioe) {
			throw new OtpException(ioe);
		}

		// トークンリストの用意
		List<TokenInfo> tokenInfoList = new ArrayList<TokenInfo>();

		// トークンのデータ項目
		char[] serviceId = null;
		String tusername = null;
		String pinMode = null;
		char[] ctfStr = null;
		String ctfFlg = null;
		Date expirationDate = null;
		String resynchAuthFlg = null;

		// Everything from here on runs under a finally that wipes the held secret character arrays
		// and destroys the collected token objects, whatever the outcome.
		try {
			/* 復号化に使う文字列の作成（デバイスID、取得できない場合はデバイス名） */
			String deviceId;
			// The same device string goes to every native decrypt call in this method, including
			// the one for the migration key. When the telephony service is unavailable, the
			// build's device name is used.
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				deviceId = tm.getDeviceId();
			} else {
				deviceId = Build.DEVICE;
			}

			// Each pass reads one record, validates it, loads its pictures, imports the token into
			// the SDK and appends a TokenInfo. Any failing record ends the method before the
			// database save, so nothing from a partly valid set is stored.
			for (int i = 0; i < count; i++) {

				boolean brokenFlg = false;

				/*======================================================*/
				/* トークン情報の読み込み（1件148バイト、キーは1件47バイト）	*/
				/*======================================================*/
				String isImported;
				String expirationDateStr;
				// Records in 5.dat are 148 bytes and keys in 6.dat are 47 bytes. For example,
				// token 2 starts at byte 296 of 5.dat and its key at byte 94 of 6.dat.
				int startPosition = i * 148;
				try {
					// Byte 0 is a single digit that also names the picture files. For example, "4"
					// selects 4_l.dat and 4_0.png.
					isImported = new String(copyWithRange(file5Data, startPosition, 1), "UTF-8");
					// Record offsets: 2 is the PIN mode, 4 to 7 the encrypted service ID (key
					// bytes 0 to 3), 9 to 92 the name, 94 to 133 the encrypted CTF (key bytes 5 to
					// 45), 135 to 142 the expiration date, 144 the CTF flag and 146 the resynch
					// flag. A slice past the end of either buffer returns 2.
					int keyPosition = i * 47;

					/*--------------------------------------*/
					/* サービスID                                                      */
					/*--------------------------------------*/
					serviceId = (new String(decrypt(copyWithRange(file5Data, startPosition + 4, 4),
							copyWithRange(file6Data, keyPosition, 4), deviceId), "UTF-8")).toCharArray();

					/*--------------------------------------*/
					/* トークン名                                                        */
					/*--------------------------------------*/
					tusername = (new String(copyWithRange(file5Data, startPosition + 9, 84), "UTF-8")).trim();

					/*------------------------------------------*/
					/* PINモード                                                     */
					/*------------------------------------------*/
					pinMode = new String(copyWithRange(file5Data, startPosition + 2, 1), "UTF-8");

					/*------------------------------------------*/
					/* CTF（RSA-SecurID SDKで扱う形式）                     */
					/*------------------------------------------*/
					ctfStr = (new String(decrypt(copyWithRange(file5Data, startPosition + 94, 40),
							copyWithRange(file6Data, keyPosition + 5, 41), deviceId), "UTF-8")).toCharArray();

					/*------------------------------------------*/
					/* 有効期限                                                      */
					/*------------------------------------------*/
					expirationDateStr = new String(copyWithRange(file5Data, startPosition + 135, 8), "UTF-8");

					/*------------------------------------------*/
					/* ＣＴＦフラグ                                          */
					/*------------------------------------------*/
					ctfFlg = new String(copyWithRange(file5Data, startPosition + 144, 1), "UTF-8");

					/*------------------------------------------*/
					/* 再同期許可フラグ                                     */
					/*------------------------------------------*/
					resynchAuthFlg = new String(copyWithRange(file5Data, startPosition + 146, 1), "UTF-8");
				} catch (ArrayIndexOutOfBoundsException e) {
					// データ不正
					return 2;
				} catch (IllegalArgumentException iae) {
					// copyWithRange raises this for a null buffer, for instance a null file read
					// result. It is wrapped and thrown rather than mapped to a code.
					throw new OtpException(iae);
				} catch (UnsupportedEncodingException uee) {
					throw new OtpException(uee);
				}

				/*------------------------------------------*/
				/* 読み込んだ項目の妥当性チェック                  */
				/*------------------------------------------*/
				if (SecurityUtils.isNullOrEmpty(isImported) || !isImported.matches("[0-9]")) {
					return 2;
				}
				// Checks run in a fixed order, and the first failing field decides the code. A bad
				// service ID or CTF gives 3, and every other field gives 2.
				if (!TokenInfoValidator.isEightDigitChars(serviceId)) {
					return 3;
				}
				if (!TokenInfoValidator.isNonEmpty(tusername)) {
					return 2;
				}
				if (!TokenInfoValidator.isValidPinMode(pinMode)) {
					return 2;
				}
				if (!TokenInfoValidator.isValidRsats(ctfStr, "0")) {
					return 3;
				}
				if (!TokenInfoValidator.isValidFlag(ctfFlg)) {
					return 2;
				}
				if (!TokenInfoValidator.isValidResynchAuthFlg(resynchAuthFlg)) {
					return 2;
				}

				new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).setTimeZone(TimeZone.getTimeZone("GMT"));
				try {
					// The eight-byte date text is parsed by SecurityUtils.parseDateStrict. Any
					// ParseException counts as invalid data.
					expirationDate = SecurityUtils.parseDateStrict(expirationDateStr);
				} catch (ParseException pe) {
					// データ不正
					return 2;
				}

				/*------------------------------------------*/
				/* 画像情報ファイル（<番号>_l.dat）の読み込み   */
				/*------------------------------------------*/
				if (!new File(dataDir + String.format("%1$s_l.dat", isImported)).exists()) {
					return 2;
				}
				// The picture list file must exist for every token, even one without pictures,
				// because its count byte and NONE names are what record that.
				byte[] pictureData;
				try {
					// If FileUtils cannot resolve this file, the OtpException propagates, unlike
					// the missing-file case just above, which returns 2.
					pictureData = getFileData(FileUtils.getFile(dataDir + String.format("%1$s_l.dat", isImported)));
				} catch (IOException ioe) {
					throw new OtpException(ioe);
				} catch (OtpException exp) {
					throw exp;
				}

				int pictureCount;
				String picName1;
				String picName2;
				String picName3;
				String picUrl1;
				String picUrl2;
				String picUrl3;
				String picFlg1;
				String picFlg2;
				String picFlg3;
				int expectedCount;
				try {
					// Picture file layout: byte 0 holds the count as one code point; three 8-byte
					// names start at 2, 11 and 20; three 248-byte URLs start at 29, 278 and 527;
					// one-byte flags sit at 776, 778 and 780. A file shorter than 781 bytes
					// therefore returns 2.
					String pictureCountStr = new String(copyWithRange(pictureData, 0, 1), "UTF-8");
					if (pictureCountStr.length() != 1) {
						throw new OtpException();
					}
					pictureCount = pictureCountStr.codePointAt(0);
					picName1 = (new String(copyWithRange(pictureData, 2, 8), "UTF-8")).trim();
					picName2 = (new String(copyWithRange(pictureData, 11, 8), "UTF-8")).trim();
					picName3 = (new String(copyWithRange(pictureData, 20, 8), "UTF-8")).trim();
					picUrl1 = (new String(copyWithRange(pictureData, 29, 248), "UTF-8")).trim();
					picUrl2 = (new String(copyWithRange(pictureData, 278, 248), "UTF-8")).trim();
					picUrl3 = (new String(copyWithRange(pictureData, 527, 248), "UTF-8")).trim();
					expectedCount = 1;
					picFlg1 = (new String(copyWithRange(pictureData, 776, 1), "UTF-8")).trim();
					picFlg2 = (new String(copyWithRange(pictureData, 778, 1), "UTF-8")).trim();
					picFlg3 = (new String(copyWithRange(pictureData, 780, 1), "UTF-8")).trim();
				} catch (ArrayIndexOutOfBoundsException e) {
					// データ不正
					return 2;
				} catch (IllegalArgumentException iae) {
					throw new OtpException(iae);
				} catch (UnsupportedEncodingException uee) {
					throw new OtpException(uee);
				} catch (OtpException exp) {
					throw exp;
				}

				// A count byte outside 0 to 3 is rejected before it is compared with the names.
				if (pictureCount < 0 || pictureCount > 3) {
					return 2;
				}

				// 画像件数と画像ファイル名の整合性チェック
				if ("NONE".equals(picName1)) {
					expectedCount = 0;
				}
				if (!"NONE".equals(picName2)) {
					expectedCount++;
				}
				if (!"NONE".equals(picName3)) {
					expectedCount++;
				}
				// expectedCount starts at 1, drops to 0 when the first name is NONE, and gains one
				// for each non-NONE second or third name. For example, names 4_0.png, 4_1.png and
				// NONE give 2, which must equal the count byte.
				if (pictureCount != expectedCount) {
					return 2;
				}
				// Each URL and flag must suit its name, and then the names must form an unbroken
				// _0, _1, _2 sequence under the record's digit.
				if (!checkPictureInfo(picName1, picUrl1, picFlg1)) {
					return 2;
				}
				if (!checkPictureInfo(picName2, picUrl2, picFlg2)) {
					return 2;
				}
				if (!checkPictureInfo(picName3, picUrl3, picFlg3)) {
					return 2;
				}
				if (!checkPictureInfosRelation(isImported, picName1, picName2, picName3)) {
					return 2;
				}

				// Only pictures whose name is not NONE are added, in order 1 to 3. Each is stored
				// under the fixed filename pic1.png, pic2.png or pic3.png, whatever its source
				// name.
				List<PictureInfo> pictureList = new ArrayList<>();
				PictureInfo picInfo1 = new PictureInfo();
				PictureInfo picInfo2 = new PictureInfo();
				PictureInfo picInfo3 = new PictureInfo();

				/*------------------------------------------*/
				/* 画像1                                                           */
				/*------------------------------------------*/
				if (!"NONE".equals(picName1)) {
					// A picture that FileUtils cannot resolve, or one with no bytes available,
					// makes the whole migration return 2.
					File picFile;
					try {
						picFile = FileUtils.getFile(dataDir + picName1);
					} catch (OtpException exp) {
						return 2;
					}
					// The stream is closed in finally, even on the early return. Errors during
					// close are ignored.
					FileInputStream stream = null;
					try {
						stream = new FileInputStream(picFile);
						if (stream.available() == 0) {
							return 2;
						}
						picInfo1.setImageDataFromStream(stream);
						picInfo1.setFilename("pic1.png");
						picInfo1.setUrl(picUrl1);
						picInfo1.setOtpAddFlg(picFlg1);
					} catch (IOException ioe) {
						throw new OtpException(ioe);
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException ioe) {
							}
						}
					}
					pictureList.add(picInfo1);
				}

				/*------------------------------------------*/
				/* 画像2                                                           */
				/*------------------------------------------*/
				if (!"NONE".equals(picName2)) {
					// Same handling as picture 1, with pic2.png as the stored filename.
					File picFile;
					try {
						picFile = FileUtils.getFile(dataDir + picName2);
					} catch (OtpException exp) {
						return 2;
					}
					FileInputStream stream = null;
					try {
						stream = new FileInputStream(picFile);
						if (stream.available() == 0) {
							return 2;
						}
						picInfo2.setImageDataFromStream(stream);
						picInfo2.setFilename("pic2.png");
						picInfo2.setUrl(picUrl2);
						picInfo2.setOtpAddFlg(picFlg2);
					} catch (IOException ioe) {
						throw new OtpException(ioe);
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException ioe) {
							}
						}
					}
					pictureList.add(picInfo2);
				}

				/*------------------------------------------*/
				/* 画像3                                                           */
				/*------------------------------------------*/
				if (!"NONE".equals(picName3)) {
					// Same handling as picture 1, with pic3.png as the stored filename.
					File picFile;
					try {
						picFile = FileUtils.getFile(dataDir + picName3);
					} catch (OtpException exp) {
						return 2;
					}
					FileInputStream stream = null;
					try {
						stream = new FileInputStream(picFile);
						if (stream.available() == 0) {
							return 2;
						}
						picInfo3.setImageDataFromStream(stream);
						picInfo3.setFilename("pic3.png");
						picInfo3.setUrl(picUrl3);
						picInfo3.setOtpAddFlg(picFlg3);
					} catch (IOException ioe) {
						throw new OtpException(ioe);
					} finally {
						if (stream != null) {
							try {
								stream.close();
							} catch (IOException ioe) {
							}
						}
					}
					pictureList.add(picInfo3);
				}

				/*-----------------------------------------------------*/
				/* トークンのインポート（返り値：トークン識別用シリアルＩＤ）*/
				/* 有効期限切れの場合はインポートしない                          */
				/*-----------------------------------------------------*/
				long currentTimeMillis = System.currentTimeMillis();
				// A token already past its expiration instant is not imported into the SDK. It
				// keeps the placeholder serial "99999999" but is still saved to the database.
				long time = expirationDate.getTime();
				String serialNumber = "99999999";
				if (currentTimeMillis < time) {
					try {
						// The SDK returns the serial that identifies the imported token. An empty
						// byte array is passed as the second argument. Any SDK failure other than
						// a duplicate returns 3.
						AndroidSecurIDLib alib = new AndroidSecurIDLib(context);
						Collections.list(alib.getTokenList());
						serialNumber = alib.importTokenFromCtf(
								new String(ctfStr), "".getBytes("UTF-8"));
					} catch (DuplicateTokenException e) {
						// 登録済みのトークンの場合はCTFを破損扱いにする
						ctfStr = (new String(ctfStr) + "A").toCharArray();
						// The serial stays "99999999" in this case. The CTF, now ending in "A", is
						// also the string the custom-name lookup below uses.
						brokenFlg = true;
					} catch (SecurIDLibException e) {
						return 3;
					} catch (UnsupportedEncodingException e) {
						throw new OtpException(e);
					}
				}

				// CTF更新チェック開始日（有効期限の指定日数前）
				int checkStartDays = context.getResources().getInteger(R.integer.CTF_CHECK_START_DAYS);
				// The configured lead time must not be negative. For example, 30 moves the check
				// start date 30 calendar days before the expiration date and keeps its time of
				// day.
				if (checkStartDays < 0) {
					throw new OtpException();
				}
				Calendar checkStartDate = Calendar.getInstance();
				checkStartDate.setTime(expirationDate);
				checkStartDate.add(Calendar.DATE, checkStartDays * -1);

				/*----------------------------------------------------*/
				/* トークン情報の作成                                            */
				/*---------------------------------------------------*/
				TokenInfo ret = new TokenInfo();
				// Migrated tokens get both auth modes set to "0", null UI colours, empty inquiry
				// info and an empty custom message list. Only the record fields, pictures, serial,
				// dates and broken flag carry over.
				ret.setServiceId(serviceId);
				ret.setName(tusername);
				ret.setPinMode(pinMode);
				ret.setCtf(ctfStr);
				ret.setCtfFlg(ctfFlg);
				ret.setExpirationDate(expirationDate);
				ret.setResynchAuthFlg(resynchAuthFlg);
				ret.setSerialNumber(serialNumber);
				ret.setCtfUpdateCheckStartDate(checkStartDate.getTime());
				ret.setBrokenDataFlg(brokenFlg);
				ret.setProvideAuthMode("0");
				ret.setUseAuthMode("0");

				UiInfo uiInfo = new UiInfo();
				uiInfo.setCaptionFontColor(null);
				uiInfo.setFontColor(null);
				uiInfo.setTitleBgColor(null);
				uiInfo.setTitleFontColor(null);
				uiInfo.setCaptionBgColor(null);

				InquiryInfo inquiryInfo = new InquiryInfo();
				inquiryInfo.setInquiry(null);
				inquiryInfo.setMailAddress(null);
				inquiryInfo.setPhoneNumber(null);
				inquiryInfo.setTokenInfoId(null);
				inquiryInfo.setWebSiteUrl(null);

				ret.setUiInfo(uiInfo);
				ret.setPicList(pictureList);
				ret.setInquiryInfo(inquiryInfo);
				ret.setCustomMessageList(new ArrayList<>());

				// 移行元のDBに登録済みのカスタム名を引き継ぐ
				try {
					// Custom names are copied only for 2.3.0, and for 2.2.0 when
					// hasCustomNameManagement allows it, looked up by the CTF string. On failure
					// the collected tokens are destroyed before the exception is rethrown.
					if ("2.3.0".equals(version)
							|| ("2.2.0".equals(version) && TokenDataHelper.hasCustomNameManagement())) {
						TokenDataHelper.initialize(context);
						TokenDataHelper.openDatabase();
						ret.setCustomName(TokenDataHelper.getCustomNameFromOldDb(new String(ctfStr)));
					}
				} catch (OtpException exp) {
					clearInfo(tokenInfoList);
					throw exp;
				}

				tokenInfoList.add(ret);
			}

			/*--------------------------------------------*/
			/* 2.dat、3.datから移行用のキー文字列を作成    */
			/*--------------------------------------------*/
			String migrationKey = null;
			// Without 3.dat, or with an empty 2.dat, migrationKey stays null and is passed as null
			// to the save call.
			if (file3dat.exists()) {
				try {
					byte[] file2Data = getFileData(file2dat);
					if (file2Data != null && file2Data.length > 0) {
						byte[] file3Data = getFileData(file3dat);
						// 2.dat and 3.dat must have equal lengths, since 3.dat is passed as the
						// key for decrypting 2.dat.
						if (file3Data == null || file2Data.length != file3Data.length) {
							// データ不正
							return 2;
						}
						byte[] decrypted = decrypt(file2Data, file3Data, deviceId);
						// The decrypted bytes are folded in half. With 8 bytes, mix[0] takes the
						// high nibble of byte 0 and the low nibble of byte 4, so 0xAB and 0xCD
						// give 0xAD. An odd trailing byte is ignored, and a one-byte result leaves
						// mix empty and the key null.
						byte[] mix = new byte[decrypted.length / 2];
						// 前半の上位4ビットと後半の下位4ビットを合成する
						for (int k = 0; k < mix.length; k++) {
							mix[k] = (byte) ((decrypted[k] & 0xF0) + (decrypted[mix.length + k] & 0x0F));
						}
						if (mix.length > 0) {
							// The key is the hexadecimal MD5 digest of the folded bytes.
							// NoSuchAlgorithmException from it is wrapped below.
							migrationKey = SecurityUtils.md5Hex(mix);
						}
					}
				} catch (IOException ioe) {
					throw new OtpException(ioe);
				} catch (NoSuchAlgorithmException nse) {
					throw new OtpException(nse);
				}
			}

			/*----------------------------------------------------*/
			/* トークン情報をDBへ登録                                       */
			/*---------------------------------------------------*/
			try {
				// Sources other than 2.2.0 and 2.3.0 are saved with the before-service-ID method,
				// and those two with the after-service-ID one. Both receive the full list and the
				// possibly null key.
				TokenDataHelper.initialize(context);
				TokenDataHelper.openDatabase();
				if (!"2.2.0".equals(version) && !"2.3.0".equals(version)) {
					TokenDataHelper.saveTokenListForBeforeServiceId(tokenInfoList, migrationKey);
				} else {
					TokenDataHelper.saveTokenListForAfterServiceId(tokenInfoList, migrationKey);
				}
			} catch (OtpException exp) {
				clearInfo(tokenInfoList);
				throw exp;
			}
			// Success is returned only after every token is saved. The finally block below still
			// runs.
			return 0;
		} finally {
			// 機密情報の消去
			if (serviceId != null) {
				// Zeroes the serviceId and ctfStr arrays held at exit, those of the last token
				// read. clearInfo then destroys every collected TokenInfo, after a successful save
				// as well.
				for (int k = 0; k < serviceId.length; k++) {
					serviceId[k] = '\0';
				}
			}
			if (ctfStr != null) {
				for (int k = 0; k < ctfStr.length; k++) {
					ctfStr[k] = '\0';
				}
			}
			clearInfo(tokenInfoList);
		}
	}


	/*========================================*/
	/* メソッド名：端末認証ID移行処理 */
	/* 戻り値：0：移行成功         */
	/*              1：移行対象データなし    */
	/*========================================*/

	public static int doMigrationBiometrics() throws OtpException {

		// DBヘルパーの初期化と共通データ保存処理を実施する。
		TokenDataHelper.initCommonDataForBiometrics();

		// 移行対象のトークン情報のリストを取得する。
		List<TokenInfo> tokenAInfoList = TokenDataHelper.getTokenListById(StoragePaths.tokenTypeA);

		// initCommonDataForBiometrics has already run at this point, even when the list turns out
		// empty and 1 is returned.
		int tokenACount = tokenAInfoList.size();
		//端末認証保存処理
		if (tokenACount == 0){
			return 1;
		} else {
			for (int i = 0; i < tokenACount; i++) {
				// Each token gets one biometrics record, linked by the token's database ID.
				BiometricsInfo biometricsInfo = createBiometricsInfo(tokenAInfoList.get(i).getId());
				TokenDataHelper.saveBiometricsInfo(biometricsInfo);
			}
		}
		return 0;
	}


	/*================================================*/
	/* private static：バイオメトリクス情報作成     */
	/*================================================*/
	private static BiometricsInfo createBiometricsInfo(Long tokenInfoId) {

		// The new record has an empty biometrics code list and a use-info whose login ID and login
		// method are empty strings.
		BiometricsInfo biometricsInfo = new BiometricsInfo();
		biometricsInfo.setTokenInfoId(tokenInfoId);
		biometricsInfo.setBiometricsCodeList(new ArrayList<>());

		BiometricsUseInfo useInfo = new BiometricsUseInfo();
		useInfo.setLoginId("");
		useInfo.setSelectLoginMethod("");
		biometricsInfo.setBiometricsUseInfo(useInfo);

		return biometricsInfo;
	}


	/*======================================*/
	/* メソッド名：移行データ削除処理                               */
	/* 戻り値：true：削除成功                                          */
	/*              false：削除失敗あり                                  */
	/*                    失敗時も処理を継続                                */
	/*======================================*/
	public static boolean deleteMigrationData(Context context) {

		// Every deletion step below runs regardless of earlier failures. A failure only sets ret
		// to false.
		File file = new File(context.getApplicationInfo().dataDir);
		String filePath;
		boolean ret = true;
		List<String> fileList = null;

		// 移行対象データ削除処理

		/*-----------------------------------------------*/
		/*  拡張子.datのファイルを全て削除。      */
		/*-----------------------------------------------*/
		filePath = file.getPath();
		// Matching is non-recursive and on the whole file name. Every .dat, .png and .txt file
		// directly in the data directory is removed, not just the numbered migration files.
		fileList = searchFiles(filePath, ".*\\.dat", false);
		for (String string : fileList) {
			try {
				FileUtils.deleteFile(string);
			} catch (OtpException exp) {
				ret = false;
			}
		}

		/*-----------------------------------------------*/
		/*  拡張子.pngのファイルを全て削除。      */
		/*-----------------------------------------------*/
		filePath = file.getPath();
		fileList = searchFiles(filePath, ".*\\.png", false);
		for (String string : fileList) {
			try {
				FileUtils.deleteFile(string);
			} catch (OtpException exp) {
				ret = false;
			}
		}

		/*-----------------------------------------------*/
		/*  拡張子.txtのファイルを全て削除。      */
		/*-----------------------------------------------*/
		filePath = file.getPath();
		fileList = searchFiles(filePath, ".*\\.txt", false);
		for (String string : fileList) {
			try {
				FileUtils.deleteFile(string);
			} catch (OtpException exp) {
				ret = false;
			}
		}

		/*-----------------------------------------------*/
		/*  マッピングファイルを削除。                            */
		/*-----------------------------------------------*/
		filePath = StringBuilderUtils.appendPath(
				new StringBuilder().append(context.getFilesDir().getPath()), File.separator, "7.dat");
		// 7.dat is under getFilesDir(), which the non-recursive passes over the data directory do
		// not search.
		file = new File(filePath);
		if (file.exists()) {
			try {
				FileUtils.deleteFile(file.getPath());
			} catch (OtpException exp) {
				ret = false;
			}
		}

		/*-----------------------------------------------*/
		/*  *_temporaryのフォルダをすべて削除。   */
		/*-----------------------------------------------*/
		file = new File(context.getApplicationInfo().dataDir);
		List<String> folderList;
		try {
			// String.matches needs the whole name to match, so ".*_temporary" does not catch names
			// ending in _temporary_complete; the second pass below handles those.
			// IllegalArgumentException only arises from an empty path.
			folderList = searchDirectories(file.getPath(), ".*_temporary");
			if (folderList != null) {
				for (String string : folderList) {
					// deleteDirectory stops at the first entry it cannot delete and returns false.
					if (!deleteDirectory(string)) {
						ret = false;
					}
				}
			}
		} catch (IllegalArgumentException exp) {
			ret = false;
		}

		/*-----------------------------------------------*/
		/*  *_temporary_completeのフォルダをすべて削除。 */
		/*-----------------------------------------------*/
		try {
			folderList = searchDirectories(file.getPath(),
					".*_temporary_complete");
			if (folderList != null) {
				for (String string : folderList) {
					if (!deleteDirectory(string)) {
						ret = false;
					}
				}
			}
		} catch (IllegalArgumentException exp) {
			ret = false;
		}

		return ret;
	}

	/*========================================*/
	/* メソッド名：端末認証ID移行データ削除処理 */
	/* 戻り値：true:データ削除         */
	/*========================================*/
	public static boolean deleteMigrationDataBiometrics() {
		// Performs no deletion and always reports success.
		return true;
	}

	/*======================================*/
	/* メソッド名：接続先URL移行処理                    */
	/* 戻り値：0：移行処理成功                                          */
	/*              1：移行データなし                                   */
	/*======================================*/
	public static int doMigrationDestinationUrls(Context context) throws OtpException {
		// DBのカラム追加処理
		TokenDataHelper.openDatabaseAndAddUrlColumn();
		// The URL column must be added first, because updateDestinationUrls writes it.
		return updateDestinationUrls(context);
	}

	/*======================================*/
	/* メソッド名：接続先URL移行処理削除処理 */
	/* 戻り値：true:データ削除 　               */
	/*======================================*/
	public static boolean deleteMigrationDestinationUrls() {
		return true;
	}

	/*======================================*/
	/* メソッド名：接続先URL更新処理                                   */
	/* 戻り値：0：更新成功                                       　            */
	/*              1：対象トークンなし                               */
	/*======================================*/
	public static int updateDestinationUrls(Context context) throws OtpException {

		// 対象トークン情報取得
		List<TokenInfo> tokenInfoList = TokenDataHelper.getTokenListById(StoragePaths.tokenTypeB);

		// DB更新処理
		if (tokenInfoList == null || tokenInfoList.size() == 0) {
			// A null or empty token list returns 1 without touching the database.
			return 1;
		}
		for (TokenInfo info : tokenInfoList) {
			// URLs are looked up by the token's service ID. A key missing from the map gives null,
			// which is written as it is.
			Map<String, String> urlMap = TokenDataHelper.getUrlsForKey(context, info.getServiceId());
			info.setRasUrl(urlMap.get("ras_url"));
			info.setImgUrl(urlMap.get("img_url"));
			TokenDataHelper.updateUrlColumn(info.getId(), info.getRasUrl(), info.getImgUrl());
		}
		return 0;
	}

	/*======================================*/
	/* メソッド名：DR接続先URL移行処理                                 */
	/* 戻り値：0：移行処理成功                                   　            */
	/*              1：登録済みトークンなし                             */
	/*======================================*/
	public static int doMigrationDRUrls(Context context) throws OtpException {
		// DBのカラム追加処理
		TokenDataHelper.openDatabaseAndAddDrUrlColumn();
		// The DR columns are added before updateDRUrls writes them.
		return updateDRUrls(context);
	}

	/*======================================*/
	/* メソッド名：DR接続先URL移行処理削除処理                         */
	/* 戻り値：true:データ削除                                   　             */
	/*======================================*/
	public static boolean deleteMigrationDRUrls() {
		return true;
	}

	/*======================================*/
	/* メソッド名：DR接続先URL更新処理                                 */
	/* 戻り値：0：更新成功                                   　                  */
	/*              1：登録済みトークンなし                            */
	/*======================================*/
	public static int updateDRUrls(Context context) throws OtpException {

		// 登録済みトークン情報リスト取得
		List<TokenInfo> tokenInfoList = TokenDataHelper.getTokenListById(StoragePaths.tokenTypeC);

		// DB更新処理
		if (tokenInfoList == null || tokenInfoList.size() == 0) {
			return 1;
		}
		// Unlike updateDestinationUrls, this handles tokens of tokenTypeC. For each one it
		// rewrites the plain URLs and then, in a separate update, the DR URLs and DR flag.
		for (TokenInfo info : tokenInfoList) {
			Map<String, String> urlMap = TokenDataHelper.getUrlsForKey(context, info.getServiceId());
			info.setRasUrl(urlMap.get("ras_url"));
			info.setImgUrl(urlMap.get("img_url"));
			info.setRasUrlDR(urlMap.get("ras_url_dr"));
			info.setImgUrlDR(urlMap.get("img_url_dr"));
			info.setDRFlgUrl(urlMap.get("dr_flg_url"));
			TokenDataHelper.updateUrlColumn(info.getId(), info.getRasUrl(), info.getImgUrl());
			TokenDataHelper.updateDRUrlColumn(info.getId(), info.getRasUrlDR(), info.getImgUrlDR(), info.getDRFlgUrl());
		}
		return 0;
	}

	/*======================================*/
	/* メソッド名：可変レイアウトDB移行処理                        */
	/* 戻り値：0：移行処理成功                                   　            */
	/*======================================*/
	public static int doMigrationCustomMessages() throws OtpException {

		// This migration only creates the table, so it returns 0 unless
		// createCustomMessageInfoTable throws.
		TokenDataHelper.createCustomMessageInfoTable();
		return 0;
	}

	/*======================================*/
	/* メソッド名：可変レイアウトDB移行処理削除処理        */
	/* 戻り値：true:データ削除                                   　            */
	/*======================================*/
	public static boolean deleteMigrationCustomMessages() {
		return true;
	}

	/*============================================*/
	/* メソッド名：画像情報のチェック                             */
	/*                    画像なしの場合はURLなし・フラグ"0"であること */
	/*============================================*/
	private static boolean checkPictureInfo(String picName, String picUrl, String otpAddFlg) {
		// There are three cases. A NONE name needs an empty URL and flag "0". A named picture
		// without a URL also needs flag "0". A named picture with a URL needs a flag accepted by
		// isValidOtpAddFlg.
		return "NONE".equals(picName) ? SecurityUtils.isNullOrEmpty(picUrl) && "0".equals(otpAddFlg)
				: SecurityUtils.isNullOrEmpty(picUrl) ? "0".equals(otpAddFlg) : TokenInfoValidator.isValidOtpAddFlg(otpAddFlg);
	}

	/*============================================*/
	/* メソッド名：画像ファイル名の関連チェック                  */
	/*                    <番号>_0.png、_1.png、_2.pngの順に並ぶこと  */
	/*============================================*/
	private static boolean checkPictureInfosRelation(String prefix, String picName1, String picName2,
	                                                 String picName3) {
		// With prefix "4", the valid sets are all NONE, 4_0.png alone, 4_0.png with 4_1.png, or
		// all three up to 4_2.png. A name present after a NONE, or any other name, fails.
		return !"NONE".equals(picName1)
				? String.format("%1$s_0.png", prefix).equals(picName1) && ("NONE".equals(picName2) && "NONE".equals(picName3)
				|| String.format("%1$s_1.png", prefix).equals(picName2)
				&& ("NONE".equals(picName3) || String.format("%1$s_2.png", prefix).equals(picName3)))
				: "NONE".equals(picName2) && "NONE".equals(picName3);
	}

	/*============================================*/
	/* メソッド名：トークン情報の破棄                             */
	/*============================================*/
	private static void clearInfo(List<TokenInfo> tokenInfoList) {
		// A null list is ignored. Otherwise destroy is called on every entry.
		if (tokenInfoList != null) {
			for (TokenInfo info : tokenInfoList) {
				info.destroy();
			}
		}
	}

	/*============================================*/
	/* メソッド名：指定範囲の配列を取得                       */
	/*============================================*/
	private static byte[] copyWithRange(byte[] formerBuf, int offset,
	                                    int length) {
		// A null buffer or negative length throws IllegalArgumentException. A range outside the
		// buffer throws ArrayIndexOutOfBoundsException, which doMigration turns into code 2.
		if (formerBuf == null) {
			throw new IllegalArgumentException();
		}
		if (length < 0) {
			throw new IllegalArgumentException();
		}
		int formerSize = formerBuf.length;
		if (offset < 0 || offset > formerSize) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// The end index is exclusive. A 148-byte buffer allows offset 146 with length 2, but
		// offset 146 with length 3 throws.
		final int toIndex = offset + length;
		if (toIndex > formerSize) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return Arrays.copyOfRange(formerBuf, offset, toIndex);
	}

	/*============================================*/
	/* メソッド名：ファイルのリード                           */
	/*                    指定のファイルを読み込んで戻す                */
	/*============================================*/
	private static byte[] getFileData(File file) throws IOException {

		FileInputStream fis = null;
		FileChannel fc = null;
		byte[] data = null;

		try {
			// The whole file is memory-mapped read-only and copied into a new array, so an empty
			// file yields a zero-length array, not null.
			fis = new FileInputStream(file);
			fc = fis.getChannel();

			MappedByteBuffer bb;
			bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			data = new byte[(int) fc.size()];
			bb.get(data);

		} finally {
			// Close errors are swallowed, so they never replace the read result or an exception
			// already thrown.
			try {
				if (fis != null) {
					fis.close();
				}
				if (fc != null) {
					fc.close();
				}
			} catch (IOException ioe) {
			}
		}
		return data;
	}


	/*============================================*/
	/* メソッド名：ファイル検索                                         */
	/*                    指定パス内の正規表現に一致するファイルを検索する */
	/*============================================*/
	private static ArrayList<String> searchFiles(String filePath,
	                                             String searchWord, boolean recursive) {

		// An empty path is rejected. A path that cannot be listed makes listFiles return null and
		// yields an empty list.
		if (SecurityUtils.isNullOrEmpty(filePath)) {
			throw new IllegalArgumentException();
		}
		ArrayList<String> list = new ArrayList<>();
		File parentFile = new File(filePath);
		File files[] = parentFile.listFiles();
		if (files == null) {
			return list;
		}
		String buff = null;

		for (int i = 0; i < files.length; i++) {

			// Subdirectories are entered only when recursive is true, and deleteMigrationData
			// always passes false.
			if (files[i].isDirectory()) {
				if (recursive) {
					ArrayList<String> list2;
					list2 = searchFiles(files[i].getPath(), searchWord,
							recursive);
					list.addAll(list2);
				}
			} else {
				buff = files[i].getName();
				// An empty pattern accepts every file. Otherwise the whole name must match, and
				// the result is the full path built from the parent path.
				if (SecurityUtils.isNullOrEmpty(searchWord)
						|| buff.matches(searchWord)) {

					list.add(new StringBuilder().append(
							parentFile.getPath()).append(File.separator)
							.append(buff).toString());
				}
			}
		}
		return list;
	}

	/*============================================*/
	/* メソッド名：ディレクトリを再帰的に削除                       */
	/*============================================*/
	public static boolean deleteDirectory(String path) {
		// An empty path throws. A path that does not exist counts as already deleted.
		if (SecurityUtils.isNullOrEmpty(path)) {
			throw new IllegalArgumentException();
		}
		File filePath = new File(path);

		if (!filePath.exists()) {
			return true;
		}
		if (filePath.isDirectory()) {
			// Children are removed depth-first before the directory itself, because File.delete
			// fails on a non-empty directory. The first child that fails stops the walk and leaves
			// the rest in place.
			String[] fileNames = filePath.list();
			if (fileNames != null) {
				for (String file : fileNames) {
					if (!deleteDirectory(StringBuilderUtils.getStringBuilder(path)
							.append(File.separator).append(file).toString())) {
						return false;
					}
				}
			}
		}
		return filePath.delete();
	}

	/*============================================*/
	/* メソッド名：フォルダの検索                           */
	/*                    指定パス内の正規表現に一致するフォルダを検索する */
	/*============================================*/
	private static ArrayList<String> searchDirectories(String filePath,
	                                                   String searchWord) {
		if (SecurityUtils.isNullOrEmpty(filePath)) {
			throw new IllegalArgumentException();
		}
		ArrayList<String> list = new ArrayList<>();
		File parentFile = new File(filePath);
		File files[] = parentFile.listFiles();
		if (files == null) {
			return list;
		}

		for (int i = 0; i < files.length; i++) {
			// Only directories directly inside the path are collected, with no recursion, and the
			// whole folder name must match the pattern.
			if (files[i].isDirectory()) {
				String buff = files[i].getName();
				if (SecurityUtils.isNullOrEmpty(searchWord)
						|| buff.matches(searchWord)) {
					list.add(new StringBuilder().append(
							parentFile.getPath()).append(File.separator)
							.append(buff).toString());
				}
			}
		}
		return list;
	}

}
