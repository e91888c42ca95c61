package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

public class DualStore implements TokenDao9 {

  public PayloadCodec encoder;
  public MfaDatabasePlain plainDb;
  public MfaDatabaseEncrypted encryptedDb;


  public DualStore(MfaDatabasePlain plainDb, MfaDatabaseEncrypted encryptedDb, PayloadCodec codec){
    this.plainDb = plainDb;
    this.encryptedDb = encryptedDb;
    this.encoder = codec;

  }

  @Override
  public ServerSettings getById(int id) {
    return this.plainDb.getDao9().getById(id);
  }

  @Override
  public List<ServerSettings> getAll() {
    return this.plainDb.getDao9().getAll();
  }

  @Override
  public synchronized long insert(ServerSettings parameterSet) {
    Long idx = this.plainDb.getDao9().insert(parameterSet);
    parameterSet.revision = idx.intValue();
    String params = this.encoder.serializer.toJson(parameterSet);
    DefaultRecord2 dr = new DefaultRecord2();
    this.encoder.encryptInto(parameterSet.revision, params, dr);
    this.encryptedDb.getDao9().insert(dr);
    return idx;
  }

  @Override
  synchronized public List<Long> insertAll(ServerSettings... parameterSets) {
    ArrayList<DefaultRecord2> dr = new ArrayList<>();
    List<Long> idx = this.plainDb.getDao9().insertAll(parameterSets);
    for (int i = 0;i<parameterSets.length;i++) {
      parameterSets[i].revision = idx.get(i).intValue();
      dr.add(this.encoder.encrypt(parameterSets[i]));
    }
    this.encryptedDb.getDao9().insertAll(dr.toArray(new DefaultRecord2[0]));
    return idx;
  }

  @Override
  public synchronized void update(ServerSettings... parameterSets) {
    ArrayList<DefaultRecord2> dr = new ArrayList<>();
    for (ServerSettings parameterSet:parameterSets){
      dr.add(this.encoder.encrypt(parameterSet));
    }
    this.plainDb.getDao9().update(parameterSets);
    this.encryptedDb.getDao9().update(dr.toArray(new DefaultRecord2[0]));
  }

  @Override
  synchronized public void clear() {
    this.plainDb.getDao9().clear();
    this.encryptedDb.getDao9().clear();
  }
}
