package com.rsa.securidlib;

import com.rsa.mfasecuridlib.internal.SecureKeyHolder;
import com.rsa.mfasecuridlib.internal.TokenSigner2;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TransactionSigningException;

/**
 * This class defines a transaction signature. The signature can be of two formats:
 * short and long binary.  The short one can be used in environment where text-based
 * string is expected or used. Use the long signature if you need to transport
 * the whole binary signature, such as byte stream.
 *
 */

public final class TransactionSignature
{
	/**
	 * 8 is the length of the short signature in characters.
	 */
	public static final int SHORT_SIGNATURE_LENGTH = 8;

	/**
	 * This holds the long signature, the base signature
	 * on which the short signature is calculated.
	 */
	public SecureKeyHolder signature;

	/**
	 * Default constructor.
	 *
	 */
	public TransactionSignature()
	{
		// do nothing
	}

	/**
	 * Constructor from a long signature. This is useful when
	 * the signature is handled in a stream of bytes as the signature
	 * wouldn't need to be converted to string back and forth.
	 *
	 * @param signature the actual signature value
	 * @throws EncryptFailException
	 * @throws InvalidParameterException
	 */
	public TransactionSignature(byte[] signature) throws EncryptFailException, InvalidParameterException
	{
		// A null signature leaves the field null, so both getters then throw
		// TransactionSigningException.
		if (signature != null)
		{
			// The caller's array is destroyed once wrapped, so callers must not reuse it after
			// construction.
			this.signature = new SecureKeyHolder(signature);
			SecureKeyHolder.destroyBytes(signature);
		}
	}

	/**
	 * Returns the long signature value on which the short signature is created.
	 *
	 * @return long signature value
	 * @throws TransactionSigningException
	 */
	public final byte[] getLongSignature() throws TransactionSigningException
	{
		try
		{
			// Any failure, including a null signature, becomes TransactionSigningException and the
			// original cause is dropped.
			return signature.getDecryptedKey();
		}
		catch (Exception e)
		{
			// Treat any failure as TransactionSigningException
			throw new TransactionSigningException();
		}
	}

	/**
	 * Returns a short signature created from the long signature.
	 *
	 * @return short signature value
	 * @throws TransactionSigningException
	 */
	public final String getShortSignature() throws TransactionSigningException
	{
		try
		{
			// Derived afresh from the decrypted long signature on every call, truncated to
			// SHORT_SIGNATURE_LENGTH characters.
			return TokenSigner2.getShortSignatureFromLong(signature.getDecryptedKey(), SHORT_SIGNATURE_LENGTH);
		}
		catch (Exception e)
		{
			throw new TransactionSigningException();
		}
	}
}
