/*
 * Keeps each RequestParams in two stores: the plain database's DAO holds the row, and the
 * encrypted database holds its JSON, encrypted by the mapper under the same id. Writes are
 * synchronized on this repository, so paired writes from different threads do not interleave,
 * while reads and count use the plain database only.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

public class TokenRepository2 implements TokenDao5 {

  public MfaDatabaseEncrypted encryptedDatabase;
  public MfaDatabasePlain plainDatabase;
  public PayloadCodec mapper;

  public TokenRepository2(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec mapper) {
    this.plainDatabase = plainDatabase;
    this.encryptedDatabase = encryptedDatabase;
    this.mapper = mapper;
  }

  @Override
  synchronized public long insert(RequestParams requestParams) {
    // The plain insert runs first because its generated id is written into type before
    // serializing, so the JSON and the encrypted record carry the same id.
    long id = plainDatabase.getDao4().insert(requestParams);
    requestParams.type = (int)id;

    String serialized = mapper.serializer.toJson(requestParams);
    TokenRecord5 f = new TokenRecord5();
    mapper.encryptInto(requestParams.type, serialized, f);
    encryptedDatabase.getDao4().insert(f);

    return id;
  }

  @Override
  public RequestParams getById(int id) {
    return plainDatabase.getDao4().getById(id);
  }

  @Override
  public List<RequestParams> getAll() {
    return plainDatabase.getDao4().getAll();
  }

  @Override
  synchronized public List<Long> insertAll(RequestParams... requestParams) {
    ArrayList<TokenRecord5> blobs = new ArrayList<>();
    List<Long> insertedIds = plainDatabase.getDao4().insertAll(requestParams);
    // Relies on insertedIds following the argument order, as the plain DAO's batch insert returns
    // them.
    for (int i = 0; i < requestParams.length; ++i) {
      requestParams[i].type = insertedIds.get(i).intValue();
      String serialized = mapper.serializer.toJson(requestParams[i]);
      TokenRecord5 f = new TokenRecord5();
      mapper.encryptInto(requestParams[i].type, serialized, f);
      blobs.add(f);
    }
    encryptedDatabase.getDao4().insertAll(blobs.toArray(new TokenRecord5[0]));

    return insertedIds;
  }

  @Override
  synchronized public int delete(RequestParams... requestParams) {
    ArrayList<TokenRecord5> blobs = new ArrayList<>();
    int affected = plainDatabase.getDao4().delete(requestParams);
    for(RequestParams p:requestParams) {
      // Each encrypted record carries only the id taken from type, and the count returned comes
      // from the plain database alone.
      TokenRecord5 f = new TokenRecord5();
      f.id = p.type;
      blobs.add(f);
    }
    encryptedDatabase.getDao4().delete(blobs.toArray(new TokenRecord5[0]));

    return affected;
  }

  @Override
  public RequestParams getByPosition(int position) {
    return plainDatabase.getDao4().getByPosition(position);
  }

  @Override
  synchronized public void clear() {
    // The plain table is cleared first and then the encrypted store, under the same lock as the
    // other writes.
    plainDatabase.getDao4().clear();
    encryptedDatabase.getDao4().deleteAll();
  }

  @Override
  public int count() {
    return plainDatabase.getDao4().count();
  }

}
