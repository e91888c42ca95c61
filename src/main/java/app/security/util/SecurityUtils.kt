/*
 * Collects stateless static helpers for JOSE-style cryptography (HMAC, RSA signatures, RSA key
 * unwrapping, raw DEFLATE), Base64 and hex encoding, XML reading and schema checks, Asia/Tokyo
 * date formatting, argument and thread checks, and turning token and biometrics beans into lookup
 * maps. The object holds no fields, and every formatter, digest and cipher is created inside the
 * call that uses it. Several helpers build on each other: bitLengthOf gives the size check for
 * decryptCek and the length block of toLengthBytes, getCipher supplies the cipher for decryptCek,
 * encodeBase64Table feeds splitBase64Lines, and isNullOrEmpty backs isDigitsOnly.
 */
package app.security.util

import android.app.ProgressDialog
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import androidx.collection.SimpleArrayMap
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSSignerOption
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage
import com.nimbusds.jose.crypto.impl.RSASSAProvider
import com.nimbusds.jose.util.IntegerOverflowException
import com.nimbusds.jose.util.X509CertUtils
import jp.co.renriza.R
import jp.co.renriza.auth.LoginResultListener
import jp.co.renriza.bean.BiometricsLimitInfo
import jp.co.renriza.bean.CustomMessageInfo
import jp.co.renriza.bean.TokenInfo
import jp.co.renriza.biometrics.GetBiometricsInfoTask
import jp.co.renriza.common.BaseActivity
import jp.co.renriza.common.OtpException
import jp.co.renriza.utils.CipherUtils
import jp.co.renriza.utils.ServerUrlConfig
import jp.co.renriza.utils.TokenDataHelper
import mf.javax.xml.transform.stream.StreamSource
import mf.javax.xml.validation.SchemaFactory
import mf.org.apache.xerces.jaxp.validation.XMLSchemaFactory
import org.simpleframework.xml.core.Persister
import org.xml.sax.SAXException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Provider
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.math.max
import kotlin.reflect.KClass

/**
 * Kotlinユーティリティ関数群
 */
object SecurityUtils {

    /**
     * Throws IllegalStateException when run on the main looper's thread. A thread with no looper
     * has a null myLooper, so the check passes there.
     */
    @JvmStatic
    fun assertNotMainThread() {
        check(Looper.getMainLooper() != Looper.myLooper()) { "Must not be called on the main application thread" }
    }

    /**
     * Returns the MD5 digest as 32 uppercase hex characters, two per byte.
     */
    @JvmStatic
    @Throws(java.security.NoSuchAlgorithmException::class)
    fun md5Hex(data: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        md.reset()
        md.update(data)
        val digest = md.digest()
        val hex = StringBuilder()
        for (datum in digest) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "ff"
            // rather than as a negative value.
            val ii = 0xFF and datum.toInt()
            val s = Integer.toHexString(ii)
            // toHexString drops leading zeros, so a byte of 10 gives "a" and is padded to "0a".
            if (s.length == 1) {
                hex.append('0')
            }
            hex.append(s)
        }
        return hex.toString().uppercase(Locale.ENGLISH)
    }

    @JvmStatic
    @Throws(IntegerOverflowException::class)
    fun bitLengthOf(data: ByteArray?): Int {
        // A null array counts as zero bytes, giving a bit length of 0.
        val bytes: Int = if (data == null) 0 else data.size
        // The product is taken in Long so that 8 * size cannot wrap before the check. Arrays
        // longer than 268435455 bytes do not fit in Int bits and throw IntegerOverflowException. For example, 32
        // bytes gives 256.
        val bits = 8 * bytes.toLong()
        val result = bits.toInt()
        // Converting back and comparing detects that the Long did not fit into an Int.
        return if (result.toLong() != bits) {
            throw IntegerOverflowException()
        } else {
            result
        }
    }

    /**
     * Encodes standard padded Base64 with the "+/" alphabet and no line breaks, turning three
     * input bytes into four characters. For example, the bytes of "Man" give "TWFu".
     */
    @JvmStatic
    fun encodeBase64Table(raw: ByteArray): String {
        val hex = ByteArrayOutputStream()
        val plainChars = IntArray(3)
        val hexChars = IntArray(4)
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="

        // Rounds up so that a trailing group of one or two bytes still produces four characters; 4
        // input bytes give 2 groups.
        var step = raw.size / 3
        if (raw.size % 3 > 0) {
            step++
        }

        for (i in 0 until step) {
            for (j in 0..2) {
                if (i * 3 + j < raw.size) {
                    plainChars[j] = 255 and raw[i * 3 + j].toInt()
                } else {
                    // -1 marks a position past the end, so the steps below know to emit padding.
                    plainChars[j] = -1
                }
            }

            // Infix operators evaluate left to right here, so "p and 3 shl 4" means (p and 3) shl
            // 4, which moves the low two bits up.
            hexChars[0] = plainChars[0] shr 2
            if (plainChars[1] == -1) {
                hexChars[1] = plainChars[0] and 3 shl 4
            } else {
                hexChars[1] = (plainChars[0] and 3 shl 4) + (plainChars[1] shr 4)
            }

            // Index 64 is the "=" at the end of the table. A single leftover byte 77 ("M") gives
            // indices 19, 16, 64, 64, which is "TQ==".
            if (plainChars[1] == -1) {
                hexChars[3] = 64
                hexChars[2] = 64
            } else if (plainChars[2] == -1) {
                hexChars[2] = plainChars[1] and 15 shl 2
                hexChars[3] = 64
            } else {
                hexChars[2] = (plainChars[1] and 15 shl 2) + (plainChars[2] shr 6)
                hexChars[3] = plainChars[2] and 63
            }

            for (k in 0..3) {
                val s = hexChars[k]
                hex.write(chars[hexChars[k]].code)
            }
        }

        return String(hex.toByteArray())
    }

    /**
     * Closes the resource. With no cause, a failure from close propagates; otherwise it is
     * attached to cause as suppressed, so the original exception stays the one thrown. A null
     * resource does nothing.
     */
    @JvmStatic
    fun closeSuppressed(resource: Closeable?, cause: Throwable?) {

        if (resource == null) {
            return
        }

        if (cause == null) {
            resource.close()
        } else {

            try {
                resource.close()
            } catch (suppressed: Throwable) {
                // Throwable.addSuppressed rejects adding an exception to itself, hence the
                // identity check.
                if (cause !== suppressed) {
                    cause.addSuppressed(suppressed)
                }
            }

        }

    }

    /** Computes the HMAC of the specified input data.  */
    @JvmStatic
    @Throws(JOSEException::class)
    fun computeHmac(hmacKey: SecretKey, input: ByteArray, provider: Provider?): ByteArray {
        val mac: Mac
        try {
            // The MAC algorithm is taken from the key itself, so a key built with "HmacSHA256"
            // yields an HMAC-SHA256 tag. A null provider uses the default provider lookup.
            mac = if (provider != null) {
                Mac.getInstance(hmacKey.algorithm, provider)
            } else {
                Mac.getInstance(hmacKey.algorithm)
            }
            mac.init(hmacKey)
        } catch (e: NoSuchAlgorithmException) {
            throw JOSEException("Unsupported HMAC algorithm: ${e.message}", e)
        } catch (e: InvalidKeyException) {
            throw JOSEException("Invalid HMAC key: ${e.message}", e)
        }

        // Lookup and key setup failures are wrapped in JOSEException above, so update and doFinal
        // run only after a successful init.
        mac.update(input)
        return mac.doFinal()
    }

    /**
     * Maps a primitive Kotlin class to its boxed Java wrapper, so Int::class gives
     * java.lang.Integer instead of the primitive int class. Non-primitive classes are returned as
     * they are.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
    fun <T : Any> getJavaObjectClass(kClass: KClass<T>): Class<T> {

        val clazz: Class<T> = kClass.java
        if (!clazz.isPrimitive) {
            return clazz
        }
        return when (clazz.name) {
            "int" -> java.lang.Integer::class.java
            "long" -> java.lang.Long::class.java
            "boolean" -> java.lang.Boolean::class.java
            "char" -> java.lang.Character::class.java
            "short" -> java.lang.Short::class.java
            "byte" -> java.lang.Byte::class.java
            "float" -> java.lang.Float::class.java
            "double" -> java.lang.Double::class.java
            "void" -> Void::class.java
            else -> {
                clazz
            }
        } as Class<T>

    }


    /**
     * Throws NullPointerException with the fixed message "null reference" when obj is null;
     * otherwise returns it typed as non-null.
     */
    @JvmStatic
    fun <T : Any> requireNonNull(obj: T?): T {
        return obj ?: throw NullPointerException("null reference")
    }

    @JvmStatic
    fun <T : Any> requireNonNullWithMessage(obj: T?, message: Any?): T {
        // message.toString() is taken only on failure, and a null message gives the text "null".
        return obj ?: throw NullPointerException(message.toString())
    }

    @JvmStatic
    fun requireNonEmpty(value: String?): String {
        // TextUtils.isEmpty is true for both null and a zero-length string, so a string of spaces
        // passes.
        if (TextUtils.isEmpty(value)) {
            throw IllegalArgumentException("Given String is empty or null")
        }
        return value!!
    }

    /**
     * Base64-encodes bin and cuts it into lines of lineLength characters, each starting with
     * prefix. lineLength must be positive, since i advances by it. Empty input returns an empty
     * string with no prefix.
     */
    @JvmStatic
    fun splitBase64Lines(bin: ByteArray, lineLength: Int, prefix: String, indent: Boolean): String {
        val base64 = encodeBase64Table(bin)
        val hex = StringBuilder()
        var i = 0

        while (i < base64.length) {
            hex.append(prefix)
            val s = i + lineLength
            // The last chunk gets no newline, and gets " )" only when indent is true. For 8
            // characters with lineLength 4, the output is prefix plus 4 chars, a newline, then
            // prefix plus 4 chars with no trailing newline.
            if (s >= base64.length) {
                hex.append(base64.substring(i))
                if (indent) {
                    hex.append(" )")
                }
            } else {
                hex.append(base64, i, i + lineLength)
                hex.append("\n")
            }
            i += lineLength
        }

        return hex.toString()
    }


    /**
     * A null provider uses the default lookup across installed providers; otherwise only the given
     * provider is asked.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun getAlgorithmParameters(type: String, provider: Provider?): AlgorithmParameters {
        return when (provider) {
            null ->
                AlgorithmParameters.getInstance(type)
            else ->
                AlgorithmParameters.getInstance(type, provider)
        }
    }

    /** Returns the appropriate RSA SSA signature instance. */
    @JvmStatic
    @Throws(JOSEException::class)
    fun getRsaSsaSignature(signatureAlg: JWSAlgorithm, provider: Provider?): Signature {
        val alg: String
        val paramSpec: PSSParameterSpec?

        if (signatureAlg == JWSAlgorithm.RS256) {
            alg = "SHA256withRSA"
            paramSpec = null
        } else if (signatureAlg == JWSAlgorithm.RS384) {
            alg = "SHA384withRSA"
            paramSpec = null
        } else if (signatureAlg == JWSAlgorithm.RS512) {
            alg = "SHA512withRSA"
            paramSpec = null
        } else if (signatureAlg == JWSAlgorithm.PS256) {
            // The PSS variants use the same hash for the message and for MGF1, a salt as long as
            // the digest (32, 48 or 64 bytes), and trailer field 1.
            alg = "RSASSA-PSS"
            paramSpec = PSSParameterSpec(
                "SHA-256",
                "MGF1",
                MGF1ParameterSpec.SHA256,
                32,
                1
            )
        } else if (signatureAlg == JWSAlgorithm.PS384) {
            alg = "RSASSA-PSS"
            paramSpec = PSSParameterSpec(
                "SHA-384",
                "MGF1",
                MGF1ParameterSpec.SHA384,
                48,
                1
            )
        } else if (signatureAlg == JWSAlgorithm.PS512) {
            alg = "RSASSA-PSS"
            paramSpec = PSSParameterSpec(
                "SHA-512",
                "MGF1",
                MGF1ParameterSpec.SHA512,
                64,
                1
            )
        } else {
            // Any other algorithm, such as an HMAC or EC one, is rejected with a message listing
            // the algorithms RSASSAProvider supports.
            throw JOSEException(
                AlgorithmSupportMessage.unsupportedJWSAlgorithm(
                    signatureAlg,
                    RSASSAProvider.SUPPORTED_ALGORITHMS
                )
            )
        }

        val signature: Signature
        try {
            signature = if (provider != null) {
                Signature.getInstance(alg, provider)
            } else {
                Signature.getInstance(alg)
            }
        } catch (e: NoSuchAlgorithmException) {
            throw JOSEException("Unsupported RSASSA algorithm: ${e.message}", e)
        }

        // setParameter runs on the fresh instance before any initSign or initVerify, which callers
        // perform on the returned object.
        try {
            if (paramSpec != null) {
                signature.setParameter(paramSpec)
            }
        } catch (e: InvalidAlgorithmParameterException) {
            throw JOSEException("Invalid RSASSA-PSS salt length parameter: ${e.message}", e)
        }

        return signature
    }

    /**
     * Keeps only the calendar day as seen in Asia/Tokyo, then parses that yyyyMMdd text with a
     * second formatter in the device's default time zone. The result is therefore midnight of that
     * day in the default zone.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun truncateToDateTokyo(targetDate: Date): Date {

        val sdf = SimpleDateFormat("yyyyMMdd", Locale.JAPANESE)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return SimpleDateFormat("yyyyMMdd", Locale.JAPANESE).parse(sdf.format(targetDate))
    }


    /**
     * Deserializes data into an instance of clazz with the Simple XML framework. Any parse or
     * mapping failure is thrown to the caller.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun <T> readXml(
        clazz: Class<T>, data: String
    ): T {

        val serializer = Persister()
        return serializer.read(clazz, data)
    }

    /**
     * Returns a new mutable map holding the four POST fields under lowercase keys, with the values
     * stored unchanged.
     */
    @JvmStatic
    fun buildRequestParams(
        type: String, serviceId: String, xmlVerion: String, paramXml: String
    ): HashMap<String, String> {

        val postParams = HashMap<String, String>().apply {

            put("type", type)

            put("serviceid", serviceId)

            put("xmlversion", xmlVerion)

            put("paramxml", paramXml)

        }
        return postParams
    }

    /**
     * Follows the same provider rule as getAlgorithmParameters: a null provider asks all installed
     * providers.
     */
    @JvmStatic
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getCipher(transformation: String, provider: Provider?): Cipher {

        return when (provider) {
            null ->
                Cipher.getInstance(transformation)
            else ->
                Cipher.getInstance(transformation, provider)
        }
    }

    /** Decrypts the specified input data into a CEK.  */
    @JvmStatic
    @Throws(JOSEException::class)
    fun decryptCek(
        jweCek: PrivateKey,
        input: ByteArray,
        expectedCekBitLength: Int,
        provider: Provider?
    ): SecretKey? {

        try {
            // Unwraps the CEK with RSA PKCS#1 v1.5 padding, using the private key.
            val cipher = getCipher("RSA/ECB/PKCS1Padding", provider)
            cipher.init(Cipher.DECRYPT_MODE, jweCek)
            val keyBytes = cipher.doFinal(input)
            // A decrypted key of the wrong length returns null rather than throwing, so callers
            // must handle null. Every other failure, including from bitLengthOf, is wrapped in
            // JOSEException below.
            if (bitLengthOf(keyBytes) != expectedCekBitLength) {
                return null
            }
            // The unwrapped bytes become an AES key, so expectedCekBitLength is 128 for a 16-byte
            // key or 256 for a 32-byte key.
            return SecretKeySpec(keyBytes, "AES")


        } catch (e: Exception) {
            throw JOSEException("Couldn't decrypt Content Encryption Key (CEK): ${e.message}", e)
        }

    }

    /**
     * Validates xmlStr against an XSD read from the app's assets. It returns normally when the
     * document conforms and throws SAXException when it does not.
     */
    @JvmStatic
    @Throws(IOException::class, SAXException::class)
    fun validateXmlAgainstSchema(
        assets: AssetManager,
        xmlSchemaPath: String,
        xmlStr: String
    ) {
        var isBaisc: InputStream? = null
        var formatBasic: ByteArrayInputStream? = null
        try {
            isBaisc = assets.open(xmlSchemaPath)
            val factory: SchemaFactory = XMLSchemaFactory()
            val source = StreamSource(isBaisc)
            val schema = factory.newSchema(source)
            // The XML text is encoded to Shift-JIS bytes before validation, so it must be
            // representable in that charset.
            formatBasic = ByteArrayInputStream(xmlStr.toByteArray(charset("Shift-JIS")))
            val source2 = StreamSource(
                formatBasic
            )
            val validator = schema.newValidator()
            validator.validate(source2)
        } finally {
            // Both streams are closed on success and on failure.
            isBaisc?.close()
            formatBasic?.close()
        }
    }

    /**
     * Appends a flat JSON object of string pairs. Key order follows HashMap iteration, so it is
     * not insertion order. For a=1 and b=null, the output is {"a":"1","b":null}.
     */
    @JvmStatic
    fun appendJsonObject(builder: StringBuilder, json: HashMap<String, String>) {
        builder.append("{")
        var firstItem = true

        for (key in json.keys) {
            if (firstItem) {
                firstItem = false
            } else {
                builder.append(",")
            }

            val value = json[key]
            builder.append("\"").append(key).append("\":")
            // A null value comes only from a key mapped to null, and it is written as the JSON
            // literal null.
            if (value == null) {
                builder.append("null")
            } else {
                builder.append("\"").append(value).append("\"")
            }
        }

        builder.append("}")
    }

    /**
     * Appends each element's toString separated by commas, without brackets. An empty array
     * appends nothing.
     */
    @JvmStatic
    fun <T : Any> appendArray(builder: StringBuilder, array: Array<T>) {
        val length = array.size
        for (i in 0 until length) {
            if (i != 0) {
                builder.append(",")
            }
            builder.append(array[i].toString())
        }
    }

    /**
     * Throws IllegalStateException unless the current thread's looper is the handler's looper.
     */
    @JvmStatic
    fun assertOnHandlerThread(handler: Handler) {

        check(Looper.myLooper() == handler.looper) { "Must be called on the handler thread" }
    }

    /**
     * Checks that an app version and the XML version resource are present, prepares the cipher
     * key, and then starts the biometrics info request task.
     */
    @JvmStatic
    fun requestBiometricsInfo(
        baseActivity: BaseActivity?,
        loginResultListener: LoginResultListener?,
        tokenInfo: TokenInfo,
        progressDialog: ProgressDialog,
        serverUrlConfig: ServerUrlConfig
    ) {
        try {

            val appVersion: String = baseActivity!!.appObj.appVersion
            val xmlVersion: String = baseActivity.resources.getString(R.string.XML_VERSION_GET_BIOMETRICS_INFO)
            // If either value is missing, error code "A999" is reported to the listener and
            // nothing is started.
            if (TextUtils.isEmpty(appVersion) || TextUtils.isEmpty(xmlVersion)) {
                loginResultListener!!.error("A999")
                return
            }

            // The cipher key is prepared before the task is created and started.
            CipherUtils.preGenerateXmlInfoCipherKey()


            GetBiometricsInfoTask(
                baseActivity,
                loginResultListener,
                tokenInfo,
                progressDialog,
                serverUrlConfig
            ).start()

        } catch (e: Exception) {
            // Any exception here, including one from a null baseActivity, is reported as "A999"
            // instead of being thrown.
            loginResultListener!!.error("A999")
        }

    }

    /**
     * Throws IllegalArgumentException without a message when value is false.
     */
    @JvmStatic
    fun requireArgument(value: Boolean) {
        if (!value) {
            throw IllegalArgumentException()
        }
    }

    /**
     * Throws IllegalStateException with message.toString() when value is false.
     */
    @JvmStatic
    fun requireState(value: Boolean, message: Any?) {
        if (!value) {
            throw IllegalStateException(message.toString())
        }
    }

    /**
     * Returns true only when the stored agreed version equals the current version resource, so
     * having agreed to an older version returns false.
     */
    @JvmStatic
    @Throws(OtpException::class)
    fun isPrivacyPolicyAccepted(context: Context): Boolean {
        val latestVersion: Int = try {
            context.resources.getInteger(R.integer.PRIVACY_POLICY_VERSION)
        } catch (e: Resources.NotFoundException) {
            throw OtpException(e)
        }
        // A resource version of 0 is rejected with OtpException.
        if (latestVersion == 0) {
            throw OtpException()
        }
        val prefVersion: Int = TokenDataHelper.getAgreedPrivacyPolicyVersion()
        // A stored version of 0 is treated as never agreed.
        return if (prefVersion == 0) {
            false
        } else latestVersion == prefVersion
    }

    /**
     * 前者が後者と現在のバージョンと同等かそれより古いかを比較するメソッド
     *
     * @param old 旧バージョン（標準的にはバージョンアップされる前のバージョン
     * @param current 現在のバージョン
     * @return boolean 前者＜ or = 後者の時にtrueとする
     */
    @JvmStatic
    fun isVersionNotNewer(old: String, current: String): Boolean {
        // Splits on dots and pads the shorter list with zeros, so "1.2" versus "1.2.0" counts as
        // equal and returns true.
        val s1 = old.split(".")
        val s2 = current.split(".")
        val c = max(s1.size, s2.size)
        val v1 = IntArray(c)
        for (i in v1.indices) {
            v1[i] = 0
        }
        for (i in s1.indices) {
            try {
                v1[i] = s1[i].toInt()
            } catch (e: NumberFormatException) {
                // A part that is not an integer, such as "beta", counts as 0.
                v1[i] = 0
            }
        }
        val v2 = IntArray(c)
        for (i in v2.indices) {
            v2[i] = 0
        }
        for (i in s2.indices) {
            try {
                v2[i] = s2[i].toInt()
            } catch (e: NumberFormatException) {
                v2[i] = 0
            }
        }
        // Compares part by part numerically. "1.2" versus "1.10" returns true at the second part
        // because 2 is less than 10, while "1.2.1" versus "1.2" returns false. Equal versions fall
        // through and return true.
        for (i in 0 until c) {
            if (v1[i] > v2[i]) {
                return false
            } else if (v1[i] < v2[i]) {
                return true
            }
        }
        return true
    }

    /**
     * Returns true when any element is an instance of clazz or of a subclass, found with
     * isAssignableFrom. A null or empty set gives false.
     */
    @JvmStatic
    fun <T : JWSSignerOption> containsInstanceOf(modules: Set<JWSSignerOption>?, clazz: Class<T>): Boolean {
        if (modules == null || modules.isEmpty()) {
            return false
        }
        var instance = false
        for (module in modules) {
            if (clazz.isAssignableFrom(module.javaClass)) {
                instance = true
                break
            }
        }
        return instance
    }

    /**
     * The content comparison decides the result only after every byte has been visited.
     */
    @JvmStatic
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        // Different lengths return false at once, so at this step only the length, not the
        // content, affects timing.
        if (a.size != b.size) {
            return false
        }

        var result = 0
        for (i in a.indices) {
            // XOR is zero only for equal bytes, and OR-ing every difference into result avoids
            // stopping at the first mismatch.
            result = result or (a[i].toInt() xor b[i].toInt())
        }
        return result == 0
    }

    /**
     * Produces big-endian bytes: 0x01020304 gives 1, 2, 3, 4. The top byte needs no mask because
     * ushr 24 leaves only eight bits.
     */
    @JvmStatic
    fun intToBytes(value: Int): ByteArray {
        return byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16 and 0xFF).toByte(),
            (value ushr 8 and 0xFF).toByte(),
            (value and 0xFF).toByte()
        )
    }

    /**
     * Encodes the bit length of input as an 8-byte big-endian long, which is ByteBuffer's default
     * order. A 16-byte input gives 128, which is seven zero bytes followed by 0x80. A null input
     * gives eight zero bytes.
     */
    @JvmStatic
    @Throws(IntegerOverflowException::class)
    fun toLengthBytes(input: ByteArray?): ByteArray {

        val length = bitLengthOf(input)
        return ByteBuffer.allocate(8).putLong(length.toLong()).array()

    }

    @JvmStatic
    fun concat(vararg segments: ByteArray?): ByteArray {
        // Joins the segments in argument order and skips null ones; no segments gives an empty
        // array. OutputStream.write declares IOException, which is why the catch exists.
        try {
            val out = ByteArrayOutputStream()
            for (segment in segments) {
                if (segment != null) {
                    out.write(segment)
                }
            }
            return out.toByteArray()
        } catch (e: IOException) {
            // Should never happen
            throw IllegalStateException(e.message, e)
        }
    }

    /**
     * Groups device models by biometrics code. bioLimitInfo must not be null, and a null blacklist
     * list gives an empty map.
     */
    @JvmStatic
    fun toBlacklistMap(bioLimitInfo: BiometricsLimitInfo?): SimpleArrayMap<String, ArrayList<String>> {
        val ret = SimpleArrayMap<String, ArrayList<String>>()
        val blacklistList = bioLimitInfo!!.bioBlacklistInfoList ?: return ret

        for (blacklistInfo in blacklistList) {
            val bioCode = blacklistInfo.biometricsCode
            val model = blacklistInfo.model
            var models = ArrayList<String>()
            // Reusing the existing list appends to it, so two entries with the same code and
            // models X and Y give one key mapped to [X, Y]. Duplicate models are kept.
            if (ret.containsKey(bioCode)) {
                models = ret[bioCode]!!
            }
            models.add(model)
            ret.put(bioCode, models)
        }

        return ret

    }

    @JvmStatic
    fun toCustomMessageMap(tokenInfo: TokenInfo?): SimpleArrayMap<String, String> {
        // tokenInfo must not be null, and a null message list returns an empty map. A repeated
        // messageId keeps the message of its last entry.
        val customMessageList: List<CustomMessageInfo>? = tokenInfo!!.customMessageList ?: return SimpleArrayMap()
        val customMessageMap = SimpleArrayMap<String, String>()
        for (customMessage in customMessageList!!) {
            customMessageMap.put(customMessage.messageId, customMessage.message)
        }
        return customMessageMap
    }

    /**
     * Stores one minimum Android version per biometrics code; if a code appears more than once,
     * the last entry wins. A null version list gives an empty map.
     */
    @JvmStatic
    fun toMinVersionMap(bioLimitInfo: BiometricsLimitInfo?): SimpleArrayMap<String, String> {
        val ret = SimpleArrayMap<String, String>()
        val versionList = bioLimitInfo!!.bioVersionInfoList ?: return ret

        for (versionInfo in versionList) {
            val biometricsCode = versionInfo.biometricsCode
            val min = versionInfo.androidMinVersion
            ret.put(biometricsCode, min)
        }

        return ret

    }

    /**
     * Works like toMinVersionMap, but stores each entry's maximum Android version.
     */
    @JvmStatic
    fun toMaxVersionMap(bioLimitInfo: BiometricsLimitInfo?): SimpleArrayMap<String, String> {
        val ret = SimpleArrayMap<String, String>()
        val versionList = bioLimitInfo!!.bioVersionInfoList ?: return ret

        for (versionInfo in versionList) {
            val biometricsCode = versionInfo.biometricsCode
            val max = versionInfo.androidMaxVersion
            ret.put(biometricsCode, max)
        }

        return ret

    }

    /** Replaces the escape sequence \n with a real new line; \\n becomes a literal \n.  */
    @JvmStatic
    fun unescapeNewlines(escaped: String): String {
        // Order matters. The input backslash, backslash, n first becomes backslash, newline, and
        // the second replace turns that into backslash, n.
        return escaped.replace("\\n", "\n").replace("\\\n", "\\n")
    }

    /**
     * A Date stores an instant, so the result is the current time whatever the zone. The zone
     * affects only Calendar fields, not the returned value.
     */
    @JvmStatic
    fun getTokyoTime(): Date {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo")).time
    }

    /**
     * Works like truncateToDateTokyo but keeps the minute: seconds and milliseconds are dropped,
     * the minute is taken in Asia/Tokyo, and it is parsed back in the default zone.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun truncateToMinuteTokyo(targetDate: Date): Date {

        val sdf = SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return SimpleDateFormat("yyyyMMddHHmm", Locale.JAPANESE).parse(sdf.format(targetDate))
    }

    /**
     * Wraps each element as a Base64 object without decoding it, and a null list returns null. A
     * null or non-String element throws ParseException naming its index, with error offset 0.
     */
    @JvmStatic
    @Throws(java.text.ParseException::class)
    fun parseCertificateStrings(encodedChain: List<*>?): List<com.nimbusds.jose.util.Base64>? {
        if (encodedChain == null) {
            return null
        }

        val result = LinkedList<com.nimbusds.jose.util.Base64>()
        for (i in encodedChain.indices) {
            val encodedCert = encodedChain[i]
                ?: throw java.text.ParseException("The X.509 certificate at position $i must not be null", 0)

            if (encodedCert !is String) {
                throw java.text.ParseException("The X.509 certificate at position $i must be encoded as a Base64 string", 0)
            }

            result.add(com.nimbusds.jose.util.Base64(encodedCert))
        }
        return result
    }

    /**
     * Decodes each Base64 entry and parses it as an X.509 certificate, keeping list order. Unlike
     * parseCertificateStrings, null entries are skipped rather than rejected.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseCertificateChain(encodedChain: List<com.nimbusds.jose.util.Base64?>?): List<X509Certificate>? {
        if (encodedChain == null) {
            return null
        }

        val result = LinkedList<X509Certificate>()

        for (i in encodedChain.indices) {
            val encodedCert = encodedChain[i] ?: continue
            val cert: X509Certificate? = try {
                X509CertUtils.parse(encodedCert.decode())
            } catch (e: CertificateException) {
                null
            }
            // A null result from parse and a CertificateException both become ParseException. The
            // position i also counts skipped nulls.
            if (cert == null) {
                throw ParseException("Invalid X.509 certificate at position $i", 0)
            } else {
                result.add(cert)
            }
        }
        return result
    }

    /**
     * Performs the same check as requireArgument: false throws IllegalArgumentException with no
     * message.
     */
    @JvmStatic
    fun requireValidArgument(
        value: Boolean
    ) {
        if (!value) {
            throw IllegalArgumentException()
        }
    }

    /**
     * Returns the modulus size in bits, such as 2048. It returns -1 for a key that is not an
     * RSAPrivateKey or whose modulus cannot be read.
     */
    @JvmStatic
    fun getRsaKeyBitLength(key: PrivateKey): Int {
        return if (key !is RSAPrivateKey) {
            -1
        } else try {
            key.modulus.bitLength()
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Decompresses raw DEFLATE data; Inflater(true) expects no zlib header or checksum.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun inflate(data: ByteArray?): ByteArray {
        var inflaterStream: InflaterInputStream? = null
        var inflater: Inflater? = null
        try {
            inflater = Inflater(true)
            inflaterStream = InflaterInputStream(ByteArrayInputStream(data), inflater)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(1024)
            while (true) {
                // read returns -1 at the end of the stream, which ends the loop and returns what
                // was collected.
                val n = inflaterStream.read(buf)
                if (n > 0) {
                    out.write(buf, 0, n)
                } else {
                    return out.toByteArray()
                }
            }
        } finally {
            inflaterStream?.close()
            // Closing the stream does not release an Inflater passed in to it, so end frees the
            // inflater's native memory here.
            inflater?.end()
        }
    }

    /**
     * Returns the current time in Asia/Tokyo as 14 digits, year through seconds. The formatter's
     * zone, not the Calendar's, decides the digits.
     */
    @JvmStatic
    fun getTokyoTimestamp(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPANESE)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return sdf.format(calendar.time)
    }

    /**
     * Returns the same value as targetDate.time. The Calendar uses the default zone, which does
     * not change the instant.
     */
    @JvmStatic
    fun toEpochMillis(targetDate: Date): Long {

        val calendar = Calendar.getInstance()
        calendar.time = targetDate
        return calendar.timeInMillis
    }

    /**
     * Parses exactly yyyyMMdd as midnight GMT. Non-lenient mode rejects out-of-range fields, such
     * as month 13, instead of rolling them over.
     */
    @JvmStatic
    @Throws(ParseException::class)
    fun parseDateStrict(
        string: String
    ): Date {
        val format = SimpleDateFormat("yyyyMMdd", Locale.JAPANESE).apply {
            this.isLenient = false
            this.timeZone = TimeZone.getTimeZone("GMT")
        }
        return format.parse(string)
    }


    /**
     * Throws IllegalStateException without a message when value is false.
     */
    @JvmStatic
    fun requireStateOrThrow(value: Boolean) {
        if (!value) {
            throw IllegalStateException()
        }
    }

    /**
     * Android's DEFAULT flag keeps padding and inserts line breaks, so long output spans several
     * lines. A null input gives null.
     */
    @JvmStatic
    fun encodeBase64(data: ByteArray?): String? {
        return if (data == null) null else Base64.encodeToString(data, Base64.DEFAULT)
    }

    /**
     * Works like getTokyoTimestamp with three more digits for milliseconds, 17 digits in all.
     */
    @JvmStatic
    fun getTokyoTimestampMillis(): String {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"))
        val sdf = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.JAPANESE)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return sdf.format(calendar.time)
    }

    /**
     * Formats the calendar day in Asia/Tokyo with slashes, as yyyy/MM/dd.
     */
    @JvmStatic
    fun formatTokyoDate(
        date: Date
    ): String {
        val format = SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE)
        format.timeZone = TimeZone.getTimeZone("Asia/Tokyo")
        return format.format(date)
    }

    /**
     * Uses "-" and "_" instead of "+" and "/", keeps "=" padding and adds no line breaks. A null
     * input gives null.
     */
    @JvmStatic
    fun encodeBase64UrlSafe(data: ByteArray?): String? {
        return if (data == null) null else Base64.encodeToString(data, Base64.URL_SAFE or Base64.NO_WRAP)
    }

    /**
     * Only null and the zero-length string count as empty; a whitespace-only string does not.
     */
    @JvmStatic
    fun isNullOrEmpty(value: String?): Boolean {
        return value == null || value == ""
    }

    /**
     * Returns true only for a non-empty string of ASCII digits 0-9, so other Unicode digits fail.
     */
    @JvmStatic
    fun isDigitsOnly(targetStr: String?): Boolean {
        return if (isNullOrEmpty(targetStr)) {
            false
        } else targetStr!!.matches(Regex("^[0-9]*$"))
    }

    /**
     * Removes one run of tabs, spaces and the listed Unicode space characters from each end.
     * Newlines are not in the set and stay, and inner whitespace is untouched.
     */
    @JvmStatic
    fun trimUnicodeWhitespace(string: String): String {
        val ws = "[\\t\\xA0\\u1680\\u180e\\u2000-\\u200a\\u202f\\u205f\\u3000 ]+"
        return string.replaceFirst(("^$ws").toRegex(), "").replaceFirst((ws + "$").toRegex(), "")
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first: byte -1 becomes "FF" and 10
     * becomes "0A".
     */
    @JvmStatic
    fun toHexString(data: ByteArray): String {
        val hex = ByteArrayOutputStream()
        for (aData in data) {
            val i = aData.toInt() and 255
            hex.write("0123456789ABCDEF"[i shr 4].code)
            hex.write("0123456789ABCDEF"[i and 15].code)
        }
        return String(hex.toByteArray())
    }
}
