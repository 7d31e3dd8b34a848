/*
 * A JPA entity that records one uploaded book file and how its processing went. The constructor
 * sets only the upload facts (title, original file name, size); the generated id stays null until
 * the entity is persisted. Status starts as PENDING, and the page count, processing time and error
 * message are filled in later through the setters. ApiTest polls the status over HTTP until it
 * reads READY or FAILED.
 */
package com.dalridex.book;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;
import java.util.UUID;

@Entity
public class Book {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    private String title;
    private String originalFilename;
    private long fileSize;

    /**
     * Stored as the constant's name, so renaming a BookStatus constant leaves rows written under
     * the old name unreadable.
     */
    @Enumerated(EnumType.STRING)
    private BookStatus status = BookStatus.PENDING;

    /**
     * Boxed so it can stay null until processing records a count; ApiTest expects 2 for its
     * two-page file.
     */
    private Integer pageCount;
    private Instant processedAt;

    /**
     * The column is widened to 1000 characters.
     */
    @Column(length = 1000)
    private String errorMessage;

    /**
     * No-argument constructor for JPA; protected so application code goes through the public one.
     */
    protected Book() {}

    public Book(String title, String originalFilename, long fileSize) {
        this.title = title;
        this.originalFilename = originalFilename;
        this.fileSize = fileSize;
    }

    public UUID getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getOriginalFilename() {
        return originalFilename;
    }

    public long getFileSize() {
        return fileSize;
    }

    public BookStatus getStatus() {
        return status;
    }

    public void setStatus(BookStatus status) {
        this.status = status;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public Instant getProcessedAt() {
        return processedAt;
    }

    public void setProcessedAt(Instant processedAt) {
        this.processedAt = processedAt;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
