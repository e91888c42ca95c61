package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.rsa.mfasecuridlib.model.AuthChallenge;
import com.rsa.mfasecuridlib.model.AuthChallengeConfirmationMethodType;
import com.rsa.mfasecuridlib.model.AuthChallengeType;
import com.rsa.mfasecuridlib.model.UserAccount;

/**
 * Authentication challenge that also carries the challenge token, the internal user and its origin.
 */
public final class ParcelableAuthChallenge extends AuthChallenge implements Parcelable {
    public final static String TAG = ParcelableAuthChallenge.class.getName();

    public String challengeToken;
    public UserRecord user;
    // origin describes where the challenge came from
    public enum Origin {
		PUSH,
		QRCODE;
    }
    /**
     * Final and written by its name, so it must be non-null when the challenge is parcelled.
     */
    public final Origin origin;

	/**
     * Class constructor
     *
     * @param challengeToken Challenge token
     * @param user Internal User information for the Authentication Challenge
     * @param origin Origin of the Authentication Challenge
     */
    public ParcelableAuthChallenge(String id, UserAccount userAccount, String applicationName,
                            AuthChallengeType challengeType, String confirmationCode,
                            AuthChallengeConfirmationMethodType confirmationMethodType,
                            String[] confirmationDisplayCodes, String challengeToken,
                            UserRecord user, Origin origin) {
        super(id, userAccount, applicationName, challengeType, confirmationCode,
                confirmationMethodType, confirmationDisplayCodes);
        this.challengeToken = challengeToken;
        this.user = user;
        this.origin = origin;
    }

    /**
     * Sets the user account of a QR code challenge when it matches an enrolled user.
     *
     * @param userAccount the user account with email and tenant of an enrolled user
     * @return true when the user was found and the account was updated
     */
    @Override
    public boolean updateUserAccount(UserAccount userAccount, Context context) {
        String error = "null data";

        // Every failure path only records a reason, so the user and account change only on a
        // match.
        if(userAccount == null || userAccount.getEmail() == null || userAccount.getTenant() == null || context == null) {
            error = "null data";
        } else if(origin != Origin.QRCODE) {
            error = "origin not QR code";
        } else {
            // On the first call this may create the DataStore and run its migrations.
            UserRecord testUser = DataStore.getInstance(context).userStore
                .findFirstByPair(userAccount.getEmail(), userAccount.getTenant());
            if (testUser != null) {
                this.user = testUser;
                super.userAccount = userAccount;
                return true;
            } else {
                error = "user not found";
            }
        }

        SecurIdHelper.logInfo(TAG, "updateUserAccount", error);
        return false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These fields follow the parent's and must be read back in exactly this order by the
        // Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(challengeToken);
        dest.writeParcelable(user, flags);
        // Written by enum name, so renaming a constant breaks reading a parcel written with the
        // old name.
        dest.writeString(origin.name());
    }

    /**
     * Constructor from parcel
     * @param in
     */
    public ParcelableAuthChallenge(Parcel in) {
        super(in);
        challengeToken = in.readString();
        user = in.readParcelable(UserRecord.class.getClassLoader());
        // valueOf throws when the name matches no constant.
        origin = Origin.valueOf(in.readString());
    }

    public static final Parcelable.Creator<ParcelableAuthChallenge> CREATOR = new Parcelable.Creator() {
        @Override
        public ParcelableAuthChallenge createFromParcel(Parcel in) {
            return new ParcelableAuthChallenge(in);
        }

        @Override
        public ParcelableAuthChallenge[] newArray(int size) {
            return new ParcelableAuthChallenge[size];
        }
    };
}
