package com.rsa.sslj.handshake;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides a mapping of an OutputStream to the TLV-style encoding that occurs
 * when using an {@link Asn1Writer}.
 * <p>
 * Upon construction the stream must be provided a tag to use, and an Asn1Writer
 * to write data to. The tag is initially written to the provided output. Subsequent
 * calls to write on the stream append the content to the output until the stream
 * is closed, which completes the written value. Once the stream is closed, further
 * writes to the stream throw exceptions.
 */
public class TlvOutputStream extends OutputStream {

	private final Asn1Writer encoder;
	private final Closeable closeable;
	private final int tag;

	/**
	 * Cleared on the first close. After that, writes throw and further closes do nothing.
	 */
	private boolean open = true;

	/**
	 * Creates an output stream writing to the given {@link Asn1Writer}.
	 * @param tag
	 * 		tag written at the start; -1 means {@code implicitTag} is used instead
	 * @param implicitTag
	 * 		tag used for each written content chunk
	 * @param output
	 * 		output to write encoded data to
	 */
	public TlvOutputStream(int tag, final int implicitTag, final Asn1Writer output) {
		this(tag, implicitTag, output, null);
	}

	/**
	 * Creates an output stream writing to the given {@link Asn1Writer}. If done is
	 * not null then it will be closed upon closing the stream.
	 * @param tag
	 * 		tag written at the start; -1 means {@code implicitTag} is used instead
	 * @param implicitTag
	 * 		tag used for each written content chunk
	 * @param output
	 * 		output to write encoded data to
	 * @param done
	 * 		final thing to close
	 */
	public TlvOutputStream(int tag, final int implicitTag, final Asn1Writer output, final Closeable done) {
		// The opening tag is written during construction, so creating the stream emits output even
		// if nothing is ever written to it.
		super();
		// This field keeps the implicit tag, which tags every content chunk. It is not the tag
		// written at the start.
		this.tag = implicitTag;
		this.encoder = output;
		this.closeable = done;
		// -1 length: the value is written with indefinite length
		this.encoder.writeInteger(tag == -1
						? implicitTag : tag, -1L);
	}

	@Override
	public void close() throws IOException {
		if (this.open) {
			this.open = false;
			// Ends the indefinite-length value once, then closes the optional Closeable after it.
			this.encoder.endConstructed2();
			if (this.closeable != null) {
				this.closeable.close();
			}
		}
	}

	@Override
	public void write(final int datum) throws IOException {
		// Each single-byte write emits its own one-byte chunk.
		write(new byte[] {(byte) datum}, 0, 1);
	}

	@Override
	public void write(byte[] data) throws IOException {
		write(data, 0, data.length);
	}

	@Override
	public void write(final byte[] data, final int offset, final int length) throws IOException {
		if (!this.open) {
			throw new IOException();
		} else if (length != 0) {
			// Zero-length writes are skipped, so no empty chunk is emitted. Every other call
			// becomes one chunk tagged with the implicit tag.
			this.encoder.writeBytes(this.tag, data, offset, length);
		}
	}
}
