/*
 * Scans ASN.1 source text one character at a time, skipping whitespace and "--" comments that run
 * to the end of the line. A caller builds a token with readToken and consumeChar, reads it with
 * getToken and starts the next one with clearToken. mark and reset give one level of backtracking
 * over both position and token. consumeChar collapses each run of whitespace and comments into a
 * single newline written into source, which getToken turns into one space; OBJECT followed by
 * spaces, a comment and a line break, then IDENTIFIER, therefore reads as "OBJECT IDENTIFIER".
 */
package com.rsa.sslj.handshake;

final class Asn1Tokenizer {
   private final StringBuffer source;
   private StringBuffer token;
   private int position = 0;
   private int markPosition = -1;
   private StringBuffer savedToken = null;

   Asn1Tokenizer(StringBuffer data) {
      this.source = data;
      this.token = new StringBuffer();
      this.skipWhitespaceAndComments();
      if(!this.hasMore()) {
         throw new ParseError(-1, "Can not tokenize empty buffer.");
      }
   }

   private char peekChar() {
      return this.source.charAt(this.position);
   }

   private boolean atWhitespace() {
      return this.hasMore() && Character.isWhitespace(this.peekChar());
   }

   private boolean atComment() {
      // 45 is '-'. The second bounds check stops a trailing lone '-' from reading past the end.
      return this.hasMore() && this.peekChar() == 45 && this.position + 1 < this.source.length() && this.source.charAt(this.position + 1) == 45;
   }

   private boolean atDelimiter() {
      // Matches whitespace and ':', '{', '}', ',', '[' and ']'. Callers must check hasMore first,
      // because peekChar fails at the end of the source.
      return Character.isWhitespace(this.peekChar()) || this.peekChar() == 58 || this.peekChar() == 123 || this.peekChar() == 125 || this.peekChar() == 44 || this.peekChar() == 91 || this.peekChar() == 93;
   }

   private boolean skipWhitespace() {
      boolean skipped;
      for(skipped = false; this.atWhitespace(); skipped = true) {
         ++this.position;
      }

      return skipped;
   }

   /**
    * Stops on the terminating newline (10) or at the end of the source, leaving the newline for
    * the whitespace skip that follows.
    */
   private void skipComment() {
      if(!this.atComment()) {
         return;
      }

      ++this.position;

      do {
         ++this.position;
      } while(this.hasMore() && this.peekChar() != 10);

   }

   private boolean skipWhitespaceAndComments() {
      boolean skipped;
      for(skipped = false; this.atWhitespace() || this.atComment(); skipped |= this.skipWhitespace()) {
         this.skipComment();
      }

      return skipped;
   }

   void mark() {
      if(this.markPosition != -1) {
         throw new ParseError(-1, "Can\'t mark twice");
      } else {
         this.markPosition = this.position;
         this.savedToken = this.token;
         // The token is copied so that characters appended after mark do not change the saved one.
         this.token = new StringBuffer(this.savedToken.toString());
      }
   }

   void reset() {
      if(this.markPosition == -1) {
         throw new ParseError(-1, "Mark not set");
      } else {
         this.position = this.markPosition;
         this.markPosition = -1;
         this.token = this.savedToken;
         this.savedToken = null;
      }
   }

   boolean hasMore() {
      return this.position < this.source.length();
   }

   void clearToken() {
      this.token.setLength(0);
      this.skipWhitespaceAndComments();
   }

   /**
    * Precondition: hasMore is true, since peekChar reads the current character unchecked.
    */
   boolean consumeChar() {
      char c = this.peekChar();
      ++this.position;
      if(this.skipWhitespaceAndComments()) {
         // Steps back onto the last skipped character and overwrites it with a newline, so the
         // next consumeChar appends exactly one separator.
         --this.position;
         this.source.setCharAt(this.position, '\n');
      }

      this.token.append(c);
      return this.hasMore();
   }

   boolean readToken() {
      while(this.hasMore() && !this.atDelimiter()) {
         if(!this.consumeChar()) {
            break;
         }
      }

      return this.hasMore();
   }

   String getToken() {
      return this.token.toString().trim().replace('\n', ' ');
   }

   /**
    * Returns a zero-based count of newlines before position, including any that consumeChar wrote.
    */
   int lineNumber() {
      int line = 0;

      for(int i = 0; i < this.position; ++i) {
         if(this.source.charAt(i) == 10) {
            ++line;
         }
      }

      return line;
   }
}
