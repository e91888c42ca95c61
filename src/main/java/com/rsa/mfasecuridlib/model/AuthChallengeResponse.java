/*
 * Lists the three outcomes a challenge response can report: success, failure or cancellation.
 */
package com.rsa.mfasecuridlib.model;

public enum AuthChallengeResponse {
    SUCCESS,
    FAIL,
    CANCEL
}
