package com.rsa.sslj.handshake;

/**
 * One named component of a SEQUENCE, SET or CHOICE type.
 */
final class Component {
    final String name;
    final TaggedType type;
    final boolean optional;

    Component(String name, TaggedType type, boolean optional) {
        this.name = name;
        this.type = type;
        this.optional = optional;
    }
}
