/*
 * Keeps two copies of each ServerResponsePayload in step: a plain row through plainDatabase and an
 * encrypted CachedRecord through encryptedDatabase, both reached via getDao5. Writes go to the
 * plain store first and then to the encrypted one. Reads (findById, getAll, findByStatus) consult
 * only the plain store. Every write method is synchronized on this instance, so writers see the
 * two stores change as one unit; reads are not synchronized.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

public class AuthMethodTable implements EntityDao
{
    public MfaDatabasePlain plainDatabase;
    public MfaDatabaseEncrypted encryptedDatabase;
    /**
     * Turns payloads into encrypted records; insert uses its serializer and encryptInto directly,
     * while the other writes call encrypt.
     */
    public PayloadCodec tokenService;


    public AuthMethodTable(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase,
            PayloadCodec tokenService)
    {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.tokenService = tokenService;
    }

    @Override
    public synchronized long insert(ServerResponsePayload newToken)
    {
        // The id the plain store assigns is copied into statusCode before serializing, so the
        // encrypted record carries the same id; intValue keeps only the low 32 bits of the
        // returned long.
        Long res  = plainDatabase.getDao5().insert(newToken);
        newToken.statusCode = res.intValue();
        PayloadCodec codec = tokenService;
        String serialized = codec.serializer.toJson(newToken);
        CachedRecord record = new CachedRecord();
        codec.encryptInto(newToken.statusCode, serialized, record);
        encryptedDatabase.getDao5().insert(record);
        return res;
    }

    @Override
    public ServerResponsePayload findById(int id)
    {
        return plainDatabase.getDao5().findById(id);
    }

    @Override
    public List<ServerResponsePayload> getAll()
    {
        return plainDatabase.getDao5().getAll();
    }

    @Override
    public synchronized void delete(ServerResponsePayload... tokens)
    {
        // Encrypted counterparts are built from the payloads as passed in, before the plain rows
        // are removed.
        ArrayList<CachedRecord> encTokens = new ArrayList<>();
        for (ServerResponsePayload cur : tokens)
        {
            encTokens.add(tokenService.encrypt(cur));
        }
        plainDatabase.getDao5().delete(tokens);
        encryptedDatabase.getDao5().delete(encTokens.toArray(new CachedRecord[0]));
    }

    @Override
    public synchronized int update(ServerResponsePayload... tokens)
    {
        ArrayList<KeyBlob> encTokens = new ArrayList<>();
        int res = plainDatabase.getDao5().update(tokens);
        for (ServerResponsePayload cur : tokens)
        {
            // the encrypted table is updated with freshly encrypted records
            encTokens.add(tokenService.encrypt(cur));
        }
        encryptedDatabase.getDao5().update(encTokens.toArray(new CachedRecord[0]));
        return res;
    }

    @Override public List<ServerResponsePayload> findByStatus(int status)
    {
        return plainDatabase.getDao5().findByStatus(status);
    }

    @Override
    public synchronized void deleteAll()
    {
        plainDatabase.getDao5().deleteAll();
        encryptedDatabase.getDao5().deleteAll();
    }

    @Override
    public synchronized List<Long> insertAll(ServerResponsePayload... tokens)
    {
        ArrayList<CachedRecord> encTokens = new ArrayList<>();
        // Assumes insertAll returns one id per token, in the same order; res.get(i) throws
        // IndexOutOfBoundsException if fewer ids come back.
        List<Long> res = plainDatabase.getDao5().insertAll(tokens);
        for (int i = 0; i < tokens.length ; i++)
        {
            tokens[i].statusCode =  res.get(i).intValue();
            encTokens.add(tokenService.encrypt(tokens[i]));

        }
        encryptedDatabase.getDao5().insertAll(encTokens.toArray(new CachedRecord[0]));
        return res;
    }
}
