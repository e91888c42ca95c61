/*
 * Reads and writes token metadata as a DataOutputStream byte record. deserialize accepts two
 * layouts: in one, the first UTF string is the label itself; in the other, a "__"-prefixed marker
 * must equal the single known tag and is followed by the label. Both then read the same fields
 * through readFields. serialize writes the unversioned layout: label, serial number, flags,
 * tokenType, formFactor, digits, expiry and deviceId.
 */
package com.rsa.mfasecuridlib.internal;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.ITokenMetadataConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenMetadata2 implements ITokenMetadataConstants {
	public String deviceId;
	public String serialNumber;
	public String label;
	public long expiry;
	public int tokenType;
	public int formFactor;
	public int flags;
	public int digits;

	public TokenMetadata2(byte [] data) throws DeserializationException, InvalidParameterException {
		deserialize(data);
	}

	/**
	 * The order must mirror serialize after the label, or every later field is misread.
	 */
	public final void readFields(final DataInputStream in) throws IOException {
		serialNumber = in.readUTF();
		flags = in.readInt();
		tokenType = in.readInt();
		formFactor = in.readInt();
		digits = in.readInt();
		expiry = in.readLong();
		deviceId = in.readUTF();
	}

	public final void deserialize(byte [] data) throws DeserializationException, InvalidParameterException {
		if (data != null && data.length > 0) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				String version = in.readUTF();
				// Any other "__"-prefixed marker is rejected as an unknown version.
				if (!version.startsWith("__")) {
					label = version;
				} else {
					if (!version.equals("__2.00_201302__")) {
						throw new DeserializationException();
					} else {
						label = in.readUTF();
					}
				}
				readFields(in);
			} catch (IOException e) {
				throw new DeserializationException();
			}
		} else {
			// Null or empty input is rejected before any read.
			throw new InvalidParameterException();
		}
	}

    public byte[] serialize() throws SerializationException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(os);
		try {
			String xserialNumber = label;
			// Null strings are written as empty, so they read back as "" rather than null.
			out.writeUTF((xserialNumber == null) ? "" : xserialNumber);
			xserialNumber = serialNumber;
			out.writeUTF((xserialNumber == null) ? "" : xserialNumber);
			out.writeInt(flags);
			out.writeInt(tokenType);
			out.writeInt(formFactor);
			out.writeInt(digits);
			out.writeLong(expiry);
			String deviceSerialNo = deviceId;
			out.writeUTF((deviceSerialNo == null) ? "" : deviceSerialNo);
			out.flush();
	    	byte[] storableToken = os.toByteArray();
			return storableToken;
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
}
