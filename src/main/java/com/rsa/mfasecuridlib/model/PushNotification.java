/*
 * Carries a push notification's account, reference id, actionable flag, application name, factor
 * and confirmation details across Android Parcels. writeToParcel and the Parcel constructor must
 * agree field for field and in the same order, and CREATOR rebuilds instances through that
 * constructor. The confirmation method is stored as given but is reported through
 * approveConfirmationMethod, which recomputes it from its name and the confirmation code.
 */
package com.rsa.mfasecuridlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class PushNotification implements Parcelable {
    public final UserAccount userAccount;
    public final String confirmCode;
    public final String factor;
    public final String appName;
    public final String refId;
    public final boolean actionable;
    public final AuthChallengeConfirmationMethodType confirmationMethod;
    public String[] confirmationDisplayCodes;

    public PushNotification(Parcel in) {
        this.userAccount = in.readParcelable(UserAccount.class.getClassLoader());
        this.refId = in.readString();
        // The flag travels as one byte written as 1 or 0; any non-zero byte reads back as true.
        this.actionable = in.readByte() != 0;
        this.appName = in.readString();
        this.factor = in.readString();
        this.confirmCode = in.readString();
        // Ordinal of the method; a null method was written as NONE's ordinal, so it reads back as
        // NONE rather than null.
        this.confirmationMethod = AuthChallengeConfirmationMethodType.values()[in.readInt()];
        // Display codes arrive comma-joined or as null; null, which an empty array on write also
        // produces, leaves the field null.
        String tmp = in.readString();
        if (tmp != null) {
            this.confirmationDisplayCodes = tmp.split(",");
        }
    }

    public PushNotification(UserAccount userAccount,
                            String refId,
                            boolean actionable,
                            String appName,
                            String factor,
                            String confirmCode,
                            AuthChallengeConfirmationMethodType confirmationMethod,
                            String[] confirmationDisplayCodes) {
        this.userAccount = userAccount;
        this.refId = refId;
        this.actionable = actionable;
        this.appName = appName;
        this.factor = factor;
        this.confirmCode = confirmCode;
        this.confirmationMethod = confirmationMethod;
        this.confirmationDisplayCodes = confirmationDisplayCodes;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public String getRefId() {
        return refId;
    }

    public boolean isActionable() {
        return actionable;
    }

    public String getAppName() {
        return appName;
    }

    public String getFactor() {
        return factor;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public AuthChallengeConfirmationMethodType getConfirmationMethod() {
        // Passes the stored method's name through approveConfirmationMethod; because a name is
        // always given, valueOf returns the same constant, so a stored CHOICE yields CHOICE
        // whatever the code.
        return AuthChallengeConfirmationMethodType.approveConfirmationMethod(confirmationMethod.name(), getConfirmCode());
    }

    public String[] getConfirmationDisplayCodes() {
        return confirmationDisplayCodes;
    }

    /**
     * Raw Creator for PushNotification that builds each instance from the Parcel and creates
     * arrays of the requested size for the platform.
     */
    public static final Parcelable.Creator<PushNotification> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel source) {
            return new PushNotification(source);
        }

        @Override
        public Object[] newArray(int size) {
            return new PushNotification[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(userAccount, flags);
        dest.writeString(refId);
        dest.writeByte((byte) (actionable ? 1 : 0));
        dest.writeString(appName);
        dest.writeString(factor);
        dest.writeString(confirmCode);
        dest.writeInt(confirmationMethod != null ? confirmationMethod.ordinal() : AuthChallengeConfirmationMethodType.NONE.ordinal());
        // Joins the codes with commas, so a code that itself contains a comma reads back as
        // several entries.
        dest.writeString(confirmationDisplayCodes != null && confirmationDisplayCodes.length > 0 ? TextUtils.join(",", confirmationDisplayCodes) : null);
    }
}
