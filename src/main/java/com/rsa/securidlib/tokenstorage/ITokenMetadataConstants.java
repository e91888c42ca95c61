package com.rsa.securidlib.tokenstorage;

/**
 * Marker of the token metadata types. It declares no members.
 */
public interface ITokenMetadataConstants {
}
