/*
 * Produces a topic summary by retrieval-augmented chat: it first requires at least one book in
 * READY status, then sends a fixed system prompt plus a question built from the topic's name and
 * description through a QuestionAnswerAdvisor that pulls matching documents from the vector store.
 * The reply text becomes the summary, and the book titles and page numbers stored on the retrieved
 * documents become its source list. No state is kept between calls.
 */
package com.dalridex.topic;

import com.dalridex.book.BookRepository;
import com.dalridex.book.BookStatus;
import com.dalridex.book.NoKnowledgeSourceException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.client.advisor.vectorstore.QuestionAnswerAdvisor;
import org.springframework.ai.chat.model.ChatResponse;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.stereotype.Service;

@Service
public class TopicSummaryService {

    private static final Logger log = LoggerFactory.getLogger(TopicSummaryService.class);

    /**
     * The quoted fallback sentence is the exact text the model is told to give when retrieval
     * finds too little, so it can appear verbatim as the summary.
     */
    private static final String SYSTEM_PROMPT = """
            You are an expert neurosurgery educator. Your role is to provide accurate,
            clinically relevant summaries based ONLY on the content retrieved from the
            uploaded medical textbooks. Do not use any knowledge outside the provided context.

            When answering:
            - Structure your response clearly with key points
            - If the context mentions specific book titles and page numbers, reference them
            - If the retrieved context does not contain sufficient information on the topic,
              explicitly state: "The uploaded books do not contain sufficient information on this topic."
            - Never hallucinate or fabricate clinical information
            """;

    private final ChatClient chatClient;
    private final VectorStore vectorStore;
    private final BookRepository bookRepository;

    public TopicSummaryService(ChatClient chatClient, VectorStore vectorStore, BookRepository bookRepository) {
        this.chatClient = chatClient;
        this.vectorStore = vectorStore;
        this.bookRepository = bookRepository;
    }

    public TopicSummaryResponse generateSummary(Topic topic) {
        // Checked before any model call, so with no processed book no retrieval or chat request is
        // made and NoKnowledgeSourceException propagates to the caller.
        if (!bookRepository.existsByStatus(BookStatus.READY)) {
            throw new NoKnowledgeSourceException(
                    "No books are available as knowledge sources. Please upload and process at least one book.");
        }

        String question = buildQuestion(topic);

        // A new advisor with default settings is built per call; it searches vectorStore using the
        // user text and adds the hits to the prompt, so the wording of the question also decides
        // which passages are retrieved.
        ChatResponse response = chatClient.prompt()
                .system(SYSTEM_PROMPT)
                .advisors(QuestionAnswerAdvisor.builder(vectorStore).build())
                .user(question)
                .call()
                .chatResponse();

        String summary = response.getResult().getOutput().getText();
        List<TopicSummaryResponse.SourceReference> sources = extractSources(response);

        return new TopicSummaryResponse(
                topic.id(),
                topic.name(),
                summary,
                sources,
                Instant.now()
        );
    }

    private String buildQuestion(Topic topic) {
        // Example: name Hydrocephalus and description CSF buildup give "...topic: Hydrocephalus.
        // Topic description: CSF buildup. Include..."; a null field is printed as the word null.
        return String.format(
                "Please provide a comprehensive educational summary of the following neurosurgery topic: %s. " +
                "Topic description: %s. " +
                "Include key concepts, clinical considerations, and important details that a neurosurgeon should know.",
                topic.name(),
                topic.description()
        );
    }

    // Collects distinct book/page references from the documents the advisor retrieved
    private List<TopicSummaryResponse.SourceReference> extractSources(ChatResponse response) {
        List<TopicSummaryResponse.SourceReference> sources = new ArrayList<>();

        if (response.getMetadata() != null) {
            Object retrieved = response.getMetadata().get("qa_retrieved_documents");
            // Anything other than a List under this key, including no entry at all, leaves sources
            // empty; elements that are not Documents are skipped.
            if (retrieved instanceof List<?> docs) {
                for (Object docObj : docs) {
                    if (docObj instanceof Document doc) {
                        Map<String, Object> metadata = doc.getMetadata();
                        String bookTitle = (String) metadata.get("book_title");
                        Object pageObj = metadata.get("page_number");
                        // page_number may be any Number and is truncated to int; if it is missing
                        // or not numeric the page is null but the reference is still kept, whereas
                        // a document without book_title adds nothing.
                        Integer page = pageObj instanceof Number n ? n.intValue() : null;
                        if (bookTitle != null) {
                            sources.add(new TopicSummaryResponse.SourceReference(bookTitle, page));
                        }
                    }
                }
            }
        }

        // distinct relies on record equality and keeps first-seen order: retrieved (A,12), (A,12),
        // (A,null), (B,3) yields (A,12), (A,null), (B,3). The returned list is unmodifiable.
        return sources.stream().distinct().toList();
    }
}
