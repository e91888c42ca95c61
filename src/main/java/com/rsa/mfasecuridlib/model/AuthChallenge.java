/*
 * Holds one authentication challenge and carries it across Android Parcels. An instance is either
 * built directly from its seven values or rebuilt from a Parcel that writeToParcel filled. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them: reference
 * id, account, application name, challenge type by name, confirmation code, confirmation method by
 * ordinal, then display codes as one comma-joined string. Being abstract, it has no Parcelable
 * creator of its own, so both constructors run only through a subclass constructor.
 */
package com.rsa.mfasecuridlib.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public abstract class AuthChallenge implements Parcelable {
    public final String refId;
    /**
     * Together with confirmationDisplayCodes, this is the only non-final field, so the account can
     * be replaced after construction.
     */
    public UserAccount userAccount;
    public final String applicationName;
    public final AuthChallengeType authChallengeType;
    public final String confirmationCode;
    public final AuthChallengeConfirmationMethodType confirmationMethod;
    public String[] confirmationDisplayCodes;

    public AuthChallenge(Parcel in) {
        this.refId = in.readString();
        this.userAccount = in.readParcelable(UserAccount.class.getClassLoader());
        this.applicationName = in.readString();
        // The type travels as its constant name, so valueOf maps it back; a name matching no
        // constant throws IllegalArgumentException.
        this.authChallengeType = AuthChallengeType.valueOf(in.readString());
        this.confirmationCode = in.readString();
        // Reads an index into the enum's declared order; a null method was written as NONE's
        // ordinal, so it comes back as NONE, not null.
        this.confirmationMethod = AuthChallengeConfirmationMethodType.values()[in.readInt()];
        // A null string means either no codes or an empty array was written, and the field stays
        // null; otherwise {"12","34"} was joined to "12,34" and splits back into two entries.
        String tmp = in.readString();
        if (tmp != null) {
            this.confirmationDisplayCodes = tmp.split(",");
        }
    }

    public AuthChallenge(String refId,
                         UserAccount userAccount,
                         String applicationName,
                         AuthChallengeType authChallengeType,
                         String confirmationCode,
                         AuthChallengeConfirmationMethodType confirmationMethod,
                         String[] confirmationDisplayCodes) {
        this.refId = refId;
        this.userAccount = userAccount;
        this.applicationName = applicationName;
        this.authChallengeType = authChallengeType;
        this.confirmationCode = confirmationCode;
        this.confirmationMethod = confirmationMethod;
        this.confirmationDisplayCodes = confirmationDisplayCodes;
    }

    public abstract boolean updateUserAccount(UserAccount userAccount, Context context);

    public String getRefId() {
        return refId;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public AuthChallengeType getAuthChallengeType() {
        return authChallengeType;
    }

    public String getConfirmationCode() {
        return confirmationCode;
    }

    public AuthChallengeConfirmationMethodType getConfirmationMethod() {
        return confirmationMethod;
    }

    public String[] getConfirmationDisplayCodes() {
        return confirmationDisplayCodes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refId);
        dest.writeParcelable(userAccount, flags);
        dest.writeString(applicationName);
        dest.writeString(authChallengeType.name());
        dest.writeString(confirmationCode);
        dest.writeInt(confirmationMethod != null ? confirmationMethod.ordinal() : AuthChallengeConfirmationMethodType.NONE.ordinal());
        dest.writeString(confirmationDisplayCodes != null && confirmationDisplayCodes.length > 0 ? TextUtils.join(",", confirmationDisplayCodes) : null);
    }
}
