/*
 * Adds nothing to KeyBlob; ByteRecordDao maps its id and data.
 */
package com.rsa.mfasecuridlib.internal;

public class ByteRecord extends KeyBlob {
}
