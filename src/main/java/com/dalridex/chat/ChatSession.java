/*
 * A JPA entity for one chat session, holding a generated UUID and an optional topic id that is
 * fixed at construction and has no setter.
 */
package com.dalridex.chat;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.util.UUID;

@Entity
public class ChatSession {

    @Id
    @GeneratedValue(strategy = GenerationType.UUID)
    private UUID id;

    private String topicId;

    /**
     * No-argument constructor for JPA.
     */
    protected ChatSession() {}

    public ChatSession(String topicId) {
        this.topicId = topicId;
    }

    public UUID getId() {
        return id;
    }

    public String getTopicId() {
        return topicId;
    }
}
