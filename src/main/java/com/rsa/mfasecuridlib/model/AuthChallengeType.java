package com.rsa.mfasecuridlib.model;

/**
 * Parceled by name, so renaming a constant breaks reading stored challenges.
 */
public enum AuthChallengeType {
    /**
     * User Presence Required.
     */
    UPRequired,

    /**
     * User Verification Required.
     */
    UVRequired
}
