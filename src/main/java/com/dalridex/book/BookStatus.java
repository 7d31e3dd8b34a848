/*
 * Lifecycle states of a book; chat needs at least one READY book.
 */
package com.dalridex.book;

public enum BookStatus {
    PENDING,
    PROCESSING,
    READY,
    FAILED
}
