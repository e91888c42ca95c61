package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.KeyUtil;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Handshake RSA ClientKeyExchange message.  Handles sending the premaster
 * secret and its encryption.
 */
public class RsaClientKeyExchange extends KeyExchangeBase {
  
  /**
   * 48 bytes are two version bytes followed by 46 random bytes, matching fillRandomPremaster.
   */
  private static final int PREMASTER_LENGTH = 48;
  private static final String DECRYPT_SUCCESS = "Decrypt successful";
  
  /** Premaster secret value. */
  private byte[] premasterSecret;
  /** Encrypted value of premasterSecret. */
  private byte[] encryptedPremaster;
  /** Version of SSL to use for premaster secret. */
  private int clientVersion;
  /** Version of SSL protocol used to create this message. */
  private int version;  
  /** Jsafe provider for cipher instantiation. */
  private JsafeJCE provider;
  /** Parameters for PKCS11 access - null if PKCS11 not used. */
  private AlgorithmParameterSpec[] pkcs11Params;
  
  /**
   * @param clientVersion
   *    The SSL protocol version passed by the client
   * @param r
   *    Random number generator
   * @param entropy
   *    Entropy byte array
   * @param encKey
   *    Public key to use for encrypting the premaster secret
   * @param p
   *    JsafeJCE provider
   * @param version
   *    SSL protocol version
   */
  RsaClientKeyExchange(int clientVersion, SecureRandom r, byte[] entropy,
                       PublicKey encKey, JsafeJCE p, int version) {
    provider = p;
    this.clientVersion = clientVersion;
    this.version = version;
    // Pre-master secret generation:
    // fill the first two bytes with the client version (the rest are random)

    // seed the generator and fill the premaster secret with PREMASTER_LENGTH random bytes.
    byte[] randomBytes = JsafeJCE.getWeakEntropy();
    // When entropy is given it comes before the weak entropy in the seed. setSeed adds to the
    // generator's state rather than replacing it.
    r.setSeed(entropy != null ? ByteUtil.concat(entropy, randomBytes) : randomBytes);

    premasterSecret = new byte[PREMASTER_LENGTH];
    r.nextBytes(premasterSecret);
    // The version must be written after nextBytes, or the random fill would overwrite it. Example:
    // 0x0301 gives bytes 0x03, 0x01.
    premasterSecret[0] = (byte) (clientVersion >> 8);
    premasterSecret[1] = (byte) clientVersion;

    // encrypt with public key
    try {
      Cipher aCipher = Cipher.getInstance("RSA", provider);
  
      aCipher.init(Cipher.ENCRYPT_MODE, encKey, r);
  
      // The buffer is sized by getOutputSize, but the message length comes from the count that
      // doFinal reports.
      encryptedPremaster = new byte[aCipher.getOutputSize(premasterSecret.length)];
  
      int offset = aCipher.update(premasterSecret, 0,
          premasterSecret.length, encryptedPremaster, 0);
      int length = aCipher.doFinal(encryptedPremaster,
          offset);
      // For TLS there is an extra 2 bytes to indicate length.
      if (this.version >= ProtocolVersion.TLS_V1.getCode()) {
        // TLS wraps the ciphertext in a 16-bit vector, so a 256-byte ciphertext gives a length of
        // 258. SSL sends the raw bytes.
        setLength(length + 2);
      } else {
        setLength(length);
      }
  
    } catch (Exception e) {
      // Any failure, including a bad key or provider, becomes unchecked.
      throw new SslRuntimeException("Error creating premaster secret. ",
          e);
    }
  }

  /**
   * @param p 
   *    Provider for Cipher usage
   * @param version 
   *    SSL protocol version for the message/session
   * @param params 
   *    Algorithm Parameters for PKCS11 usage
   */
  RsaClientKeyExchange(JsafeJCE p, int version, AlgorithmParameterSpec[] params) {
    // This constructor is for the receiving side. clientVersion and premasterSecret stay unset
    // until read and decryptPremaster run.
    provider = p;
    this.version = version;
    pkcs11Params = params;
  }
  
  
  /**
   * Prepares the premasterSecret variable to be used.  If we had a decryption
   * problem, then fill the premaster secret with a random value, otherwise
   * restore the premaster secret already decrypted.
   * 
   * @param decryptOK
   *    whether the premaster secret was decrypted successfully
   */
  private void resolvePremaster(boolean decryptOK, SecureRandom r) {
    // cache premaster secret - if invalid, we want it to be indistinguishable
    // from the valid one and to do so we want the same access pattern.
    // copy old value to temp
    byte[] temp = new byte[PREMASTER_LENGTH];
    try {
      // premasterSecret must hold at least 48 bytes here. Both outcomes do one random fill and two
      // copies, so the work done does not depend on decryptOK.
      System.arraycopy(premasterSecret, 0, temp, 0, temp.length);
      // fill premasterSecret with random value in correct location
      fillRandomPremaster(r);
      // if decrypt was ok, copy the decrypted value back from temp
      // otherwise leave random value in there.
      if (decryptOK) {
        // Puts the decrypted value back over the random one.
        System.arraycopy(temp, 0, premasterSecret, 0, premasterSecret.length);
      } else {
        // do this to access premaster to prevent access time difference based
        // on error - we do the same array copy here as above
        System.arraycopy(premasterSecret, 0, temp, 0, temp.length);
      }
    } finally {
      // temp is cleared on every path, including when a copy throws.
      SensitiveDataClearer.clear(temp);
    }    
  }
  
  @Override
  public void write(ByteBuffer bb) {
    /*
    RFC2246:
    struct {
      public-key-encrypted PreMasterSecret pre_master_secret
    } EncryptedPreMasterSecret;
    struct {
      ProtocolVersion client_version;
      Random random;
    } PreMasterSecret;
    There is an extra 2 bytes in the TLS version specifying the length of
    the key data.
    */
    writeHeader(bb);
    if (version >= ProtocolVersion.TLS_V1.getCode()) {
      MessageCodec.writeVector16(bb, encryptedPremaster);
    } else {
      // For SSL we don't write a length header.
      bb.put(encryptedPremaster, 0, encryptedPremaster.length);
    }

  }


  /**
   * Decrypts the premaster secret using the passed private key.  If a decryption
   * error occurs or the length of the premaster is not what it should be, a random
   * premaster secret is used so an error can't be distinguished from when it is
   * ok to continue.
   * 
   * @param privateKey
   *    Private key to be used to decrypt the premaster secret
   * @param r
   *    random number generator to use when generating the randomBytes
   * @param connVersion
   *    version of the protocol that this message is using for client version info
   * 
   */
  void decryptPremaster(PrivateKey privateKey, SecureRandom r,
                               int connVersion) {
    // The version bytes written later come from connVersion, not from the decrypted data.
    clientVersion = connVersion;
    boolean wasDecryptOK = true;
    try {
      // Get the RSA cipher
      Cipher aCipher;
    
      // PKCS#11 keys read pkcs11Params[0], so this object must have been built with a non-empty
      // params array.
      if (KeyUtil.isPkcs11Key(privateKey)) {
        aCipher = Cipher.getInstance("RSAWithPKCS11", provider);
        aCipher.init(Cipher.DECRYPT_MODE, privateKey, pkcs11Params[0]);
      } else {
        aCipher = Cipher.getInstance("RSA", provider);
        aCipher.init(Cipher.DECRYPT_MODE, privateKey, r);    
      }

      premasterSecret = new byte[48];
      
      // Pad the encryptedPremaster with leading zero bytes up to the
      // modulus length.
      int modLength = (((RSAPrivateKey)privateKey).getModulus().bitLength() + 7) / 8;
      if (encryptedPremaster.length < modLength) {
        byte[] padBytes = new byte[modLength - encryptedPremaster.length];
        aCipher.update(padBytes, 0, padBytes.length);
      }

      aCipher.update(encryptedPremaster, 0,
          encryptedPremaster.length);
      int pmLen = aCipher.doFinal(premasterSecret,
          0);

      // Any decrypted length other than 48 takes the same path as a decryption failure.
      if (pmLen != premasterSecret.length) {
        throw new Exception("Pre-master length not correct");
      }
      // Only versions above TLS 1.0 have the version bytes forced to connVersion. At TLS 1.0 and
      // below the decrypted bytes are kept.
      if (clientVersion > ProtocolVersion.TLS_V1.getCode()) {
          premasterSecret[0] = (byte) (clientVersion >> 8);
          premasterSecret[1] = (byte) clientVersion;
      }

    } catch (Exception e) {
      // Can handle this by reporting a random premaster secret (distinguishing
      // bad decrypt from good decrypt would reveal information)
      wasDecryptOK = false;
      if (Debug.isVerbose()) {
        Debug.println("Error generating premaster " + e.getMessage());
        Debug.println("Creating random pre-master secret");
      }
    } finally {
      // This runs on both paths, so the only visible difference between outcomes is the premaster
      // value.
      resolvePremaster(wasDecryptOK, r);
    }

  }

  /**
   * Fills the premaster with a random value.  Sets the first two bytes of the
   * premaster to be the correct values based on the clientVersion member and
   * the rest of the bytes a random value.
   * 
   * @param r
   *    random number generator
   */
  void fillRandomPremaster(SecureRandom r) {
    // 2 version bytes plus these 46 make 48. The random bytes are drawn before the null check, so
    // the draw happens on every call.
    byte[] randomBytes = new byte[46];
    r.nextBytes(randomBytes);
    // An existing array is reused and overwritten; a new one is allocated only when none exists.
    if (premasterSecret == null) {
      premasterSecret = new byte[48];
    }
    premasterSecret[0] = (byte) (clientVersion >> 8);
    premasterSecret[1] = (byte) clientVersion;
    System.arraycopy(randomBytes, 0, premasterSecret, 2, randomBytes.length);
  }

  @Override
  public void debugPrint(boolean read) {
    if (Debug.isVerbose()) {
      Debug.println((read ? "*** READ" : "*** WRITE") +
                " ClientKeyExchange RSA PreMasterSecret");
    }
  }

  @Override
  public void read(ByteBuffer bb) {
    readHeader(bb);
    if (version >= ProtocolVersion.TLS_V1.getCode()) {
      // For TLS there is an extra 2 bytes to indicate length.
      encryptedPremaster = MessageCodec.readVector16(bb);
    } else {
      // SSL has no length prefix, so the whole message body is the ciphertext.
      encryptedPremaster = new byte[getPrefixLength()];
      bb.get(encryptedPremaster, 0, getPrefixLength());
    }
    // Drops any earlier value, so getPremasterSecret returns null until decryptPremaster runs.
    premasterSecret = null;
    debugPrint(true);
  }


  // Getters
  /**
   * The premaster secret value.
   * @return the premasterSecret or null if it hasn't been created or read yet
   */
  byte[] getPremasterSecret() {
    return premasterSecret;
  }


  /**
   * Returns the premaster secret value as encrypted.
   * @return the encryptedPremaster version of the premasterSecret
   */
  byte[] getEncryptedPremaster() {
    return encryptedPremaster;
  }


}
