/*
 * Keeps a process-wide table of types parsed from ASN.1 assignment text. register runs a
 * recursive-descent Parser over the text. The Parser keeps one token of lookahead in current, and
 * each parsed type is stored under its name with withName. register also records which names each
 * module defined. lookup looks in this table first and then in Asn1TypeRegistry. Both methods are
 * synchronized on the class, so parsing and lookups never overlap.
 */
package com.rsa.sslj.handshake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Types defined by ASN.1 type assignments ("Name ::= Type"), parsed with Asn1Tokenizer and
 * looked up by name. Tags without IMPLICIT are EXPLICIT; [n] is context-specific.
 */
final class SchemaRegistry {
    /**
     * Keyed by assigned type name. A later assignment with the same name replaces the earlier one.
     */
    private static final Map<String, TaggedType> TYPES = new HashMap<String, TaggedType>();
    /**
     * Module name to the type names it defined, in assignment order.
     */
    private static final Map<String, List<String>> MODULES = new HashMap<String, List<String>>();

    private SchemaRegistry() {
    }

    static synchronized void register(String module, StringBuffer definitions) {
        // The tokenizer works on its own copy of the text.
        Parser parser = new Parser(new StringBuffer(definitions.toString()));
        List<String> names = new ArrayList<String>();
        while (parser.current != null) {
            String name = parser.expect(Asn1Token.TokenType.IDENTIFIER).value;
            parser.expect(Asn1Token.TokenType.ASSIGN);
            // The name is stored only after its type is parsed, so a type can refer to names
            // assigned before it but not to itself or to later ones.
            TYPES.put(name, parser.parseType().withName(name));
            names.add(name);
        }
        MODULES.put(module, names);
    }

    static synchronized TaggedType lookup(String name) {
        TaggedType type = TYPES.get(name);
        if (type == null) {
            // Names not assigned in any module fall back to the built-in types.
            type = Asn1TypeRegistry.lookup(name);
        }
        // The method never returns null: an unknown name throws.
        if (type == null) {
            throw new Asn1Exception("Unknown type: " + name);
        }
        return type;
    }

    private static final class Parser {
        private final Asn1Tokenizer tokenizer;
        Asn1Token current;

        Parser(StringBuffer source) {
            tokenizer = new Asn1Tokenizer(source);
            // The first token is read without clearing, because nothing has been read yet.
            current = read(false);
        }

        private Asn1Token read(boolean clear) {
            if (clear) {
                // Clearing drops the previous token's text before the next one is read.
                tokenizer.clearToken();
            }
            if (!tokenizer.hasMore()) {
                return null;
            }
            tokenizer.readToken();
            String text = tokenizer.getToken();
            if (text.length() == 0) {
                // a symbol: { } , [ ] or ::=
                tokenizer.consumeChar();
                text = tokenizer.getToken();
                // A ':' alone is not a token, so two more characters are consumed and the text
                // covers the whole assignment sign.
                if (text.equals(":")) {
                    tokenizer.consumeChar();
                    tokenizer.consumeChar();
                    text = tokenizer.getToken();
                }
            } else {
                // multi-word names: OCTET STRING, SEQUENCE OF, OBJECT IDENTIFIER ...
                while (startsLonger(text) && tokenizer.hasMore()) {
                    // The next word is only peeked: mark and reset undo the read unless the longer
                    // text is accepted.
                    tokenizer.mark();
                    tokenizer.consumeChar();
                    tokenizer.readToken();
                    String longer = tokenizer.getToken();
                    tokenizer.reset();
                    // Growth stops when the peek adds nothing or leads to no known keyword. For
                    // example, "SEQUENCE" followed by "OF" becomes "SEQUENCE OF", while "SEQUENCE"
                    // followed by "{" stays "SEQUENCE".
                    if (longer.equals(text) || !(isKnown(longer) || startsLonger(longer))) {
                        break;
                    }
                    tokenizer.consumeChar();
                    tokenizer.readToken();
                    text = tokenizer.getToken();
                }
            }
            // Keyword text picks its token type. Otherwise an all-digit word is NUMERIC and
            // anything else is an IDENTIFIER.
            Asn1Token.TokenType type = Asn1Token.TokenType.byText(text);
            if (type == null) {
                type = isNumber(text) ? Asn1Token.TokenType.NUMERIC : Asn1Token.TokenType.IDENTIFIER;
            }
            return type.newToken(text);
        }

        private static boolean isKnown(String text) {
            return Asn1Token.TokenType.byText(text) != null;
        }

        private static boolean startsLonger(String text) {
            for (Iterator it = Asn1Token.TokenType.keyIterator(); it.hasNext();) {
                // The trailing space makes sure only a whole word starts a longer keyword.
                if (((String) it.next()).startsWith(text + " ")) {
                    return true;
                }
            }
            return false;
        }

        private static boolean isNumber(String text) {
            for (int i = 0; i < text.length(); i++) {
                if (!Character.isDigit(text.charAt(i))) {
                    return false;
                }
            }
            // An empty string is not a number.
            return text.length() > 0;
        }

        private void advance() {
            current = read(true);
        }

        Asn1Token expect(Asn1Token.TokenType type) {
            if (current == null) {
                throw new ParseError(tokenizer.lineNumber(), "Unexpected end, expected " + type.text);
            }
            if (current.type != type) {
                // This throws a ParseError naming the found token and the expected type.
                ParseError.throwExpected(tokenizer.lineNumber(), current, new Asn1Token.TokenType[] { type });
            }
            Asn1Token token = current;
            // The matched token is returned only after the lookahead has moved past it.
            advance();
            return token;
        }

        private boolean accept(Asn1Token.TokenType type) {
            if (current != null && current.type == type) {
                advance();
                return true;
            }
            return false;
        }

        TaggedType parseType() {
            if (current == null) {
                throw new ParseError(tokenizer.lineNumber(), "Unexpected end, expected a type");
            }
            if (accept(Asn1Token.TokenType.BEGIN_TAG)) {
                // Without a class keyword the tag is context-specific (2). UNIVERSAL, APPLICATION
                // and PRIVATE give 0, 1 and 3, the same order as the class names in Asn1Tags.
                int tagClass = 2;
                if (accept(Asn1Token.TokenType.UNIVERSAL)) {
                    tagClass = 0;
                } else if (accept(Asn1Token.TokenType.APPLICATION)) {
                    tagClass = 1;
                } else if (accept(Asn1Token.TokenType.PRIVATE)) {
                    tagClass = 3;
                }
                // A tag number too large for an int makes parseInt throw NumberFormatException.
                int tag = Asn1Codec.identifier(tagClass, Integer.parseInt(expect(Asn1Token.TokenType.NUMERIC).value));
                expect(Asn1Token.TokenType.END_TAG);
                // IMPLICIT replaces the inner type's tag. Otherwise an optional EXPLICIT is
                // skipped, and the tag wraps the inner type.
                boolean implicit = accept(Asn1Token.TokenType.IMPLICIT);
                if (!implicit) {
                    accept(Asn1Token.TokenType.EXPLICIT);
                }
                // The recursion handles stacked tags. For example, "[0] IMPLICIT INTEGER" is
                // INTEGER with context tag 0, and "[APPLICATION 1] Foo" wraps Foo in an explicit
                // application-class tag 1.
                TaggedType inner = parseType();
                return implicit ? inner.withImplicitTag(tag) : inner.withExplicitTag(tag);
            }
            Asn1Token token = current;
            if (token.type == Asn1Token.TokenType.PRIMITIVE) {
                advance();
                return Asn1TypeRegistry.lookup(token.value);
            }
            if (token.type == Asn1Token.TokenType.SEQUENCE_OF || token.type == Asn1Token.TokenType.SET_OF) {
                advance();
                // The element type follows the keyword and is parsed recursively.
                return AsnTypeFactory.createOfType(token.value, parseType());
            }
            if (token.type == Asn1Token.TokenType.CONTAINER) {
                advance();
                expect(Asn1Token.TokenType.BEGIN_BLOCK);
                List<Component> components = new ArrayList<Component>();
                // A block needs at least one component, because an identifier is expected right
                // after "{". Commas separate the components.
                do {
                    String name = expect(Asn1Token.TokenType.IDENTIFIER).value;
                    TaggedType type = parseType();
                    boolean optional = accept(Asn1Token.TokenType.OPTIONAL);
                    if (!optional && accept(Asn1Token.TokenType.DEFAULT)) {
                        // the default value itself is not kept: an absent component decodes as absent
                        advance();
                        optional = true;
                    }
                    components.add(new Component(name, type, optional));
                } while (accept(Asn1Token.TokenType.SEPARATOR));
                expect(Asn1Token.TokenType.END_BLOCK);
                return AsnTypeFactory.createType(token.value, components.toArray(new Component[components.size()]));
            }
            // A reference resolves only to a name already in this registry, not to one in
            // Asn1TypeRegistry.
            if (token.type == Asn1Token.TokenType.IDENTIFIER && TYPES.containsKey(token.value)) {
                advance();
                return TYPES.get(token.value);
            }
            ParseError.throwExpected(tokenizer.lineNumber(), token, new Asn1Token.TokenType[] {
                    Asn1Token.TokenType.BEGIN_TAG, Asn1Token.TokenType.PRIMITIVE, Asn1Token.TokenType.CONTAINER,
                    Asn1Token.TokenType.SEQUENCE_OF, Asn1Token.TokenType.SET_OF });
            return null;
        }
    }
}
