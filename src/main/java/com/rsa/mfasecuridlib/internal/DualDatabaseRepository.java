package com.rsa.mfasecuridlib.internal;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.util.ArrayList;
import java.util.List;

public class DualDatabaseRepository implements TokenDao7
{
    public MfaDatabasePlain plainDatabase; //access to plain text database
    public MfaDatabaseEncrypted encryptedDatabase; //access to encrypted database
    public PayloadCodec protector; //Used for encrypt/decrypt serverparams

    public DualDatabaseRepository(MfaDatabasePlain plainDatabase, MfaDatabaseEncrypted encryptedDatabase, PayloadCodec protector)
    {
        this.plainDatabase = plainDatabase;
        this.encryptedDatabase = encryptedDatabase;
        this.protector = protector;
    }

    @Override
    public synchronized long insert(ServerParameters param)
    {
        //We need to store both in plain-text and encrypted databases

        //insert entity into plain-text database first to get Id
        long primaryId = plainDatabase.getDao7().insert(param);

        //Copy the generated Id into the entity
        param.oo = (int)primaryId;

        //Get encrypted server params
        String payload = this.protector.serializer.toJson(param);

        //Create entity used to store encrypted server params
        ByteRecord recored = new ByteRecord();
        this.protector.encryptInto(param.oo, payload, recored);

        //insert entity into encrypted database
        this.encryptedDatabase.getDao7().insert(recored);

        return primaryId;
    }

    @Override
    public List<ServerParameters> getAll()
    {
        //Fetch data from plain-text database directly
        return this.plainDatabase.getDao7().getAll();
    }

    @Override
    public synchronized void delete(int id)
    {
        //Look up the entity in plain-text database
        ServerParameters entity = this.plainDatabase.getDao7().getById(id);
        if (entity != null)
        {
            //Prepare data for deleting entity from encrypted table
            List<KeyBlob> dataList = new ArrayList<KeyBlob>();

            //Delete in plain-text database first
            this.plainDatabase.getDao7().delete(id);

            KeyBlob dataToDelete = new ByteRecord();
            dataToDelete.id = entity.oo;
            dataList.add(dataToDelete);

            //Delete in encrypted database second
            this.encryptedDatabase.getDao7().delete(dataList.toArray(new ByteRecord[0]));
        }
    }

    @Override
    public synchronized void update(ServerParameters... entity)
    {
        //First encrypt entity
        List<KeyBlob> entitiesToUpdate = new ArrayList<KeyBlob>();
        for (ServerParameters rec : entity)
        {
            KeyBlob record = this.protector.encrypt(rec);
            entitiesToUpdate.add(record);
        }

        //Update plain-text database
        this.plainDatabase.getDao7().update(entity);

        //Update encrypted database
        this.encryptedDatabase.getDao7().update(entitiesToUpdate.toArray(new ByteRecord[0]));
    }

    @Override
    public ServerParameters getById(int id)
    {
        return this.plainDatabase.getDao7().getById(id);
    }

    @Override
    public synchronized List<Long> insertAll(ServerParameters... entities)
    {
        //insert entity into plain-text database first to get Id
        List<KeyBlob> blobs = new ArrayList<KeyBlob>();
        List<Long> Ids = this.plainDatabase.getDao7().insertAll(entities);

        //Copy the generated ids into the entities and encrypt them
        for (int i = 0; i < entities.length; ++i)
        {
            entities[i].oo = (int)((long)Ids.get(i));

            KeyBlob blob = this.protector.encrypt(entities[i]);
            blobs.add(blob);
        }

        //Store in encrypted database
        this.encryptedDatabase.getDao7().insertAll(blobs.toArray(new ByteRecord[0]));

        return Ids;
    }
}
