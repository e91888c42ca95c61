/*
 * Collects bytes from ByteBuffers in one heap buffer that grows by doubling; toByteArray copies
 * out everything written since the last reset without consuming it.
 */
package com.rsa.jsse.engine.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * This class is analogous to a stream that can be written to.
 *
 */
public class GrowableBuffer {
	private static final int INITIAL_CAPACITY = 5000;
	private ByteBuffer buffer;

	public GrowableBuffer() {
		buffer = ByteBuffer.allocate(INITIAL_CAPACITY);
	}

	public void write(ByteBuffer source) {
		// Example: capacity 5000, position 4000 and 3000 incoming bytes need 7000, so capacity
		// doubles once to 10000 and the existing bytes are flipped and copied over.
		if (source.remaining() > buffer.remaining()) {
			int requiredCapacity = buffer.position() + source.remaining();
			int newCapacity = buffer.capacity();
			do {
				newCapacity = newCapacity * 2;
			} while (newCapacity < requiredCapacity);
			ByteBuffer temp = ByteBuffer.allocate(newCapacity);
			((Buffer) buffer).flip();
			temp.put(buffer);
			buffer = temp;
		}
		buffer.put(source);
	}

	public byte[] toByteArray() {
		((Buffer) buffer).flip();
		byte[] output = new byte[buffer.limit()];
		buffer.get(output);
		((Buffer) buffer).limit(buffer.capacity());
		return output;
	}

	public void reset() {
		((Buffer) buffer).clear();
	}
}
