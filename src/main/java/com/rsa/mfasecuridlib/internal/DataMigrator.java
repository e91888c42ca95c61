/*
 * Copies the records of a legacy content provider into the local DataStore in a fixed order:
 * device, tenant, server, user, transport key, token, user-to-token link and pin. It then builds
 * an authenticator, auth method rows, a pin policy and an enrolled-device row for each migrated
 * user. Each step keeps its new records in a map keyed by legacy id, so later steps can resolve
 * references: servers and users find their tenant, transport keys find their server. A failing
 * step stops the chain with its own non-zero code and calls rollbackMigration, which uses those
 * maps to delete rows. Success sets setting 7 so migration runs once.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rsa.mfasecuridlib.exception.MfaException;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Migrates the data exposed by the legacy data migration ContentProvider into the SDK database.
 */
public class DataMigrator
{
	/**
	 * Log tag passed to every log call in this class.
	 */
	public static final String TAG = "com.rsa.mfasecuridlib.internal.b7";

    public final Context context;

	public final DataStore database;

	public final KeyManager2 crypto;

	public final String appName;

	public final String appId;

	public final SettingsAccessor settings;

	/**
	 * Legacy tenant id to the tenant record inserted for it; read back by rollbackMigration.
	 */
	public final Map<Integer, NotificationPayload> tenants;

	/**
	 * Legacy server id to the inserted server record; the transport key step resolves its serverid
	 * column here to get the new server row id.
	 */
	public final Map<Integer, TokenRecord> servers;

	/**
	 * Legacy user id to the inserted user record; the final loop walks these keys to join tokens
	 * and pins.
	 */
	public final Map<Integer, UserRecord> users;

	/**
	 * Legacy transport key id to the inserted record, kept only so rollbackMigration can delete
	 * it.
	 */
	public final Map<Integer, ServerMessage> transportKeys;

	/**
	 * Token serial to the value returned by the import; rollbackMigration deletes tokens by these
	 * serials.
	 */
	public final Map<String, Integer> tokens;

	/**
	 * Legacy user id to token serial; a repeated user id keeps only the last serial read, because
	 * HashMap.put replaces the entry.
	 */
	public final Map<Integer, String> userTokens;

	/**
	 * Legacy user id to pin settings; as with userTokens, a later row for the same user replaces
	 * the earlier one.
	 */
	public final Map<Integer, ServerParameters> pins;

	/**
	 * Row id of the device inserted in the first step, reused by every server row and by
	 * rollbackMigration to find the device again.
	 */
	public long deviceId;

    /**
     * Sets fields.
     * <p>
     * 
     * @param context
     *            application context.
     * @param database
     *            current database.
     * @param crypto
     *            KeyStore cryptography implementation.
     * @param appId
     *            application identifier.
     * @param appName
     *            application name.
     */
    public DataMigrator(
        final Context context, final DataStore database, final KeyManager2 crypto, final String appId, final String appName)
    {
        this.context = context;
        this.database = database;
        this.crypto = crypto;
		this.appId = appId;
		// The accessor shares the same DataStore, so setting 7 is read and written in the database
		// being migrated into.
		this.settings = new SettingsAccessor(this.database);
		this.tenants = new HashMap<>();
		this.servers = new HashMap<>();
		this.users = new HashMap<>();
		this.transportKeys = new HashMap<>();
		this.tokens = new HashMap<>();
		this.userTokens = new HashMap<>();
		this.pins = new HashMap<>();
		this.appName = appName;
	}

	/**
	 * Migrates the legacy data. Migration is refused if it already ran or if the database already holds data, since
	 * that would lead to inconsistent data. If a step fails, the entries written so far are removed again.
	 *
	 * @return status code of the migration operation, 0 on success.
	 */
    public int migrate() throws MfaException
    {
        // Status code: 2 and 3 mean migration was refused; 4 to 25 name the step and the kind of
        // failure (missing cursor, empty table or bad row); 0 means success.
        int i;

        // Any existing user, server, tenant-token or transport key row makes migration refuse with
        // 3. The device table is not counted here; the device step clears it instead.
        final boolean user_data = this.database.userStore.count() > 0;
        final boolean db = this.database.serverStore.count() > 0;
        final boolean token_data   = this.database.tenantStore.countTokens() > 0;
        final boolean server_data      = this.database.transportCryptoKeyStore.count() > 0;

        // Setting 7 is the completion flag written at the end of a successful run. Once it is set,
        // every later call returns 2 without querying the provider.
        if (this.settings.getFlag(7))
        {
            SecurIdHelper.logInfo(TAG, "migration not possible.");
            i = 2;
        }
        else if (user_data || db || token_data || server_data)
        {
            SecurIdHelper.logInfo(TAG, "migration not possible.");
            i = 3;
        }
        else
        {
            // Only the first device row is read; there is no loop, so any further rows are
            // ignored.
            Uri r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/device");
            Cursor p = this.context.getContentResolver().query(r, null, null, null, null);
            // The same FieldCipher encrypts the device fields before they are inserted; a new one
            // is created for the transport key step.
            FieldCipher d = new FieldCipher(this.crypto);

            if (p != null)
            {
                final RequestParams entity = new RequestParams();

                if (p.moveToFirst())
                {
                    SecurIdHelper.logVerbose(TAG, "migrate device entity");
                    entity.deviceKey = p.getString(p.getColumnIndex("sdkid"));
                    entity.token       = p.getString(p.getColumnIndex("name"));
                    entity.flags = 1;

                    // A row without sdkid fails with 6 before anything is written, so rollback has
                    // nothing of this step to delete.
                    if (entity.deviceKey == null)
                    {
                        i = 6;
                        p.close();
                    }
                    else
                    {
                        d.encryptFields(entity);

                        // Leftover device rows are cleared so that the device inserted next is the
                        // only one present.
                        if (this.database.deviceStore.count() > 0)
                        {
                            this.database.deviceStore.clear();
                        }

                        this.deviceId = this.database.deviceStore.insert(entity);
                        p.close();
                        i = 0;
                    }
                }
                else
                {
                    i = 5;
                    p.close();
                }
            }
            else
            {
                i = 4;
            }

            // Each later step runs only if i is 0. A non-zero code is logged, rollbackMigration
            // removes what the earlier steps inserted, and the code falls through to the return.
            if (i != 0)
            {
                SecurIdHelper.logInfo(TAG, "migration device failed " + i);
                this.rollbackMigration();
            }
            else
            {
                r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/tenant");
                p = this.context.getContentResolver().query(r, null, null, null, null);

                if (p != null)
                {
                    if (p.moveToFirst())
                    {
                        SecurIdHelper.logVerbose(TAG, "migrate tenant entity");

                        do
                        {
                            final NotificationPayload entity2 = new NotificationPayload();
                            entity2.requestId = p.getString(p.getColumnIndex("name"));
                            entity2.userId = p.getString(p.getColumnIndex("alias"));
                            // The legacy id is the map key, while status receives the new row id
                            // (narrowed to int); servers and users later copy that status as their
                            // tenant reference.
                            final int res = p.getInt(p.getColumnIndex("id"));
                            entity2.status = (int) this.database.tenantStore.insertToken(entity2);
                            this.tenants.put(res, entity2);
                        }
                        while (p.moveToNext());

                        i = 0;
                        p.close();
                    }
                    else
                    {
                        // An empty table counts as a failure, not a no-op, so the provider must
                        // supply at least one row for this step; each step below applies the same
                        // rule.
                        i = 8;
                        p.close();
                    }
                }
                else
                {
                    i = 7;
                }

                if (i != 0)
                {
                    SecurIdHelper.logInfo(TAG, "migration tenant failed " + i);
                    this.rollbackMigration();
                }
                else
                {
                    r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/server");
                    p = this.context.getContentResolver().query(r, null, null, null, null);

                    if (p != null)
                    {
                        if (p.moveToFirst())
                        {
                            SecurIdHelper.logVerbose(TAG, "migrate server entity");

                            do
                            {
                                final TokenRecord entity3 = new TokenRecord();
                                // Every server row gets the migrated device row id, narrowed to
                                // int.
                                entity3.expiry = (int) this.deviceId;
                                entity3.name = p.getString(p.getColumnIndex("url"));
                                final String res = p.getString(p.getColumnIndex("tenant"));
                                // The server's tenant column is looked up in the tenant rows
                                // inserted above. A miss stops the loop with 11, leaving servers
                                // from earlier rows in the map for rollback.
                                final NotificationPayload tenant = this.database.tenantStore.findTokenBySerial(res);

                                if (tenant == null)
                                {
                                    i = 11;
                                    break;
                                }
                                entity3.revision = tenant.status;
                                final int res3 = p.getInt(p.getColumnIndex("id"));
                                entity3.id = (int) this.database.serverStore.insert(entity3);
                                this.servers.put(res3, entity3);
                                // i is reset on each successful row, so after the loop it is 0
                                // unless a break set 11.
                                i = 0;
                            }
                            while (p.moveToNext());

                            p.close();
                        }
                        else
                        {
                            i = 10;
                            p.close();
                        }
                    }
                    else
                    {
                        i = 9;
                    }

                    if (i != 0)
                    {
                        SecurIdHelper.logInfo(TAG, "migration server failed " + i);
                        this.rollbackMigration();
                    }
                    else
                    {
                        r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/user");
                        p = this.context.getContentResolver().query(r, null, null, null, null);

                        if (p != null)
                        {
                            if (p.moveToFirst())
                            {
                                SecurIdHelper.logVerbose(TAG, "migrate user entity");

                                do
                                {
                                    final UserRecord entity4 = new UserRecord();
                                    entity4.email = p.getString(p.getColumnIndex("email"));
                                    entity4.userId = p.getString(p.getColumnIndex("useruuid"));
                                    entity4.accountState = p.getString(p.getColumnIndex("accountstate"));
                                    final String res = p.getString(p.getColumnIndex("tenant"));
                                    // Users resolve their tenant the same way servers do; a miss
                                    // stops the loop with 14.
                                    final NotificationPayload tenant = this.database.tenantStore.findTokenBySerial(res);

                                    if (tenant == null)
                                    {
                                        i = 14;
                                        break;
                                    }
                                    entity4.tenantId = tenant.status;
                                    final int res3 = p.getInt(p.getColumnIndex("id"));
                                    entity4.id = (int) this.database.userStore.insert(entity4);
                                    this.users.put(res3, entity4);
                                    i = 0;
                                }
                                while (p.moveToNext());

                                p.close();
                            }
                            else
                            {
                                i = 13;
                                p.close();
                            }
                        }
                        else
                        {
                            i = 12;
                        }

                        if (i != 0)
                        {
                            SecurIdHelper.logInfo(TAG, "migration user failed " + i);
                            this.rollbackMigration();
                        }
                        else
                        {
                            r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/transport_key");
                            p = this.context.getContentResolver().query(r, null, null, null, null);
                            // transportprkey and transportpbkey are passed to parseKeyPair
                            // together with securityid. The parsed pair is stored as JSON in
                            // sessionToken, and securityid is stored in encryptedPayload.
                            d = new FieldCipher(this.crypto);

                            if (p != null)
                            {
                                if (p.moveToFirst())
                                {
                                    do
                                    {
                                        final KeyPairParser gen = new KeyPairParser();
                                        final String res = p.getString(p.getColumnIndex("transportprkey"));
                                        final String res2 = p.getString(p.getColumnIndex("transportpbkey"));
                                        final String key = p.getString(p.getColumnIndex("securityid"));
                                        p.getString(p.getColumnIndex("servercertificate"));

                                        try
                                        {
                                            final String tmp = gen.parseKeyPair(key, res, res2).toJSONString();
                                            final ServerMessage entity5 = new ServerMessage();
                                            entity5.encryptedPayload = key;
                                            entity5.sessionToken = tmp;
                                            final int res3 = p.getInt(p.getColumnIndex("serverid"));
                                            // serverid must match a server migrated in the earlier
                                            // step, because its mapped record supplies the new
                                            // server row id written to retryCount.
                                            final TokenRecord serverRecord = this.servers.get(res3);
                                            entity5.retryCount = serverRecord.id;
                                            final int res4 = p.getInt(p.getColumnIndex("id"));
                                            // Fields are encrypted before the insert, so only
                                            // ciphertext reaches the transport key store.
                                            d.encryptFields(entity5);
                                            entity5.attempts = (int) this.database.transportCryptoKeyStore.insert(entity5);
                                            this.transportKeys.put(res4, entity5);
                                            i = 0;
                                        }
                                        catch (final GeneralSecurityException ex)
                                        {
                                            SecurIdHelper.logErrorWithCause(TAG, "recoverKeyPair", ex);
                                            // A key pair that fails to parse with a
                                            // GeneralSecurityException stops the loop with 17;
                                            // keys inserted for earlier rows stay in the map and
                                            // are deleted by rollback.
                                            i = 17;
                                            break;
                                        }
                                    }
                                    while (p.moveToNext());

                                    p.close();
                                }
                                else
                                {
                                    i = 16;
                                    p.close();
                                }
                            }
                            else
                            {
                                i = 15;
                            }

                            if (i != 0)
                            {
                                SecurIdHelper.logInfo(TAG, "migration transport key failed " + i);
                                this.rollbackMigration();
                            }
                            else
                            {
                                r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/token");
                                p = this.context.getContentResolver().query(r, null, null, null, null);

                                if (p != null)
                                {
                                    if (p.moveToFirst())
                                    {
                                        do
                                        {
                                            // A new importer is built for each row, over the same
                                            // crypto and database, and given the raw seed blob,
                                            // serial, length and interval.
                                            final CtfTokenImporter cks = new CtfTokenImporter(new CryptoProvider2(), this.crypto, this.database);
                                            final byte[] seed = p.getBlob(p.getColumnIndex("seed"));
                                            final String serial = p.getString(p.getColumnIndex("serial"));
                                            final int length = p.getInt(p.getColumnIndex("length"));
                                            final int interval = p.getInt(p.getColumnIndex("interval"));

                                            try
                                            {
                                                // The returned value is stored by serial;
                                                // rollbackMigration uses only the serial key to
                                                // delete the token again.
                                                final int res3 = cks.processImport(seed, serial, length, interval);
                                                this.tokens.put(serial, res3);
                                                i = 0;
                                            }
                                            catch (final MfaException e)
                                            {
                                                SecurIdHelper.logErrorWithCause(TAG, "migrateToken", e);
                                                i = 20;
                                                break;
                                            }
                                        }
                                        while (p.moveToNext());

                                        p.close();
                                    }
                                    else
                                    {
                                        i = 19;
                                        p.close();
                                    }
                                }
                                else
                                {
                                    i = 18;
                                }

                                if (i != 0)
                                {
                                    SecurIdHelper.logInfo(TAG, "migration token failed " + i);
                                    this.rollbackMigration();
                                }
                                else
                                {
                                    r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/user_token");
                                    p = this.context.getContentResolver().query(r, null, null, null, null);

                                    if (p != null)
                                    {
                                        if (p.moveToFirst())
                                        {
                                            SecurIdHelper.logVerbose(TAG, "migrate user token entity");

                                            do
                                            {
                                                final String res = p.getString(p.getColumnIndex("serial"));
                                                final int res2 = p.getInt(p.getColumnIndex("userid"));

                                                // Only a null serial is rejected, with 23. Links are
                                                // just collected here and resolved to token rows in
                                                // the final loop.
                                                if (res == null)
                                                {
                                                    i = 23;
                                                    break;
                                                }
                                                this.userTokens.put(res2, res);
                                                i = 0;
                                            }
                                            while (p.moveToNext());

                                            p.close();
                                        }
                                        else
                                        {
                                            i = 22;
                                            p.close();
                                        }
                                    }
                                    else
                                    {
                                        i = 21;
                                    }

                                    if (i != 0)
                                    {
                                        SecurIdHelper.logInfo(TAG, "migration user_token failed " + i);
                                        this.rollbackMigration();
                                    }
                                    else
                                    {
                                        r = Uri.parse("content://com.rsa.via.contentprovider.datamigration/pin");
                                        p = this.context.getContentResolver().query(r, null, null, null, null);

                                        if (p != null)
                                        {
                                            if (p.moveToFirst())
                                            {
                                                SecurIdHelper.logVerbose(TAG, "migrate pin entity");

                                                do
                                                {
                                                    // Pin settings are only collected here, keyed by
                                                    // legacy user id. They are inserted in the final
                                                    // loop once each user's authenticator id is known.
                                                    final ServerParameters entity6 = new ServerParameters();
                                                    entity6.i = p.getInt(p.getColumnIndex("enabled"));
                                                    entity6.ee = p.getInt(p.getColumnIndex("pendingdisablement"));
                                                    entity6.ss = p.getInt(p.getColumnIndex("pendingenablement"));
                                                    entity6.w = p.getInt(p.getColumnIndex("pinminimumlength"));
                                                    entity6.f = p.getLong(p.getColumnIndex("policysyncexpiration"));
                                                    final int res2 = p.getInt(p.getColumnIndex("userid"));
                                                    this.pins.put(res2, entity6);
                                                    i = 0;
                                                }
                                                while (p.moveToNext());

                                                p.close();
                                            }
                                            else
                                            {
                                                i = 25;
                                                p.close();
                                            }
                                        }
                                        else
                                        {
                                            i = 24;
                                        }

                                        if (i != 0)
                                        {
                                            SecurIdHelper.logInfo(TAG, "migration pin failed " + i);
                                            this.rollbackMigration();
                                        }
                                        else
                                        {
                                            // Runs only after every step succeeded. Failures in
                                            // this loop do not trigger rollbackMigration, and
                                            // setting 7 is written only if the loop completes.
                                            for (final int key2 : this.users.keySet())
                                            {
                                                final UserRecord user = this.users.get(key2);
                                                final ServerRecord serverRecord2 = new ServerRecord();
                                                serverRecord2.token = "";
                                                serverRecord2.label = UUID.randomUUID().toString();
                                                serverRecord2.version = 2;
                                                // The new authenticator row id becomes the user's
                                                // authenticatorId and is written back with update,
                                                // linking the existing user row to it.
                                                final int auth_method = (int) this.database.authenticatorStore.insert(serverRecord2);
                                                serverRecord2.priority = auth_method;
                                                user.authenticatorId = auth_method;
                                                this.database.userStore.update(user);

                                                // Example: legacy user 7 with a user_token serial
                                                // gets a type 2 auth method that points at that
                                                // token's dbId, plus the type 3 entry below. A user
                                                // without a serial gets only the type 3 entry.
                                                final String res4 = this.userTokens.get(key2);
                                                if (res4 != null)
                                                {
                                                    this.recordEntry(
                                                        auth_method, 2, this.database.tokenStore.getByName(res4).dbId);
                                                }
                                                this.recordEntry(auth_method, 3, 0);
                                                // A user with no pin row gets a ServerParameters
                                                // with default field values, so a pin policy row is
                                                // still inserted for every user.
                                                ServerParameters serverParameters = this.pins.get(key2);

                                                if (serverParameters == null)
                                                {
                                                    serverParameters = new ServerParameters();
                                                }
                                                serverParameters.r = auth_method;
                                                this.database.pinPolicyStore.insert(serverParameters);
                                                int user_id = user.id;
                                                String appName = this.appName;
                                                // One enrolled-device record per user, holding the
                                                // user id, app version and name, device model, OS
                                                // version, app id and library version. It is
                                                // encrypted with encryptValue before the insert.
                                                ServerResponsePayload statusEntity = new ServerResponsePayload();

                                                statusEntity.round = user_id;
                                                statusEntity.flag = SecurIdHelper.getAppVersion(this.context);
                                                statusEntity.recordId = SecurIdHelper.getDeviceModel();
                                                statusEntity.sequence = 1;
                                                statusEntity.label = SecurIdHelper.getAndroidVersion();
                                                statusEntity.extra = appName;
                                                statusEntity.code = this.appId;
                                                statusEntity.zone = MfaClient.getVersion().toString();

                                                FieldCipher cipher = new FieldCipher(this.crypto);

                                                cipher.encryptValue(statusEntity);
                                                this.database.enrolledDeviceStore.insert(statusEntity);
                                            }

                                            // Marks completion so the check at the top refuses any
                                            // later run with 2.
                                            this.settings.setFlag(7, true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 0 only when the final loop ran; otherwise the code of the check or step that stopped the
        // chain.
        return i;
    }

    /**
     * Removes all entries written by {@link #migrate()}, in case of failure.
     */
    public final void rollbackMigration()
    {
        // Deletes in the order tenants, servers, users, transport keys, tokens, and then the
        // device. Only records present in the maps are removed; rows written by the final per-user
        // loop are not touched.
        for (final NotificationPayload entity : this.tenants.values())
        {
            this.database.tenantStore.deleteTokens(entity);
        }

        for (final TokenRecord entity2 : this.servers.values())
        {
            this.database.serverStore.delete(entity2);
        }

        for (final UserRecord entity3 : this.users.values())
        {
            this.database.userStore.delete(new UserRecord[]{entity3});
        }

        for (final ServerMessage entity4 : this.transportKeys.values())
        {
            this.database.transportCryptoKeyStore.delete(entity4);
        }

        for (final String key : this.tokens.keySet())
        {
            this.database.tokenStore.deleteByName(key);
        }

        // The device is looked up by the id saved in migrate and deleted only if a row is found.
        final RequestParams entity5 = this.database.deviceStore.getById((int) this.deviceId);

        if (entity5 != null)
        {
            this.database.deviceStore.delete(new RequestParams[]{entity5});
        }
    }

    /**
     * Utility for adding to the authentication method table.
     * 
     * @param priority
     *            authenticator identifier.
     * @param type
     *            Type.
     * @param revision
     *            Revision.
     */
    public final void recordEntry(
        final int priority, final int type, final int revision)
    {
        // span links the entry to the authenticator id, name is a fresh random UUID, and extent
        // holds the referenced row id, such as the token dbId for type 2, or 0.
        final EncodedParams entity = new EncodedParams();
        entity.span = priority;
        entity.name = UUID.randomUUID().toString();
        entity.type = type;
        entity.extent = revision;
        this.database.authMethodStore.insert(entity);
    }
}
