/*
 * Holds one process-wide set of fourteen stores, each built over a shared plain Room database, an
 * encrypted database and a PayloadCodec. Constructing it decrypts every row of the encrypted
 * database's fourteen tables, parses each row from JSON and bulk inserts the results into the
 * matching plain table. getInstance creates the set once under the class lock. It then runs a
 * one-time copy of an older "mfasecurid" database into the stores, marked done by settings row 10.
 * After that it runs a one-time timestamp refresh of option rows, marked done by settings row 11.
 * A failure in the copy step is logged with its own analytics code and does not stop getInstance
 * from returning.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.rsa.mfasecuridlib.internal.database.MfaDatabaseEncrypted;
import com.rsa.mfasecuridlib.internal.database.MfaDatabasePlain;

import java.io.File;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

/**
 * Root class that has the data store instances.
 */
public class DataStore {
    /**
     * Log tag passed to every SecurIdHelper logging call in this class.
     */
    public static final String TAG = "com.rsa.mfasecuridlib.internal.c3";

    /**
     * Assigned only by getInstance; migratePlainData and migrateDefendOptions reach the stores
     * through this field, so it must be non-null before either runs.
     */
    public static DataStore instance = null;

    /**
     * The constructor hands each of the fourteen stores below the same plainDatabase,
     * encryptedDatabase and converter. The migration markers are read through settingsStore's
     * plainDb field.
     */
    public final FactorRepository authenticatorStore;
    public final MfaTokenStore authMethodStore;
    public final TokenRepository cryptoKeyStore;
    public final TokenRepository2 deviceStore;
    public final AuthMethodTable enrolledDeviceStore;
    public final DeviceRepositoryImpl optionStore;
    public final DualDatabaseRepository pinPolicyStore;
    public final TokenRepository3 serverStore;
    public final DualStore settingsStore;
    public final DualDatabaseStore syncTimeStore;
    public final DualDatabaseRepository2 tenantStore;
    public final DualTokenStore tokenStore;
    public final DualPolicyStore transportCryptoKeyStore;
    public final AuthenticatorRepository userStore;

    /**
     * Receives the decrypted copy of every encrypted table when the constructor runs the load
     * methods.
     */
    public final MfaDatabasePlain plainDatabase;
    /**
     * Source of the rows that the load methods decrypt.
     */
    public final MfaDatabaseEncrypted encryptedDatabase;
    /**
     * Supplies decrypt for encrypted entities and serializer.fromJson for turning the decrypted
     * text into plain entity objects.
     */
    public final PayloadCodec converter;

    /**
     * Returns the singleton instance.
     *
     * @param context application context
     * @return the singleton instance
     */
    synchronized public static DataStore getInstance(Context context) {
        // Only the first call builds the stores and runs both one-time migrations; the
        // method-level class lock keeps concurrent first callers from doing this twice, and later
        // calls just return the field.
        if (instance == null) {
            // Assigned before migratePlainData because that method uses the static field rather
            // than a parameter. If the constructor throws, the assignment never happens, instance
            // stays null and the exception leaves getInstance, since this line sits outside the
            // try.
            instance = new DataStore(context);
            // Each exception type below is reported with its own second analytics argument (22 to
            // 35), and then swallowed so getInstance still returns the built instance.
            try {
                migratePlainData(context);
            } catch (ClassCastException e) {
                SecurIdHelper.logErrorWithCause(TAG, "ClassCastException", e);
                SecurIdHelper.logAnalyticsEvent(2, 22);
            } catch (IllegalStateException e) {
                SecurIdHelper.logErrorWithCause(TAG, "IllegalStateException", e);
                SecurIdHelper.logAnalyticsEvent(2, 23);
            } catch (IllegalArgumentException e) {
                SecurIdHelper.logErrorWithCause(TAG, "IllegalArgumentException", e);
                SecurIdHelper.logAnalyticsEvent(2, 24);
            } catch (NullPointerException e) {
                SecurIdHelper.logErrorWithCause(TAG, "NullPointerException", e);
                SecurIdHelper.logAnalyticsEvent(2, 25);
            } catch (ArithmeticException e) {
                SecurIdHelper.logErrorWithCause(TAG, "ArithmeticException", e);
                SecurIdHelper.logAnalyticsEvent(2, 26);
            } catch (EmptyStackException e) {
                SecurIdHelper.logErrorWithCause(TAG, "EmptyStackException", e);
                SecurIdHelper.logAnalyticsEvent(2, 27);
            } catch (IllegalMonitorStateException e) {
                SecurIdHelper.logErrorWithCause(TAG, "IllegalMonitorStateException", e);
                SecurIdHelper.logAnalyticsEvent(2, 28);
            } catch (IndexOutOfBoundsException e) {
                SecurIdHelper.logErrorWithCause(TAG, "IndexOutOfBoundsException", e);
                SecurIdHelper.logAnalyticsEvent(2, 29);
            } catch (MissingResourceException e) {
                SecurIdHelper.logErrorWithCause(TAG, "MissingResourceException", e);
                SecurIdHelper.logAnalyticsEvent(2, 30);
            } catch (NegativeArraySizeException e) {
                SecurIdHelper.logErrorWithCause(TAG, "NegativeArraySizeException", e);
                SecurIdHelper.logAnalyticsEvent(2, 31);
            } catch (NoSuchElementException e) {
                SecurIdHelper.logErrorWithCause(TAG, "NoSuchElementException", e);
                SecurIdHelper.logAnalyticsEvent(2, 32);
            } catch (SecurityException e) {
                SecurIdHelper.logErrorWithCause(TAG, "SecurityException", e);
                SecurIdHelper.logAnalyticsEvent(2, 33);
            } catch (TypeNotPresentException e) {
                SecurIdHelper.logErrorWithCause(TAG, "TypeNotPresentException", e);
                SecurIdHelper.logAnalyticsEvent(2, 34);
            } catch (UnsupportedOperationException e) {
                SecurIdHelper.logErrorWithCause(TAG, "UnsupportedOperationException", e);
                SecurIdHelper.logAnalyticsEvent(2, 35);
            } catch (RuntimeException e) {
                // Runtime exceptions not listed above end here with code 21; Java requires the
                // subclasses above to be caught before this superclass.
                SecurIdHelper.logErrorWithCause(TAG, "RuntimeException", e);
                SecurIdHelper.logAnalyticsEvent(2, 21);
            } catch (Exception e) {
                // Checked exceptions and anything else not caught above are reported with code 20,
                // kept apart from the runtime codes 21 to 35.
                SecurIdHelper.logErrorWithCause(TAG, "Exception", e);
                SecurIdHelper.logAnalyticsEvent(2, 20);
            }
            // Runs even when the copy above failed, because that failure was swallowed; it checks
            // its own marker, settings row 11.
            migrateDefendOptions(instance);
        }
        return instance;
    }

    /**
     * Copies every table of the older plain database file into the current stores, but only when
     * that file exists and settings row 10 does not carry label "1". For each table, the number of
     * ids that insertAll returns is compared with the number of rows read, and the first mismatch
     * is remembered. The outcome goes to analytics as rows copied, nothing to copy, or the number
     * of the failing store.
     */
    public static void migratePlainData(Context context) {
        SecurIdHelper.logInfo(TAG, "migratePlainDataToEncrypted", "start");
        // Only the path is computed here; the old database is opened only when the file exists and
        // the marker is unset.
        File oldDbPath = context.getDatabasePath("mfasecurid");
        // setting 10 marks the plain to encrypted migration as done
        ServerSettings migrationDone = instance.settingsStore.plainDb.getDao9().getById(10);
        // A missing row, or any label other than "1" (compared ignoring case), means the copy has
        // not been done yet.
        boolean migrationDoneBool = false;
        if (migrationDone != null) {
            migrationDoneBool = "1".equalsIgnoreCase(migrationDone.label);
        }
        // Example: if the file is present and row 10 is absent, the copy runs. If the file is
        // absent, "no migration needed" is logged even though the marker is unset.
        if (oldDbPath.exists() && !migrationDoneBool) {
            SecurIdHelper.logEventWithoutDetails(0);
            SecurIdHelper.logInfo(TAG, "migratePlainDataToEncrypted", "migration is required");
            // create plain DB using old name
            MfaDatabasePlain oldPlainDb;
            synchronized (MfaDatabasePlain.class) {
                // Opens the old file under its original name and upgrades its schema through
                // versions 1 to 6 before any reads. Main-thread queries are allowed because the
                // copy runs inline on whatever thread calls getInstance.
                RoomDatabase.Builder<MfaDatabasePlain> builder = Room.databaseBuilder(context, MfaDatabasePlain.class, "mfasecurid");
                builder.addMigrations(
                        MfaDatabasePlain.MIGRATION_1_2, MfaDatabasePlain.MIGRATION_2_3,
                        MfaDatabasePlain.MIGRATION_3_4, MfaDatabasePlain.MIGRATION_4_5,
                        MfaDatabasePlain.MIGRATION_5_6);
                builder.allowMainThreadQueries();
                oldPlainDb = builder.build();
            }
            // The finally block below closes the old database whether the copies finish or throw
            // partway.
            try {
            // 0 when every store was copied, otherwise the number of the first store that failed
            int failedStore = 0;
            // Stays true only while every table read so far was empty. Once a non-empty table is
            // seen it cannot become true again, because each later else-if only runs while it is
            // still true.
            boolean nothingToMigrate = true;

            // Migrate 1st store
			List<ServerRecord> oldAuthenticatorTable = oldPlainDb.getDao2().getAll();
			// If the rows read and the ids returned differ in count, store 1 counts as a failed
			// copy.
			List<Long> authenticatorStoreMigrationIds
					= instance.authenticatorStore.insertAll(oldAuthenticatorTable.toArray(new ServerRecord[oldAuthenticatorTable.size()]));
			if (oldAuthenticatorTable.size() != authenticatorStoreMigrationIds.size()) {
				failedStore = 1;
			} else if (oldAuthenticatorTable.size() != 0) {
                nothingToMigrate = false;
            }

			// Migrate 2nd store
			List<EncodedParams> oldAuthMethodTable = oldPlainDb.getDao1().getAll();
			List<Long> authMethodStoreMigrationIds
					= instance.authMethodStore.insertAll(oldAuthMethodTable.toArray(new EncodedParams[oldAuthMethodTable.size()]));
			// The failedStore == 0 test keeps the first failing store number. Example: if store 1
			// already failed and store 2 also mismatches, failedStore stays 1, and the else-if
			// still updates nothingToMigrate.
			if (failedStore == 0 && oldAuthMethodTable.size() != authMethodStoreMigrationIds.size()) {
				failedStore = 2;
			} else if (nothingToMigrate) {
				// Worked example: an empty store 1 leaves the flag true, then 4 rows in store 2
				// set it false. For store 3 the else-if is skipped, so the flag remains false.
				nothingToMigrate = oldAuthMethodTable.size() == 0;
			}

			// Migrate 3rd store
			List<KeyValueRecord> oldCryptoKeyTable = oldPlainDb.getDao3().getAllTokens();
			List<Long> cryptoKeyStoreMigrationIds
					= instance.cryptoKeyStore.addTokens(oldCryptoKeyTable.toArray(new KeyValueRecord[oldCryptoKeyTable.size()]));
			if (failedStore == 0 && oldCryptoKeyTable.size() != cryptoKeyStoreMigrationIds.size()) {
				failedStore = 3;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldCryptoKeyTable.size() == 0;
			}

			// Migrate 4th store
			List<RequestParams> oldDeviceTable = oldPlainDb.getDao4().getAll();
			List<Long> deviceStoreMigrationIds
					= instance.deviceStore.insertAll(oldDeviceTable.toArray(new RequestParams[oldDeviceTable.size()]));
			if (failedStore == 0 && oldDeviceTable.size() != deviceStoreMigrationIds.size()) {
				failedStore = 4;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldDeviceTable.size() == 0;
			}

			// Migrate 5th store
			List<ServerResponsePayload> oldEnrolledDeviceTable = oldPlainDb.getDao5().getAll();
			List<Long> enrolledDeviceStoreMigrationIds
					= instance.enrolledDeviceStore.insertAll(oldEnrolledDeviceTable.toArray(new ServerResponsePayload[oldEnrolledDeviceTable.size()]));
			if (failedStore == 0 && oldEnrolledDeviceTable.size() != enrolledDeviceStoreMigrationIds.size()) {
				failedStore = 5;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldEnrolledDeviceTable.size() == 0;
			}

			// Migrate 6th store
			List<RemotePayload> oldOptionTable = oldPlainDb.getDao6().findAll();
			List<Long> optionStoreMigrationIds
					= instance.optionStore.insertAll(oldOptionTable.toArray(new RemotePayload[oldOptionTable.size()]));
			if (failedStore == 0 && oldOptionTable.size() != optionStoreMigrationIds.size()) {
				failedStore = 6;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldOptionTable.size() == 0;
			}

			// Migrate 7th store
			List<ServerParameters> oldPinPolicyTable = oldPlainDb.getDao7().getAll();
			List<Long> pinPolicyStoreMigrationIds
					= instance.pinPolicyStore.insertAll(oldPinPolicyTable.toArray(new ServerParameters[oldPinPolicyTable.size()]));
			if (failedStore == 0 && oldPinPolicyTable.size() != pinPolicyStoreMigrationIds.size()) {
				failedStore = 7;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldPinPolicyTable.size() == 0;
			}

			// Migrate 8th store
			List<TokenRecord> oldServerTable = oldPlainDb.getDao8().findAll();
			List<Long> serverStoreMigrationIds
					= instance.serverStore.insertAll(oldServerTable.toArray(new TokenRecord[oldServerTable.size()]));
			if (failedStore == 0 && oldServerTable.size() != serverStoreMigrationIds.size()) {
				failedStore = 8;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldServerTable.size() == 0;
			}

			// Migrate 9th store
			List<ServerSettings> oldSettingTable = oldPlainDb.getDao9().getAll();
			// This copies the old settings rows into the same settings store that holds the
			// migration markers, which is why the marker is looked up again below.
			List<Long> settingsStoreMigrationIds
					= instance.settingsStore.insertAll(oldSettingTable.toArray(new ServerSettings[oldSettingTable.size()]));
			if (failedStore == 0 && oldSettingTable.size() != settingsStoreMigrationIds.size()) {
				failedStore = 9;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldSettingTable.size() == 0;
			}

			// Migrate 10th store
			List<SyncEntry> oldSyncTimeTable = oldPlainDb.getDao10().getAll();
			List<Long> syncTimeStoreMigrationIds
					= instance.syncTimeStore.insertAll(oldSyncTimeTable.toArray(new SyncEntry[oldSyncTimeTable.size()]));
			if (failedStore == 0 && oldSyncTimeTable.size() != syncTimeStoreMigrationIds.size()) {
				failedStore = 10;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldSyncTimeTable.size() == 0;
			}

			// Migrate 11th store
			List<NotificationPayload> oldTenantTable = oldPlainDb.getDao11().findAllTokens();
			List<Long> tenantStoreMigrationIds
					= instance.tenantStore.insertTokens(oldTenantTable.toArray(new NotificationPayload[oldTenantTable.size()]));
			if (failedStore == 0 && oldTenantTable.size() != tenantStoreMigrationIds.size()) {
				failedStore = 11;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldTenantTable.size() == 0;
			}

			// Migrate 12th store
			List<TokenRecord2> oldTokenTable = oldPlainDb.getDao12().getAll();
			List<Long> tokenStoreMigrationIds
					= instance.tokenStore.insertAll(oldTokenTable.toArray(new TokenRecord2[oldTokenTable.size()]));
			if (failedStore == 0 && oldTokenTable.size() != tokenStoreMigrationIds.size()) {
				failedStore = 12;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldTokenTable.size() == 0;
			}

			// Migrate 13th store
			List<ServerMessage> oldTransportCryptoKeyTable = oldPlainDb.getDao13().getAll();
			List<Long> transportCryptoKeyStoreMigrationIds
					= instance.transportCryptoKeyStore.insertAll(oldTransportCryptoKeyTable.toArray(new ServerMessage[oldTransportCryptoKeyTable.size()]));
			if (failedStore == 0 && oldTransportCryptoKeyTable.size() != transportCryptoKeyStoreMigrationIds.size()) {
				failedStore = 13;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldTransportCryptoKeyTable.size() == 0;
			}

			// Migrate 14th store
			List<UserRecord> oldUserTable = oldPlainDb.getDao14().getAll();
			List<Long> userStoreMigrationIds
					= instance.userStore.insertAll(oldUserTable.toArray(new UserRecord[oldUserTable.size()]));
			if (failedStore == 0 && oldUserTable.size() != userStoreMigrationIds.size()) {
				failedStore = 14;
			} else if (nothingToMigrate) {
				nothingToMigrate = oldUserTable.size() == 0;
			}

            // write successful in settings
            migrationDone = instance.settingsStore.plainDb.getDao9().getById(10);
            // The marker is fetched again after all copies instead of reusing the first lookup, so
            // the choice between insert and update reflects the settings just copied in. The
            // marker is written even when failedStore is non-zero, so a partial copy is not
            // attempted again on later starts.
            if (migrationDone == null) {
                migrationDone = new ServerSettings();
                migrationDone.priority = 1;
                migrationDone.revision = 10;
                migrationDone.label = "1";
                instance.settingsStore.insert(migrationDone);
            } else {
                migrationDone.label = "1";
                instance.settingsStore.update(new ServerSettings[]{migrationDone});
            }
            // failedStore is 0 on success, or 1 to 14 naming the first store whose id count did
            // not match its row count.
            SecurIdHelper.logInfo(TAG,"migratePlainDataToEncrypted", "migration ends " + failedStore);
            // Example outcomes: rows copied with no mismatch logs event 1; every table empty logs
            // event 3; a mismatch first seen in the settings table reports (2, 9).
            if (failedStore == 0) {
                if (!nothingToMigrate) {
                    SecurIdHelper.logEventWithoutDetails(1);
                } else {
                    SecurIdHelper.logEventWithoutDetails(3);
                }
            } else {
                SecurIdHelper.logAnalyticsEvent(2, failedStore);
            }
            } finally {
                // Closed in every case, so the old file's connection does not stay open after
                // getInstance returns.
                oldPlainDb.close();
            }
        } else {
            // Reached when the old file is absent or row 10 already has label "1".
            SecurIdHelper.logInfo(TAG,"migratePlainDataToEncrypted", "no migration needed");
        }
    }

    /**
     * Creates both databases and the codec first, because every store and every load method needs
     * them. It then fills the plain database one table at a time from the encrypted one. Each load
     * method touches only its own pair of DAOs, so the order of the calls below carries no data
     * dependency between them.
     */
    public DataStore(Context context) {
        plainDatabase = MfaDatabasePlain.getInstance(context);
        encryptedDatabase = MfaDatabaseEncrypted.getInstance(context);
        converter = new PayloadCodec(context);

        authenticatorStore = new FactorRepository(plainDatabase, encryptedDatabase, converter);
        authMethodStore = new MfaTokenStore(plainDatabase, encryptedDatabase, converter);
        cryptoKeyStore = new TokenRepository(plainDatabase, encryptedDatabase, converter);
        deviceStore = new TokenRepository2(plainDatabase, encryptedDatabase, converter);
        enrolledDeviceStore = new AuthMethodTable(plainDatabase, encryptedDatabase, converter);
        optionStore = new DeviceRepositoryImpl(plainDatabase, encryptedDatabase, converter);
        pinPolicyStore = new DualDatabaseRepository(plainDatabase, encryptedDatabase, converter);
        serverStore = new TokenRepository3(plainDatabase, encryptedDatabase, converter);
        settingsStore = new DualStore(plainDatabase, encryptedDatabase, converter);
        syncTimeStore = new DualDatabaseStore(plainDatabase, encryptedDatabase, converter);
        tenantStore = new DualDatabaseRepository2(plainDatabase, encryptedDatabase, converter);
        tokenStore = new DualTokenStore(plainDatabase, encryptedDatabase, converter);
        transportCryptoKeyStore = new DualPolicyStore(plainDatabase, encryptedDatabase, converter);
        userStore = new AuthenticatorRepository(plainDatabase, encryptedDatabase, converter);

        SecurIdHelper.logVerbose(TAG, "constructor", "load data start");
        loadAuthenticators();
        loadAuthMethods();
        loadCryptoKeys();
        loadDevices();
        loadEnrolledDevices();
        loadOptions();
        loadPinPolicies();
        loadServers();
        loadSettings();
        loadSyncTimes();
        loadTenants();
        loadTokens();
        loadTransportCryptoKeys();
        loadUsers();
        SecurIdHelper.logVerbose(TAG, "constructor", "load data end");
    }

    /**
     * All load methods follow this pattern. Read every encrypted row, pass it to
     * converter.decrypt, parse the text with converter.serializer.fromJson into the plain entity
     * type, then bulk insert the whole list. An empty encrypted table inserts an empty array.
     */
    public final void loadUsers() {
        SecurIdHelper.logVerbose(TAG, "loadUserDataToPlain", "start");
        List<LegacyAuthenticator> encryptedEntityList = encryptedDatabase.getDao14().getAll();
        ArrayList<UserRecord> serviceList = new ArrayList<>();
        for (LegacyAuthenticator e : encryptedEntityList) {
            // The list is built completely before inserting. So if one row fails to decrypt or
            // parse, no row of this table is written and the exception propagates out of the
            // constructor.
            UserRecord clearText = converter.serializer.fromJson(converter.decrypt(e), UserRecord.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadUserDataToPlain", "count=" + serviceList.size());
        // toArray with a zero-length array lets it allocate one sized to the list, for example 3
        // users give a 3-element array.
        plainDatabase.getDao14().insertAll(serviceList.toArray(new UserRecord[0]));
    }

    /**
     * Table 13: DefaultAuthEntity rows become ServerMessage rows in the plain database.
     */
    public final void loadTransportCryptoKeys() {
        SecurIdHelper.logVerbose(TAG, "loadTransportCryptoKeyDataToPlain", "start");
        List<DefaultAuthEntity> encryptedEntityList = encryptedDatabase.getDao13().getAll();
        ArrayList<ServerMessage> serviceList = new ArrayList<>();
        for (DefaultAuthEntity e : encryptedEntityList) {
            ServerMessage clearText = converter.serializer.fromJson(converter.decrypt(e), ServerMessage.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadTransportCryptoKeyDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao13().insertAll(serviceList.toArray(new ServerMessage[0]));
    }

    /**
     * Table 12: StoredRecord2 rows become TokenRecord2 rows.
     */
    public final void loadTokens() {
        SecurIdHelper.logVerbose(TAG, "loadTokenDataToPlain", "start");
        List<StoredRecord2> encryptedEntityList = encryptedDatabase.getDao12().getAll();
        ArrayList<TokenRecord2> serviceList = new ArrayList<>();
        for (StoredRecord2 e : encryptedEntityList) {
            TokenRecord2 clearText = converter.serializer.fromJson(converter.decrypt(e), TokenRecord2.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadTokenDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao12().insertAll(serviceList.toArray(new TokenRecord2[0]));
    }

    /**
     * Table 11: BlobRecordEntity rows become NotificationPayload rows, inserted through
     * insertTokens.
     */
    public final void loadTenants() {
        SecurIdHelper.logVerbose(TAG, "loadTenantDataToPlain", "start");
        List<BlobRecordEntity> encryptedEntityList = encryptedDatabase.getDao11().getAll();
        ArrayList<NotificationPayload> serviceList = new ArrayList<>();
        for (BlobRecordEntity e : encryptedEntityList) {
            NotificationPayload clearText = converter.serializer.fromJson(converter.decrypt(e), NotificationPayload.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadTenantDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao11().insertTokens(serviceList.toArray(new NotificationPayload[0]));
    }

    /**
     * Table 10: rows are read with findAllRecords and become SyncEntry rows.
     */
    public final void loadSyncTimes() {
        SecurIdHelper.logVerbose(TAG, "loadSyncTimeDataToPlain", "start");
        List<DefaultResponse> encryptedEntityList = encryptedDatabase.getDao10().findAllRecords();
        ArrayList<SyncEntry> serviceList = new ArrayList<>();
        for (DefaultResponse e : encryptedEntityList) {
            SyncEntry clearText = converter.serializer.fromJson(converter.decrypt(e), SyncEntry.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadSyncTimeDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao10().insertAll(serviceList.toArray(new SyncEntry[0]));
    }

    /**
     * Table 9 holds the settings, where getById(10) and getById(11) look up the migration markers.
     */
    public final void loadSettings() {
        SecurIdHelper.logVerbose(TAG, "loadSettingDataToPlain", "start");
        List<DefaultRecord2> encryptedEntityList = encryptedDatabase.getDao9().getAll();
        ArrayList<ServerSettings> serviceList = new ArrayList<>();
        for (DefaultRecord2 e : encryptedEntityList) {
            ServerSettings clearText = converter.serializer.fromJson(converter.decrypt(e), ServerSettings.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadSettingDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao9().insertAll(serviceList.toArray(new ServerSettings[0]));
    }

    /**
     * Table 8: PolicyRecord rows become TokenRecord rows.
     */
    public final void loadServers() {
        SecurIdHelper.logVerbose(TAG, "loadServerDataToPlain", "start");
        List<PolicyRecord> encryptedEntityList = encryptedDatabase.getDao8().getAll();
        ArrayList<TokenRecord> serviceList = new ArrayList<>();
        for (PolicyRecord e : encryptedEntityList) {
            TokenRecord clearText = converter.serializer.fromJson(converter.decrypt(e), TokenRecord.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadServerDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao8().insertAll(serviceList.toArray(new TokenRecord[0]));
    }

    /**
     * Table 7: ByteRecord rows are read with findAll and become ServerParameters rows.
     */
    public final void loadPinPolicies() {
        SecurIdHelper.logVerbose(TAG, "loadPinPolicyDataToPlain", "start");
        List<ByteRecord> encryptedEntityList = encryptedDatabase.getDao7().findAll();
        ArrayList<ServerParameters> serviceList = new ArrayList<>();
        for (ByteRecord e : encryptedEntityList) {
            ServerParameters clearText = converter.serializer.fromJson(converter.decrypt(e), ServerParameters.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadPinPolicyDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao7().insertAll(serviceList.toArray(new ServerParameters[0]));
    }

    /**
     * Table 6: BlobRecord rows become RemotePayload rows, the same entity type that
     * migrateDefendOptions later rewrites through optionStore.
     */
    public final void loadOptions() {
        SecurIdHelper.logVerbose(TAG, "loadOptionDataToPlain", "start");
        List<BlobRecord> encryptedEntityList = encryptedDatabase.getDao6().getAll();
        ArrayList<RemotePayload> serviceList = new ArrayList<>();
        for (BlobRecord e : encryptedEntityList) {
            RemotePayload clearText = converter.serializer.fromJson(converter.decrypt(e), RemotePayload.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadOptionDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao6().insertAll(serviceList.toArray(new RemotePayload[0]));
    }

    /**
     * Table 5: CachedRecord rows become ServerResponsePayload rows.
     */
    public final void loadEnrolledDevices() {
        SecurIdHelper.logVerbose(TAG, "loadEnrolledDeviceDataToPlain", "start");
        List<CachedRecord> encryptedEntityList = encryptedDatabase.getDao5().getAll();
        ArrayList<ServerResponsePayload> serviceList = new ArrayList<>();
        for (CachedRecord e : encryptedEntityList) {
            ServerResponsePayload clearText = converter.serializer.fromJson(converter.decrypt(e), ServerResponsePayload.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadEnrolledDeviceDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao5().insertAll(serviceList.toArray(new ServerResponsePayload[0]));
    }

    /**
     * Table 4: TokenRecord5 rows become RequestParams rows.
     */
    public final void loadDevices() {
        SecurIdHelper.logVerbose(TAG, "loadDeviceDataToPlain", "start");
        List<TokenRecord5> encryptedEntityList = encryptedDatabase.getDao4().getAll();
        ArrayList<RequestParams> serviceList = new ArrayList<>();
        for (TokenRecord5 e : encryptedEntityList) {
            RequestParams clearText = converter.serializer.fromJson(converter.decrypt(e), RequestParams.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadDeviceDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao4().insertAll(serviceList.toArray(new RequestParams[0]));
    }

    /**
     * Table 3: StoredRecord rows become KeyValueRecord rows, inserted through addTokens.
     */
    public final void loadCryptoKeys() {
        SecurIdHelper.logVerbose(TAG, "loadCryptoKeyDataToPlain", "start");
        List<StoredRecord> encryptedEntityList = encryptedDatabase.getDao3().getAll();
        ArrayList<KeyValueRecord> serviceList = new ArrayList<>();
        for (StoredRecord e : encryptedEntityList) {
            KeyValueRecord clearText = converter.serializer.fromJson(converter.decrypt(e), KeyValueRecord.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadCryptoKeyDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao3().addTokens(serviceList.toArray(new KeyValueRecord[0]));
    }

    /**
     * Table 1: TokenRecord4 rows become EncodedParams rows.
     */
    public final void loadAuthMethods() {
        SecurIdHelper.logVerbose(TAG, "loadAuthMethodDataToPlain", "start");
        List<TokenRecord4> encryptedEntityList = encryptedDatabase.getDao1().getAll();
        ArrayList<EncodedParams> serviceList = new ArrayList<>();
        for (TokenRecord4 e : encryptedEntityList) {
            EncodedParams clearText = converter.serializer.fromJson(converter.decrypt(e), EncodedParams.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadAuthMethodDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao1().insertAll(serviceList.toArray(new EncodedParams[0]));
    }

    /**
     * Table 2: rows are read with getItems and become ServerRecord rows; the constructor calls
     * this load first.
     */
    public final void loadAuthenticators() {
        SecurIdHelper.logVerbose(TAG, "loadAuthenticatorDataToPlain", "start");
        List<BlobEntity> encryptedEntityList = encryptedDatabase.getDao2().getItems();
        ArrayList<ServerRecord> serviceList = new ArrayList<>();
        for (BlobEntity e : encryptedEntityList) {
            ServerRecord clearText = converter.serializer.fromJson(converter.decrypt(e), ServerRecord.class);
            serviceList.add(clearText);
        }
        SecurIdHelper.logVerbose(TAG, "loadAuthenticatorDataToPlain", "count=" + serviceList.size());
        plainDatabase.getDao2().insertAll(serviceList.toArray(new ServerRecord[0]));
    }

    /**
     * One-time pass marked by settings row 11. Every option entity gets its timestamp set to the
     * current time in milliseconds and is written back, and then the marker is inserted or set to
     * "1". With no options the loop does nothing, but the marker is still written.
     */
    private static void migrateDefendOptions(DataStore ds) {
        // setting 11 marks the defend options migration as done
        ServerSettings migrationDone = ds.settingsStore.plainDb.getDao9().getById(11);
        // A missing row, or a label other than "1" (compared ignoring case), means the pass has
        // not run yet.
        boolean isNotMigratedOptions = migrationDone == null ||
                !"1".equalsIgnoreCase(migrationDone.label);
        if (isNotMigratedOptions) {
            SecurIdHelper.logInfo(TAG, "migrateDefendOptions", "migration started");
            DeviceRepositoryImpl optionStore = instance.optionStore;
            List<RemotePayload> optionEntities = optionStore.findAll();
            for (Iterator<RemotePayload> it = optionEntities.iterator(); it.hasNext(); ) {
                RemotePayload oe = it.next();
                // The clock is read once per entity, so entities updated in one pass can end up
                // with slightly different timestamps.
                oe.timestamp = System.currentTimeMillis() ;
                SecurIdHelper.logInfo(TAG, "migrateDefendOptions", "update optionEntity " + oe.detail);
                // Each entity is written back in its own updateAll call rather than in one batch.
                optionStore.updateAll(new RemotePayload[]{oe});
            }
            // write successful in settings
            migrationDone = ds.settingsStore.plainDb.getDao9().getById(11);
            // The marker is looked up again before writing, so an existing row 11 is updated
            // instead of inserting another one.
            if (migrationDone == null) {
                migrationDone = new ServerSettings();
                migrationDone.priority = 1;
                migrationDone.revision = 11;
                migrationDone.label = "1";
                ds.settingsStore.insert(migrationDone);
            } else {
                migrationDone.label = "1";
                ds.settingsStore.update(new ServerSettings[]{migrationDone});
            }
        } else {
            SecurIdHelper.logInfo(TAG, "migrateDefendOptions", "no migration needed");
        }
    }

    /**
     * Returns syncTimeStore through the TokenDao10 interface, which DualDatabaseStore therefore
     * implements.
     */
    public TokenDao10 getSyncTimeStore() {
        return syncTimeStore;
    }

    /**
     * Returns transportCryptoKeyStore through the TransportCryptoKeyDao interface, which
     * DualPolicyStore therefore implements.
     */
    public TransportCryptoKeyDao getTransportCryptoKeyStore() {
        return transportCryptoKeyStore;
    }

}
