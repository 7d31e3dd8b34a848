/*
 * REST endpoints for chat sessions under /api/v1/chat/sessions; each one hands its work to
 * ChatService. The two records are the JSON request bodies. A client first creates a session, then
 * posts messages to its id and can list them; after a delete, both message endpoints answer 404.
 * Sending a message returns only the reply: ApiTest finds role ASSISTANT here, while the listing
 * holds the USER message followed by the ASSISTANT one.
 */
package com.dalridex.chat;

import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/chat/sessions")
public class ChatController {

    /**
     * Body {"topicId": "..."}; ApiTest echoes the value back as the session's topicId.
     */
    public record CreateSessionRequest(String topicId) {}

    /**
     * Body {"content": "..."}; a missing key leaves content null, and that null is passed on to
     * the service unchanged.
     */
    public record SendMessageRequest(String content) {}

    private final ChatService chatService;

    public ChatController(ChatService chatService) {
        this.chatService = chatService;
    }

    /**
     * The body is optional; without it the session has no topic.
     */
    @PostMapping
    public ResponseEntity<ChatSession> createSession(@RequestBody(required = false) CreateSessionRequest request) {
        // A missing body and a body without topicId both reach the service as a null topic.
        return ResponseEntity.ok(chatService.createSession(request == null ? null : request.topicId()));
    }

    @GetMapping("/{id}/messages")
    public ResponseEntity<List<Message>> getMessages(@PathVariable UUID id) {
        return ResponseEntity.ok(chatService.getMessages(id));
    }

    @PostMapping("/{id}/messages")
    public ResponseEntity<Message> sendMessage(@PathVariable UUID id, @RequestBody SendMessageRequest request) {
        // Unlike session creation, the body here is required, so a request without one fails
        // before reaching the service.
        return ResponseEntity.ok(chatService.sendMessage(id, request.content()));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> deleteSession(@PathVariable UUID id) {
        chatService.deleteSession(id);
        return ResponseEntity.noContent().build();
    }
}
