/*
 * Lists the ways a challenge can be confirmed, and derives one from an optional type name and
 * confirmation code.
 */
package com.rsa.mfasecuridlib.model;

public enum AuthChallengeConfirmationMethodType {
    /**
     * No confirmation.
     */
    NONE,

    VISUAL,
    INPUT,
    CHOICE;

    /**
     * A given name is parsed with valueOf, so ("INPUT", null) gives INPUT; with no name, a
     * non-empty code gives VISUAL, as in (null, "4821"), and a null code gives NONE.
     */
    public static AuthChallengeConfirmationMethodType approveConfirmationMethod(String confirmationMethodtypeString, String confirmCode) {
        AuthChallengeConfirmationMethodType type = AuthChallengeConfirmationMethodType.NONE;
        if (confirmationMethodtypeString == null) {
            if (confirmCode != null)
                if (!confirmCode.isEmpty())
                    type = AuthChallengeConfirmationMethodType.VISUAL;
                else
                    // a missing type with an empty code is rejected by valueOf
                    type = AuthChallengeConfirmationMethodType.valueOf(confirmationMethodtypeString);
            else
                return type;
        }
        else
            type = AuthChallengeConfirmationMethodType.valueOf(confirmationMethodtypeString);
        return type;
    }
}
