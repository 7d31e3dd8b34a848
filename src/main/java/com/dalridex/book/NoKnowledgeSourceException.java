package com.dalridex.book;

/** Thrown when no book is in READY state, blocking chat. */
public class NoKnowledgeSourceException extends RuntimeException {
    /**
     * Unchecked, so service methods throw it without declaring it.
     */
    public NoKnowledgeSourceException(String message) {
        super(message);
    }
}
