package com.rsa.mfasecuridlib.internal;

/**
 * One leaf of a parsed XML document: the dotted path of its parents, its tag and its text.
 */
public class TokenEntry {
    public String table;
    public String name;
    public String value;

    public TokenEntry(String table, String name, String value) {
        this.table = table;
        this.name = name;
        this.value = value;
    }
}
