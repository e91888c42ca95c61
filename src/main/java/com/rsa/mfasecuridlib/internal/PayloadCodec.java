/*
 * Encrypts records for storage and decrypts them back to JSON text. The constructor loads one key
 * from EncryptedKeyStore and builds a Gson serializer and an AesGcmCipher. Each encrypt overload
 * turns a record into JSON, and encryptInto encrypts its UTF-8 bytes with that key into a KeyBlob
 * subtype, together with an int id. decrypt undoes only the cipher step and returns the JSON
 * string for the caller to parse. Every call uses the same key, so a blob can only be read back
 * with the key this store returns.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import com.rsa.mfasecuridlib.exception.DecryptFailException;
import com.rsa.mfasecuridlib.exception.EncryptFailException;

import java.nio.charset.StandardCharsets;

public class PayloadCodec {

  public static final String TAG = "com.rsa.mfasecuridlib.internal.b3";

  /**
   * Shared by encryptInto and decrypt; both pass it the same key.
   */
  public final AesGcmCipher cryptoEngine;
  public final com.google.gson.Gson serializer;
  public final byte[] key;
  public final EncryptedKeyStore keyStore;

  public PayloadCodec(Context context) {

    keyStore = new EncryptedKeyStore(context);
    com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
    builder.disableHtmlEscaping();
    serializer = builder.create();
    // The key is read once here and reused for every call. A key changed in the store later is not
    // seen by this instance.
    key = keyStore.getKey();
    cryptoEngine = new AesGcmCipher();
  }

  /**
   * Every encrypt overload follows one pattern: serialize the record, encrypt it, and copy one int
   * field into the result's id. The field differs by type, such as id, width, priority, offset,
   * statusCode or dbId. Check it when adding an overload.
   */
  public LegacyAuthenticator encrypt(UserRecord tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    LegacyAuthenticator res = new LegacyAuthenticator();
    encryptInto(tokenRecord.id, raw, res);
    return res;
  }

  public TokenRecord4 encrypt(EncodedParams tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    TokenRecord4 res = new TokenRecord4();
    encryptInto(tokenRecord.width, raw, res);
    return res;
  }

  public BlobEntity encrypt(ServerRecord tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    BlobEntity res = new BlobEntity();
    encryptInto(tokenRecord.priority, raw, res);
    return res;
  }

  public StoredRecord encrypt(KeyValueRecord tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    StoredRecord res = new StoredRecord();
    encryptInto(tokenRecord.offset, raw, res);
    return res;
  }

  public CachedRecord encrypt(ServerResponsePayload tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    CachedRecord res = new CachedRecord();
    encryptInto(tokenRecord.statusCode, raw, res);
    return res;
  }

  public BlobRecord encrypt(RemotePayload tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    BlobRecord res = new BlobRecord();
    encryptInto(tokenRecord.firstCode, raw, res);
    return res;
  }

  public ByteRecord encrypt(ServerParameters tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    ByteRecord res = new ByteRecord();
    encryptInto(tokenRecord.oo, raw, res);
    return res;
  }

  public PolicyRecord encrypt(TokenRecord tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    PolicyRecord res = new PolicyRecord();
    encryptInto(tokenRecord.id, raw, res);
    return res;
  }

  public DefaultRecord2 encrypt(ServerSettings tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    DefaultRecord2 res = new DefaultRecord2();
    encryptInto(tokenRecord.revision, raw, res);
    return res;
  }

  public DefaultResponse encrypt(SyncEntry tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    DefaultResponse res = new DefaultResponse();
    encryptInto(tokenRecord.offset, raw, res);
    return res;
  }

  public BlobRecordEntity encrypt(NotificationPayload tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    BlobRecordEntity res = new BlobRecordEntity();
    encryptInto(tokenRecord.status, raw, res);
    return res;
  }

  public StoredRecord2 encrypt(TokenRecord2 tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    StoredRecord2 res = new StoredRecord2();
    encryptInto(tokenRecord.dbId, raw, res);
    return res;
  }

  public DefaultAuthEntity encrypt(ServerMessage tokenRecord) {

    String raw = serializer.toJson(tokenRecord);
    DefaultAuthEntity res = new DefaultAuthEntity();
    encryptInto(tokenRecord.attempts, raw, res);
    return res;
  }

  /**
   * Returns null both when the blob has no data and when decryption fails, so callers cannot tell
   * the two apart. A failure is only logged.
   */
  public final String decrypt(KeyBlob obj) {

    try {
      if (obj.data != null) {
        // The plaintext is decoded as UTF-8, matching the bytes encryptInto encrypts.
        return SecurIdHelper.bytesToUtf8String(cryptoEngine.decrypt(obj.data, key));
      }
    } catch (DecryptFailException ex) {
      SecurIdHelper.logErrorWithCause(TAG, "DecryptFailException", ex);
    }
    return null;
  }

  // Stores the encrypted UTF-8 form of the serialized record; the id is set even if encryption fails.
  public final void encryptInto(int pk, String val, KeyBlob dst) {
    try {
      // On failure dst.data keeps its earlier value, for example null on a new object, and decrypt
      // then returns null for it.
      dst.data = cryptoEngine.encrypt(val.getBytes(StandardCharsets.UTF_8), key);
    } catch (EncryptFailException ex) {
      SecurIdHelper.logErrorWithCause(TAG, "EncryptFailException", ex);
    }
    dst.id = pk;
  }
}
