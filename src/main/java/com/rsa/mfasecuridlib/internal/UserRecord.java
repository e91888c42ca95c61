/*
 * Holds one user row. The same six fields drive Gson serialization through short JSON keys, Parcel
 * transport in a fixed order, and value equality with a matching hash.
 */
package com.rsa.mfasecuridlib.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * A row of the `user` table: the account an authenticator is enrolled for. A challenge carries it
 * in its parcel, and compares it with the enrolled user by value.
 */
public class UserRecord implements Parcelable {
    /**
     * Gson writes and reads these short keys instead of the field names, so renaming a field keeps
     * the JSON, but changing an annotation does not.
     */
    @SerializedName("oo")
    public int id;
    @SerializedName("r")
    public int authenticatorId;
    @SerializedName("i")
    public int tenantId;
    @SerializedName("w")
    public String userId;
    @SerializedName("ee")
    public String email;
    @SerializedName("ss")
    public String accountState;

    public UserRecord() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, three ints and then three
     * strings; changing one side without the other mixes up the values.
     */
    public UserRecord(Parcel in) {
        id = in.readInt();
        authenticatorId = in.readInt();
        tenantId = in.readInt();
        userId = in.readString();
        email = in.readString();
        accountState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(authenticatorId);
        dest.writeInt(tenantId);
        dest.writeString(userId);
        dest.writeString(email);
        dest.writeString(accountState);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild records through the Parcel constructor.
     */
    public static final Parcelable.Creator<UserRecord> CREATOR = new Parcelable.Creator<UserRecord>() {
        @Override
        public UserRecord createFromParcel(Parcel in) {
            return new UserRecord(in);
        }

        @Override
        public UserRecord[] newArray(int size) {
            return new UserRecord[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means a subclass instance never equals a plain UserRecord.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UserRecord that = (UserRecord) o;
        return id == that.id && authenticatorId == that.authenticatorId && tenantId == that.tenantId
                && Objects.equals(userId, that.userId) && Objects.equals(email, that.email)
                && Objects.equals(accountState, that.accountState);
    }

    @Override
    public int hashCode() {
        // This hashes the same six fields that equals compares, so equal records give equal
        // hashes.
        return Objects.hash(id, authenticatorId, tenantId, userId, email, accountState);
    }
}
