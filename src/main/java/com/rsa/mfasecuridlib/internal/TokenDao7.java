package com.rsa.mfasecuridlib.internal;

import java.util.List;

/**
 * Data access operations for {@link ServerParameters} records.
 */
public interface TokenDao7 {

  List<ServerParameters> getAll();

  ServerParameters getById(int id);

  long insert(ServerParameters parameterSet);

  List<Long> insertAll(ServerParameters... parameterSets);

  void update(ServerParameters... parameterSets);

  void delete(int id);

}
