/*
 * Carries an alert's level and description code as an exception, with constants naming the level
 * values and the description codes. Callers build it with a message, a level and a description,
 * then read both codes back through the getters.
 */
package com.rsa.ssl;

public class AlertException extends SSLException {
   /**
    * Level values for the constructor's level argument.
    */
   public static final int WARNING = 1;
   public static final int FATAL = 2;
   /**
    * Description codes, numbered as in the TLS alert description field.
    */
   public static final int CLOSE_NOTIFY = 0;
   public static final int UNEXPECTED_MESSAGE = 10;
   public static final int BAD_RECORD_MAC = 20;
   public static final int DECRYPTION_FAILED = 21;
   public static final int RECORD_OVERFLOW = 22;
   public static final int DECOMPRESSION_FAILURE = 30;
   public static final int HANDSHAKE_FAILURE = 40;
   public static final int NO_CERTIFICATE = 41;
   /**
    * These SSL 2 error codes use 1 to 4, which overlap the level values but no other description
    * code here, so context decides how such a number is read.
    */
   public static final int SSL2_NO_CIPHER_ERROR = 1;
   public static final int SSL2_NO_CERTIFICATE_ERROR = 2;
   public static final int SSL2_BAD_CERTIFICATE_ERROR = 3;
   public static final int SSL2_UNSUPPORTED_CERTIFICATE_TYPE_ERROR = 4;
   public static final int BAD_CERTIFICATE = 42;
   public static final int UNSUPPORTED_CERTIFICATE = 43;
   public static final int CERTIFICATE_REVOKED = 44;
   public static final int CERTIFICATE_EXPIRED = 45;
   public static final int CERTIFICATE_UNKNOWN = 46;
   public static final int ILLEGAL_PARAMETER = 47;
   public static final int UNKNOWN_CA = 48;
   public static final int ACCESS_DENIED = 49;
   public static final int DECODE_ERROR = 50;
   public static final int DECRYPT_ERROR = 51;
   public static final int NO_RENEGOTIATION = 100;
   public static final int EXPORT_RESTRICTION = 60;
   public static final int PROTOCOL_VERSION = 70;
   public static final int INSUFFICIENT_SECURITY = 71;
   public static final int INTERNAL_ERROR = 80;
   public static final int USER_CANCELED = 90;
   private final int description;
   private final int level;

   public int getDescription() {
      return this.description;
   }

   public int getLevel() {
      return this.level;
   }

   /**
    * Neither code is checked: any int is stored as given and returned unchanged by getDescription
    * and getLevel.
    */
   public AlertException(String message, int level, int description) {
      super(message);
      this.level = level;
      this.description = description;
   }
}
