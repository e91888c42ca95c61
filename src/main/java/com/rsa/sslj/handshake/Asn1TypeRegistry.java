/*
 * Holds a fixed static table from ASN.1 built-in type names to shared TaggedType singletons.
 * lookup resolves a name to its type and returns null for names not in the table. typeNames hands
 * the same keys to Asn1Token, where they become the texts of the PRIMITIVE token kind. Multi-word
 * keys use a single space, matching how the tokenizer joins words. "BIT STRING {}" is a key of its
 * own beside "BIT STRING" and maps to a different instance.
 */
package com.rsa.sslj.handshake;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class Asn1TypeRegistry {
   private static final String ANY = "ANY";
   private static final String OBJECT_IDENTIFIER = "OBJECT IDENTIFIER";
   private static final String BIT_STRING = "BIT STRING";
   private static final String BIT_STRING_EMPTY = "BIT STRING {}";
   private static final String BOOLEAN = "BOOLEAN";
   private static final String ENUMERATED = "ENUMERATED";
   private static final String RELATIVE_OID = "RELATIVE OID";
   private static final String INTEGER = "INTEGER";
   private static final String NULL = "NULL";
   private static final String OCTET_STRING = "OCTET STRING";
   private static final String UTF8_STRING = "UTF8String";
   private static final String PRINTABLE_STRING = "PrintableString";
   private static final String BMP_STRING = "BMPString";
   private static final String IA5_STRING = "IA5String";
   private static final String TELETEX_STRING = "TeletexString";
   private static final String VIDEOTEX_STRING = "VideotexString";
   private static final String UNIVERSAL_STRING = "UniversalString";
   private static final String VISIBLE_STRING = "VisibleString";
   private static final String NUMERIC_STRING = "NumericString";
   private static final String GRAPHIC_STRING = "GraphicString";
   private static final String GENERAL_STRING = "GeneralString";
   private static final String UTC_TIME = "UTCTime";
   private static final String GENERALIZED_TIME = "GeneralizedTime";
   /**
    * Declared before the static block that fills it. Every lookup of a name returns the same
    * shared instance.
    */
   private static final Map TYPES_BY_NAME = new HashMap();

   /**
    * Expects the exact key text, with single spaces between words, as getToken produces it.
    */
   static TaggedType lookup(String name) {
      return (TaggedType)TYPES_BY_NAME.get(name);
   }

   /**
    * Builds a fresh array on each call, in HashMap iteration order, so callers must not depend on
    * the order.
    */
   static String[] typeNames() {
      Set keys = TYPES_BY_NAME.keySet();
      return (String[])keys.toArray(new String[keys.size()]);
   }

   static {
      // Each key is registered verbatim as a PRIMITIVE token text, so renaming one changes what
      // the lexer accepts. The string kinds, NULL and GeneralizedTime all come from the
      // StringTypes holder.
      TYPES_BY_NAME.put("ANY", AnyType.ANY);
      TYPES_BY_NAME.put("OBJECT IDENTIFIER", ObjectIdentifierType.INSTANCE);
      TYPES_BY_NAME.put("BIT STRING", BitStringType.DEFAULT_INSTANCE);
      TYPES_BY_NAME.put("BIT STRING {}", BitStringType.NAMED_BITS_INSTANCE);
      TYPES_BY_NAME.put("BOOLEAN", BooleanType.INSTANCE);
      TYPES_BY_NAME.put("ENUMERATED", EnumeratedType.INSTANCE);
      TYPES_BY_NAME.put("RELATIVE OID", RelativeOidType.INSTANCE);
      TYPES_BY_NAME.put("INTEGER", DerVersionTag.INSTANCE);
      TYPES_BY_NAME.put("NULL", StringTypes.NULL);
      TYPES_BY_NAME.put("OCTET STRING", OctetStringType.INSTANCE);
      TYPES_BY_NAME.put("UTF8String", StringTypes.UTF8_STRING);
      TYPES_BY_NAME.put("PrintableString", StringTypes.PRINTABLE_STRING);
      TYPES_BY_NAME.put("BMPString", StringTypes.BMP_STRING);
      TYPES_BY_NAME.put("IA5String", StringTypes.IA5_STRING);
      TYPES_BY_NAME.put("TeletexString", StringTypes.TELETEX_STRING);
      TYPES_BY_NAME.put("VideotexString", StringTypes.VIDEOTEX_STRING);
      TYPES_BY_NAME.put("UniversalString", StringTypes.UNIVERSAL_STRING);
      TYPES_BY_NAME.put("VisibleString", StringTypes.VISIBLE_STRING);
      TYPES_BY_NAME.put("NumericString", StringTypes.NUMERIC_STRING);
      TYPES_BY_NAME.put("GraphicString", StringTypes.GRAPHIC_STRING);
      TYPES_BY_NAME.put("GeneralString", StringTypes.GENERAL_STRING);
      TYPES_BY_NAME.put("UTCTime", UtcTimeType.INSTANCE);
      TYPES_BY_NAME.put("GeneralizedTime", StringTypes.GENERALIZED_TIME);
   }
}
