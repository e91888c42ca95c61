/*
 * Read-only view of a stored token's identity, OTP settings, lifetime, device binding and
 * transaction-signing counters; the liveness and expiry checks take the current date from the
 * caller instead of reading a clock.
 */
package com.rsa.securidlib.models;

/**
 * Read access to the metadata of a stored token.
 */
public interface ITokenMetadata {

    String getSerialNumber();
    String getNickname();
    int getAlgorithm();
    long getBirthDate();
    long getExpirationDate();
    int getInterval();
    int getLength();
    int getMode();
    int getType();
    String getDeviceBindingData();
    int getMaxTxCount();
    int getTxCount();
    long getLastTxTime();
    boolean isTokenAlive(long currentDate);
    boolean isTokenExpired(long currentDate);
}
