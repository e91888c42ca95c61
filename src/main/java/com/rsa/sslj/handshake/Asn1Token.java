/*
 * Defines the token kinds for an ASN.1 text lexer, plus a static table from each matchable text to
 * its kind. Each TokenType constant registers its alternative strings in TYPES_BY_TEXT as it is
 * built. byText then resolves a lexeme such as "::=" or "SEQUENCE OF" to a kind, and newToken
 * pairs that kind with the lexeme. PRIMITIVE takes its texts from Asn1TypeRegistry.typeNames, so a
 * type name added there becomes a PRIMITIVE text.
 */
package com.rsa.sslj.handshake;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

final class Asn1Token {
   final Asn1Token.TokenType type;
   final String value;

   private Asn1Token(Asn1Token.TokenType type, String value) {
      this.type = type;
      this.value = value;
   }

   static final class TokenType {
      /**
       * Must stay declared above the constants: static fields initialise in textual order, and
       * each constructor call writes into this map. If a text is registered twice, the map keeps
       * the type created last.
       */
      private static final Map TYPES_BY_TEXT = new HashMap();
      static final Asn1Token.TokenType OPTIONAL = keyword("OPTIONAL");
      static final Asn1Token.TokenType DEFAULT = keyword("DEFAULT");
      static final Asn1Token.TokenType EXPLICIT = keyword("EXPLICIT");
      static final Asn1Token.TokenType IMPLICIT = keyword("IMPLICIT");
      static final Asn1Token.TokenType PRIVATE = keyword("PRIVATE");
      static final Asn1Token.TokenType APPLICATION = keyword("APPLICATION");
      static final Asn1Token.TokenType UNIVERSAL = keyword("UNIVERSAL");
      static final Asn1Token.TokenType ASSIGN = symbol("ASSIGN", "::=");
      static final Asn1Token.TokenType BEGIN_BLOCK = symbol("BEGIN BLOCK", "{");
      static final Asn1Token.TokenType SEPARATOR = symbol("SEPERATOR", ",");
      static final Asn1Token.TokenType END_BLOCK = symbol("END BLOCK", "}");
      static final Asn1Token.TokenType BEGIN_TAG = symbol("BEGIN TAG", "[");
      static final Asn1Token.TokenType END_TAG = symbol("END TAG", "]");
      static final Asn1Token.TokenType PRIMITIVE = create("PRIMITIVE", Asn1TypeRegistry.typeNames());
      static final Asn1Token.TokenType CONTAINER = create("CONTAINER", AsnTypeFactory.typeNames());
      static final Asn1Token.TokenType SEQUENCE_OF = keyword("SEQUENCE OF");
      static final Asn1Token.TokenType SET_OF = keyword("SET OF");
      static final Asn1Token.TokenType NUMERIC = bare("NUMERIC");
      static final Asn1Token.TokenType IDENTIFIER = bare("IDENTIFIER");
      /**
       * Holds the display name, which for symbols differs from the matched text; ASSIGN, for
       * example, matches "::=".
       */
      final String text;
      /**
       * Holds the strings that map to this type. It is null for bare types, so byText never
       * returns NUMERIC or IDENTIFIER.
       */
      final String[] alternatives;

      private static Asn1Token.TokenType symbol(String name, String text) {
         return create(name, new String[]{text});
      }

      private static Asn1Token.TokenType create(String name, String[] altervatives) {
         return new Asn1Token.TokenType(name, altervatives);
      }

      private TokenType(String text, String[] alternatives) {
         this.text = text;
         this.alternatives = alternatives;
         if(alternatives != null) {
            for(int I = 0; I < alternatives.length; ++I) {
               TYPES_BY_TEXT.put(alternatives[I], this);
            }
         }

      }

      /**
       * Walks every registered text, including each name supplied for PRIMITIVE and CONTAINER.
       */
      static Iterator keyIterator() {
         return TYPES_BY_TEXT.keySet().iterator();
      }

      static Asn1Token.TokenType byText(String text) {
         return (Asn1Token.TokenType)TYPES_BY_TEXT.get(text);
      }

      /**
       * For keywords the display name and the matched text are the same string.
       */
      private static Asn1Token.TokenType keyword(String text) {
         return symbol(text, text);
      }

      private static Asn1Token.TokenType bare(String text) {
         return new Asn1Token.TokenType(text, null);
      }

      Asn1Token newToken(String value) {
         return new Asn1Token(this, value);
      }
   }
}
