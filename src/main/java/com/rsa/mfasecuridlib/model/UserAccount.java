/*
 * Identifies an account by tenant and email. It carries both across Android Parcels, written and
 * read in that order through writeToParcel, the Parcel constructor and CREATOR.
 */
package com.rsa.mfasecuridlib.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserAccount implements Parcelable {
    public final String tenant;
    public final String email;

    public UserAccount(Parcel in) {
        this.tenant = in.readString();
        this.email = in.readString();
    }

    public UserAccount(String tenant, String email) {
        this.tenant = tenant;
        this.email = email;
    }

    public String getTenant() {
        return tenant;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Matches only when both tenant and email are equal by String.equals; the receiver's tenant
     * and email must be non-null, and so must the argument.
     */
    public boolean equals(UserAccount userAccount) {
        return tenant.equals(userAccount.getTenant()) && email.equals(userAccount.getEmail());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<UserAccount> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new UserAccount(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new UserAccount[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tenant);
        dest.writeString(email);
    }
}
