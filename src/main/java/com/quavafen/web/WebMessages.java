/*
 * Message ids are the String.hashCode of the name, so a name always maps to the same id, though
 * two names may share one.
 */
package com.quavafen.web;

/**
 * Ids of the messages exchanged with the web layer.
 */
public final class WebMessages {

    private WebMessages() {
    }

    /** A stable id for a message's name. */
    public static int idOf(String name) {
        return name.hashCode();
    }
}
