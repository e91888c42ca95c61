/*
 * Carries the outcome of one engine operation: an operation status, a handshake status, and the
 * number of bytes consumed from input and produced to output. Status and HandshakeStatus are
 * closed sets of constants with private constructors, so they can be compared by identity, and
 * each also carries a fixed ordinal.
 */
package com.rsa.sslj.handshake;

public final class EngineResult {
	private Status status;
	private HandshakeStatus handshakeStatus;
	private int bytesConsumed;
	private int bytesProduced;
	
	public EngineResult(Status status, HandshakeStatus handshakeStatus, int bytesConsumed, int bytesProduced) {
		this.status = status;
		this.handshakeStatus = handshakeStatus;
		this.bytesConsumed = bytesConsumed;
		this.bytesProduced = bytesProduced;
	}
	
	public Status getStatus() {
		return this.status;
	}
	
	public HandshakeStatus getHandshakeStatus() {
		return this.handshakeStatus;
	}
	
	public int getBytesConsumed() {
		return this.bytesConsumed;
	}
	
	public int getBytesProduced() {
		return this.bytesProduced;
	}
	
	/**
	 * Produces text such as "Status: OK, HandshakeStatus: NEED_WRAP, bytesConsumed: 0,
	 * bytesProduced: 37".
	 */
	public String toString() {
		return new StringBuilder("Status: " + status)
				.append(", HandshakeStatus: " + handshakeStatus)
				.append(", bytesConsumed: " + bytesConsumed)
				.append(", bytesProduced: " + bytesProduced)
				.toString();
	}

	/**
	 * Ordinals run from 0 to 3 in declaration order, from BUFFER_UNDERFLOW to CLOSED.
	 */
	public static final class Status {
		private String name;
		private int ordinal;
		
		private Status(String name, int ordinal) {
			this.name = name;
			this.ordinal = ordinal;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getOrdinal() {
			return this.ordinal;
		}
		
		public String toString() {
			return name;
		}
		
		public static final Status BUFFER_UNDERFLOW  = new Status("BUFFER_UNDERFLOW", 0);
		public static final Status BUFFER_OVERFLOW   = new Status("BUFFER_OVERFLOW" , 1);
		public static final Status OK                = new Status("OK"               , 2);
		public static final Status CLOSED            = new Status("CLOSED"           , 3);
	}
	
	/**
	 * Ordinals run from 0 to 4, from NOT_HANDSHAKING to NEED_UNWRAP; the private constructor means
	 * only the constants below can exist.
	 */
	public static final class HandshakeStatus {
		private String name;
		private int ordinal;
		
		private HandshakeStatus(String name, int ordinal) {
			this.name = name;
			this.ordinal = ordinal;
		}
		
		public String getName() {
			return this.name;
		}
		
		public int getOrdinal() {
			return this.ordinal;
		}
		
		public String toString() {
			return name;
		}
		
		public static final HandshakeStatus NOT_HANDSHAKING = new HandshakeStatus("NOT_HANDSHAKING" , 0);
		public static final HandshakeStatus FINISHED        = new HandshakeStatus("FINISHED"        , 1);
		public static final HandshakeStatus NEED_TASK       = new HandshakeStatus("NEED_TASK"       , 2);
		public static final HandshakeStatus NEED_WRAP       = new HandshakeStatus("NEED_WRAP"       , 3);
		public static final HandshakeStatus NEED_UNWRAP     = new HandshakeStatus("NEED_UNWRAP"     , 4);
	}
}
