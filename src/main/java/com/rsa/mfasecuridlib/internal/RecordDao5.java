package com.rsa.mfasecuridlib.internal;

import java.util.List;

public interface RecordDao5 {

  List<BlobRecord> getAll();

  long insert(BlobRecord blob);

  List<Long> insertAll(BlobRecord... blobs);

  void update(BlobRecord... blobs);

  int deleteAll(BlobRecord ... blob);
}
