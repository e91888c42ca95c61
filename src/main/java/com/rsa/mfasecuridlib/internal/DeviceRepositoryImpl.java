package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores payloads in the plain database and keeps an encrypted copy of each
 * in the encrypted database.
 */
public class DeviceRepositoryImpl implements TokenDao6 {

  /**
   * insert, insertAll and deleteById are synchronized on this instance. findAll, findById and
   * updateAll are not.
   */
  public MfaDatabasePlain plainDatabase;
  public MfaDatabaseEncrypted encryptedDatabase;
  public PayloadCodec encryptor;

  public DeviceRepositoryImpl(final MfaDatabasePlain plainDatabase, final MfaDatabaseEncrypted encryptedDatabase,
                              PayloadCodec encryptor) {
    this.plainDatabase = plainDatabase;
    this.encryptedDatabase = encryptedDatabase;
    this.encryptor = encryptor;
  }

  /**
   * Inserts the payload into the plain database and its encrypted copy into the encrypted database.
   */
  @Override
  public synchronized long insert(RemotePayload remotePayload) {
    // The plain insert must come first, because its generated row id becomes firstCode, which keys
    // the encrypted copy.
    Long rowId = plainDatabase.getDao6().insert(remotePayload);
    // intValue keeps only the low 32 bits. For example, row id 2147483648 becomes -2147483648.
    remotePayload.firstCode = rowId.intValue();
    // The payload is serialized after firstCode is set, so the encrypted JSON carries the id.
    String jsonPayload = encryptor.serializer.toJson(remotePayload);
    BlobRecord keyBlob = new BlobRecord();
    encryptor.encryptInto(remotePayload.firstCode, jsonPayload, keyBlob);
    // The two inserts go to separate databases. A failure here leaves the plain row in place.
    encryptedDatabase.getDao6().insert(keyBlob);
    return rowId;
  }

  /**
   * Finds all payloads in the plain database.
   */
  @Override
  public List<RemotePayload> findAll() {
    return plainDatabase.getDao6().findAll();
  }

  /**
   * Inserts all payloads and their encrypted copies.
   */
  @Override
  public synchronized List<Long> insertAll(RemotePayload... remotePayloads) {
    List<BlobRecord> blobList = new ArrayList<>();
    List<Long> generatedPrimaryKeys = plainDatabase.getDao6().insertAll(remotePayloads);
    for (int i = 0; i < remotePayloads.length; i++) {
      // Ids come back in argument order, so index i pairs each payload with its own generated key.
      remotePayloads[i].firstCode = generatedPrimaryKeys.get(i).intValue();
      BlobRecord blob = encryptor.encrypt(remotePayloads[i]);
      blobList.add(blob);
    }
    BlobRecord[] blobArray = blobList.toArray(new BlobRecord[0]);
    encryptedDatabase.getDao6().insertAll(blobArray);
    return generatedPrimaryKeys;
  }

  /**
   * Deletes the payload with the given id and its encrypted copy.
   */
  @Override
  public synchronized void deleteById(int id) {
    // The payload is read before the delete because its firstCode identifies the encrypted copy.
    RemotePayload remotePayload = plainDatabase.getDao6().findById(id);
    if (remotePayload == null) {
      return;
    }
    List<BlobRecord> blobList = new ArrayList<>();
    plainDatabase.getDao6().deleteById(id);

    BlobRecord blob = new BlobRecord();
    blob.id = remotePayload.firstCode;
    blobList.add(blob);

    BlobRecord[] blobArray = blobList.toArray(new BlobRecord[0]);
    encryptedDatabase.getDao6().deleteAll(blobArray);
  }

  @Override
  public RemotePayload findById(int id) {
    return plainDatabase.getDao6().findById(id);
  }

  /**
   * Updates the payloads and their encrypted copies.
   */
  @Override
  public synchronized void updateAll(RemotePayload... remotePayloads) {
    // Every blob is encrypted before either database is written, so an encryption failure leaves
    // both unchanged.
    List<BlobRecord> keyBlobs = new ArrayList<>();
    for (RemotePayload rp : remotePayloads) {
      keyBlobs.add(encryptor.encrypt(rp));
    }
    plainDatabase.getDao6().updateAll(remotePayloads);
    encryptedDatabase.getDao6().update(keyBlobs.toArray(new BlobRecord[0]));
  }
}
