/*
 * Manages chat sessions and answers questions with retrieval-augmented generation over embedded
 * book pages. sendMessage checks the session and that some book is READY, stores the user's
 * message and rebuilds the prompt from the stored history. QuestionAnswerAdvisor then pulls
 * matching pages from the vector store, and the model's answer is stored with source citations
 * taken from those pages. Message history is read back from MessageRepository in creation order,
 * and the prompt depends on that order.
 */
package com.dalridex.chat;

import com.dalridex.book.BookRepository;
import com.dalridex.book.BookStatus;
import com.dalridex.book.NoKnowledgeSourceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.vectorstore.QuestionAnswerAdvisor;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.stereotype.Service;

@Service
public class ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatService.class);

    /**
     * Sent as the system message on every sendMessage call; its citation rule relies on the
     * metadata attached to the retrieved pages.
     */
    private static final String SYSTEM_PROMPT = """
            You are an expert neurosurgery educator assistant. Your role is to answer
            questions based ONLY on the content from uploaded medical textbooks that has been
            retrieved for you as context.

            Rules:
            - Answer only from the provided context chunks
            - If the context does not contain enough information, explicitly state:
              "I could not find relevant information about this topic in the uploaded books."
            - Cite sources when possible (book title and page number from the context metadata)
            - Maintain continuity with the conversation history
            - Never fabricate clinical information
            """;

    private final ChatClient chatClient;
    private final VectorStore vectorStore;
    private final BookRepository bookRepository;
    private final ChatSessionRepository sessionRepository;
    private final MessageRepository messageRepository;

    public ChatService(
            ChatClient chatClient,
            VectorStore vectorStore,
            BookRepository bookRepository,
            ChatSessionRepository sessionRepository,
            MessageRepository messageRepository) {
        this.chatClient = chatClient;
        this.vectorStore = vectorStore;
        this.bookRepository = bookRepository;
        this.sessionRepository = sessionRepository;
        this.messageRepository = messageRepository;
    }

    // ── Session management ────────────────────────────────────────────────────

    public ChatSession createSession(String topicId) {
        // The topic id is stored on the session and framed as context in each prompt; a null topic
        // adds no context line.
        ChatSession session = new ChatSession(topicId);
        return sessionRepository.save(session);
    }

    public List<Message> getMessages(UUID sessionId) {
        // Checked first so that an unknown id gives a not-found error instead of an empty list.
        if (!sessionRepository.existsById(sessionId)) {
            throw new NoSuchElementException("Session not found.");
        }
        return messageRepository.findBySessionIdOrderByCreatedAtAsc(sessionId);
    }

    // ── Chat ──────────────────────────────────────────────────────────────────

    /**
     * Full non-streaming RAG + conversation memory implementation.
     * Throws NoKnowledgeSourceException when no books are READY.
     */
    public Message sendMessage(UUID sessionId, String userContent) {
        ChatSession session = sessionRepository.findById(sessionId)
                .orElseThrow(() -> new NoSuchElementException("Session not found."));

        // Gate: require at least one READY book
        if (!bookRepository.existsByStatus(BookStatus.READY)) {
            // The check runs before anything is saved, so a rejected question leaves no message in
            // the session.
            throw new NoKnowledgeSourceException(
                    "No books are available as knowledge sources.");
        }

        // Persist user message
        Message userMessage = new Message(sessionId, MessageRole.USER, userContent);
        // Saved before the history query so the list below ends with this message; an exception
        // later in this method leaves it stored without an assistant reply.
        messageRepository.save(userMessage);

        // Build full conversation history (for memory continuity)
        List<Message> history = messageRepository.findBySessionIdOrderByCreatedAtAsc(sessionId);
        String fullQuestion = buildQuestionWithHistory(history, userContent, session.getTopicId());

        // RAG: retrieve top-K chunks
        QuestionAnswerAdvisor qaAdvisor = QuestionAnswerAdvisor.builder(vectorStore)
                .searchRequest(SearchRequest.builder()
                        .similarityThreshold(0.8)
                        .topK(6)
                        .build())
                .build();

        // The advisor searches the vector store with the user text, keeping at most 6 pages whose
        // similarity is at least 0.8, and adds them to the prompt before the model is called.
        ChatResponse response = chatClient.prompt()
                .advisors(qaAdvisor)
                .system(SYSTEM_PROMPT)
                .user(fullQuestion)
                .call()
                .chatResponse();

        String assistantContent = response.getResult().getOutput().getText();
        List<Map<String, Object>> sources = extractSources(response);

        Message assistantMessage = new Message(sessionId, MessageRole.ASSISTANT, assistantContent);
        assistantMessage.setSources(sources);
        return messageRepository.save(assistantMessage);
    }

    public void deleteSession(UUID sessionId) {
        if (!sessionRepository.existsById(sessionId)) {
            throw new NoSuchElementException("Session not found.");
        }
        sessionRepository.deleteById(sessionId);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    private String buildQuestionWithHistory(
            List<Message> history,
            String currentQuestion,
            String topicId) {

        // history already holds the current message, so a size of one marks the first turn. For
        // example, topic "glioma" gives a context line naming 'glioma', followed by the question
        // on the next line.
        if (history.size() <= 1) {
            // First message — just include context
            return topicId != null
                    ? String.format("[Context: This is a question about the neurosurgery topic '%s']\n%s", topicId, currentQuestion)
                    : currentQuestion;
        }

        var sb = new StringBuilder();
        if (topicId != null) {
            sb.append(String.format("[Context: This conversation is about the neurosurgery topic '%s']\n\n", topicId));
        }
        sb.append("Previous conversation:\n");
        // Stops before the last entry, the current message, which is appended once as the current
        // question. With USER, ASSISTANT, USER stored, the lines "USER: ..." and "ASSISTANT: ..."
        // come before it.
        for (int i = 0; i < history.size() - 1; i++) {
            Message msg = history.get(i);
            sb.append(msg.getRole().name()).append(": ").append(msg.getContent()).append("\n");
        }
        sb.append("\nCurrent question: ").append(currentQuestion);
        return sb.toString();
    }

    private List<Map<String, Object>> extractSources(ChatResponse response) {
        var sources = new ArrayList<Map<String, Object>>();
        if (response.getMetadata() != null) {
            // Reads the retrieved pages that the advisor leaves in the response metadata under
            // this key; a value that is not a List yields no sources.
            Object retrieved = response.getMetadata().get("qa_retrieved_documents");
            if (retrieved instanceof List<?> docs) {
                for (Object docObj : docs) {
                    if (docObj instanceof Document doc) {
                        Map<String, Object> metadata = doc.getMetadata();
                        String bookTitle = (String) metadata.get("book_title");
                        Object pageObj = metadata.get("page_number");
                        // A missing or non-numeric page number becomes null, but the source is
                        // still kept.
                        Integer page = pageObj instanceof Number n ? n.intValue() : null;
                        // Pages without a book title are skipped, and the same book and page
                        // retrieved twice produce two entries.
                        if (bookTitle != null) {
                            var source = new HashMap<String, Object>();
                            source.put("bookTitle", bookTitle);
                            source.put("page", page);
                            sources.add(source);
                        }
                    }
                }
            }
        }
        return sources;
    }
}
