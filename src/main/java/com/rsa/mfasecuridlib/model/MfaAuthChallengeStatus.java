/*
 * Pairs a list of authentication challenges with an integer status code, both fixed at
 * construction and exposed through getters.
 */
package com.rsa.mfasecuridlib.model;

import java.util.List;

public class MfaAuthChallengeStatus {

    public final List<AuthChallenge> authChallengeList;
    public final int status;

    public MfaAuthChallengeStatus(List<AuthChallenge> authChallengeList, int status) {
        this.authChallengeList = authChallengeList;
        this.status = status;
    }

    public List<AuthChallenge> getAuthChallengeList() {
        return authChallengeList;
    }

    public int getStatus() {
        return status;
    }
}
