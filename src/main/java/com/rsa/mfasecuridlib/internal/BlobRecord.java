/*
 * Adds nothing to KeyBlob; BlobRecordDao2 reads and writes it as rows of id and data.
 */
package com.rsa.mfasecuridlib.internal;

public class BlobRecord extends KeyBlob {
}
