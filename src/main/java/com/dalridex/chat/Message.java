/*
 * A JPA entity for one chat message. It points to its session by a raw UUID, carries a role stored
 * by name and text content, and can hold a list of source maps serialized as JSON. Its creation
 * time is taken when the object is constructed, not when it is saved. ApiTest reads the bookTitle
 * and page keys from the sources of an assistant reply.
 */
package com.dalridex.chat;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class Message {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    /**
     * A plain UUID column rather than a JPA relation, so loading a message does not load its
     * ChatSession.
     */
    private UUID sessionId;

    @Enumerated(EnumType.STRING)
    private MessageRole role;

    /**
     * The text column type removes the default string length limit for long replies.
     */
    @Column(columnDefinition = "text")
    private String content;

    /**
     * Hibernate writes the list as one JSON value. The maps are untyped, so the keys and value
     * types are set by whoever calls setSources.
     */
    @JdbcTypeCode(SqlTypes.JSON)
    private List<Map<String, Object>> sources;

    /**
     * Set when the message is made, so MessageRepository's ordering is the order of saving.
     */
    private Instant createdAt = Instant.now();

    protected Message() {}

    /**
     * The sources stay null until setSources is called.
     */
    public Message(UUID sessionId, MessageRole role, String content) {
        this.sessionId = sessionId;
        this.role = role;
        this.content = content;
    }

    public UUID getId() {
        return id;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public MessageRole getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    public List<Map<String, Object>> getSources() {
        return sources;
    }

    public void setSources(List<Map<String, Object>> sources) {
        this.sources = sources;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }
}
