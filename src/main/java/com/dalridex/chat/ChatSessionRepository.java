/*
 * Spring Data repository for chat sessions keyed by UUID, using only inherited methods.
 */
package com.dalridex.chat;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ChatSessionRepository extends JpaRepository<ChatSession, UUID> {}
