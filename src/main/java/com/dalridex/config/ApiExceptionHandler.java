/*
 * A single advice class maps four exception types from any controller to HTTP statuses: not found
 * to 404, illegal argument to 400, illegal state to 409, and NoKnowledgeSourceException to 422.
 * Every handler passes through error, so every error body has the same one-key shape. ApiTest
 * relies on these exact messages, such as "Session not found." and "No books are available as
 * knowledge sources."
 */
package com.dalridex.config;

import com.dalridex.book.NoKnowledgeSourceException;

import java.util.Map;
import java.util.NoSuchElementException;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Turns the services' exceptions into statuses, with the message as {"error": "..."}.
 */
@RestControllerAdvice
public class ApiExceptionHandler {

    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Map<String, String>> notFound(NoSuchElementException ex) {
        return error(HttpStatus.NOT_FOUND, ex);
    }

    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<Map<String, String>> badRequest(IllegalArgumentException ex) {
        return error(HttpStatus.BAD_REQUEST, ex);
    }

    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<Map<String, String>> conflict(IllegalStateException ex) {
        return error(HttpStatus.CONFLICT, ex);
    }

    @ExceptionHandler(NoKnowledgeSourceException.class)
    public ResponseEntity<Map<String, String>> noKnowledgeSource(NoKnowledgeSourceException ex) {
        return error(HttpStatus.UNPROCESSABLE_ENTITY, ex);
    }

    /**
     * Map.of rejects null values, so any exception routed here needs a non-null message.
     */
    private ResponseEntity<Map<String, String>> error(HttpStatus status, Exception ex) {
        return ResponseEntity.status(status).body(Map.of("error", ex.getMessage()));
    }
}
