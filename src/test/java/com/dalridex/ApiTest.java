/*
 * Integration tests that drive the whole application through MockMvc with HTTP basic credentials,
 * covering books, chat sessions, topic summaries and authentication. Before each test, every book
 * row and every row of the vector_store table is deleted, so no test sees documents left by
 * another. uploadReadyBook builds a two-page PDF, uploads it and polls until processing finishes;
 * the chat and summary tests depend on that ready book as their knowledge source. The json and
 * read helpers add the credentials, and read also requires a 200 status before parsing the body.
 */
package com.dalridex;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dalridex.book.Book;
import com.dalridex.book.BookRepository;
import com.dalridex.book.BookStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * Runs against PostgreSQL with pgvector and the OpenAI API stand-in, both started by .ci/services.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ApiTest {

    /**
     * Basic-auth credentials added to almost every request. topicsNeedCredentials shows that
     * leaving them off gives a 401.
     */
    private static final RequestPostProcessor USER = httpBasic("neurosurgeon", "test-password");
    /**
     * Printed on page 2 of the test PDF and also sent as the chat question, so retrieval should
     * match page 2 and the answer should quote the sentence.
     */
    private static final String FLUID_SENTENCE =
            "The choroid plexus produces cerebrospinal fluid within the lateral ventricles.";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private BookRepository bookRepository;
    @Autowired
    private VectorStore vectorStore;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The embedded chunks are removed with raw SQL because they sit in the vector_store table
     * rather than behind a JPA repository.
     */
    @BeforeEach
    void removeBooks() {
        bookRepository.deleteAll();
        jdbcTemplate.update("DELETE FROM vector_store");
    }

    @Test
    void topicsNeedCredentials() throws Exception {
        mockMvc.perform(get("/api/v1/topics").with(USER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].id").value("glioblastoma"))
                .andExpect(jsonPath("$[0].name").value("Glioblastoma"));
        mockMvc.perform(get("/api/v1/topics")).andExpect(status().isUnauthorized());
    }

    @Test
    void uploadEmbedsEachPageThenDeleteRemovesBookAndChunks() throws Exception {
        String id = uploadReadyBook();
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        // Matches the temporary copy of the upload by its name ending in the book id plus ".pdf".
        // The loop polls for up to 5 seconds, since the copy may still exist for a moment after
        // the status first reads READY.
        FilenameFilter tempCopy = (dir, name) -> name.endsWith(id + ".pdf");
        long deadline = System.currentTimeMillis() + 5_000;
        while (tempDir.list(tempCopy).length > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertThat(tempDir.list(tempCopy)).isEmpty();

        mockMvc.perform(get("/api/v1/books/" + id).with(USER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.title").value("Spinal cord atlas"))
                .andExpect(jsonPath("$.pageCount").value(2));
        mockMvc.perform(get("/api/v1/books").with(USER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].id", hasItem(id)));
        // Collectors.toMap throws on a duplicate key, so this also checks that there is exactly
        // one chunk per page among the ten results. The page number is read through Number so that
        // any integer type in the metadata works.
        Map<Integer, Object> chunkTypeByPage = chunksOf(id).stream().collect(Collectors.toMap(
                doc -> ((Number) doc.getMetadata().get("page_number")).intValue(),
                doc -> doc.getMetadata().get("chunk_type")));
        // Page 1 holds chapter text and page 2 the figure page; each gets its own chunk type.
        assertThat(chunkTypeByPage).isEqualTo(Map.of(1, "text", 2, "diagram"));

        mockMvc.perform(delete("/api/v1/books/" + id).with(USER)).andExpect(status().isNoContent());
        mockMvc.perform(get("/api/v1/books/" + id).with(USER))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error").value("Book not found."));
        // The book_id filter in chunksOf finds nothing once the book is deleted, so the chunks are
        // removed along with the row.
        assertThat(chunksOf(id)).isEmpty();
    }

    @Test
    void uploadRefusesNonPdfAndDeleteRefusesBookInProcessing() throws Exception {
        mockMvc.perform(multipart("/api/v1/books")
                        .file(new MockMultipartFile("file", "notes.txt", "text/plain", "notes".getBytes()))
                        .with(USER))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.error").value("Only PDF files are accepted."));

        // Saved directly in the PROCESSING state, without an upload, so the conflict does not
        // depend on background timing.
        Book book = new Book("Atlas", "atlas.pdf", 10);
        book.setStatus(BookStatus.PROCESSING);
        book = bookRepository.save(book);
        mockMvc.perform(delete("/api/v1/books/" + book.getId()).with(USER))
                .andExpect(status().isConflict())
                .andExpect(jsonPath("$.error").value("Cannot delete a book that is currently being processed."));
    }

    @Test
    void chatAnswersFromRetrievedPageAndCitesIt() throws Exception {
        uploadReadyBook();

        // The posted topic id is echoed back in the created session.
        mockMvc.perform(json(post("/api/v1/chat/sessions"), Map.of("topicId", "hydrocephalus")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.topicId").value("hydrocephalus"));
        // Posting without a body creates a session with no topic; its id is used to build the
        // message paths.
        String session = "/api/v1/chat/sessions/" + read(post("/api/v1/chat/sessions").with(USER)).get("id").asText();

        mockMvc.perform(json(post(session + "/messages"), Map.of("content", FLUID_SENTENCE)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.role").value("ASSISTANT"))
                .andExpect(jsonPath("$.content", containsString(FLUID_SENTENCE)))
                .andExpect(jsonPath("$.sources[0].bookTitle").value("Spinal cord atlas"))
                .andExpect(jsonPath("$.sources[0].page").value(2));
        mockMvc.perform(get(session + "/messages").with(USER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].role", contains("USER", "ASSISTANT")));

        mockMvc.perform(delete(session).with(USER)).andExpect(status().isNoContent());
        mockMvc.perform(get(session + "/messages").with(USER))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error").value("Session not found."));
        // Sending to a deleted session is also refused with a 404.
        mockMvc.perform(json(post(session + "/messages"), Map.of("content", FLUID_SENTENCE)))
                .andExpect(status().isNotFound());
    }

    @Test
    void topicSummaryCitesRetrievedPages() throws Exception {
        uploadReadyBook();

        mockMvc.perform(post("/api/v1/topics/hydrocephalus/summary").with(USER))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.topicName").value("Hydrocephalus"))
                .andExpect(jsonPath("$.summary").isNotEmpty())
                .andExpect(jsonPath("$.sources[*].bookTitle", hasItem("Spinal cord atlas")));
        mockMvc.perform(post("/api/v1/topics/unknown/summary").with(USER))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.error").value("Topic not found."));
    }

    @Test
    void summaryAndChatNeedReadyBook() throws Exception {
        // No book has been uploaded in this test, so both the summary and the chat message end
        // with a 422.
        mockMvc.perform(post("/api/v1/topics/hydrocephalus/summary").with(USER))
                .andExpect(status().isUnprocessableEntity());
        String session = read(post("/api/v1/chat/sessions").with(USER)).get("id").asText();
        mockMvc.perform(json(post("/api/v1/chat/sessions/" + session + "/messages"), Map.of("content", FLUID_SENTENCE)))
                .andExpect(status().isUnprocessableEntity())
                .andExpect(jsonPath("$.error").value("No books are available as knowledge sources."));
    }

    /**
     * Uploads a two-page PDF and waits until it is READY, then returns the book id. The name
     * "spinal_cord-atlas.pdf" is expected to appear as the title "Spinal cord atlas" elsewhere in
     * these tests.
     */
    private String uploadReadyBook() throws Exception {
        var file = new MockMultipartFile("file", "spinal_cord-atlas.pdf", "application/pdf", pdf(
                List.of("Chapter 1 Spinal cord", "The spinal cord ends at the conus medullaris."),
                List.of("Figure 1.2 Ventricles", FLUID_SENTENCE)));
        String id = read(multipart("/api/v1/books").file(file).with(USER)).get("id").asText();
        // Polls every 100 ms for up to 30 seconds and stops early on FAILED, so a failed upload
        // shows up in the assertion instead of running out the wait.
        long deadline = System.currentTimeMillis() + 30_000;
        String status;
        do {
            Thread.sleep(100);
            status = read(get("/api/v1/books/" + id).with(USER)).get("status").asText();
        } while (!status.equals("READY") && !status.equals("FAILED") && System.currentTimeMillis() < deadline);
        assertThat(status).isEqualTo("READY");
        return id;
    }

    /**
     * Returns up to ten chunks whose book_id metadata equals the id; the query text only ranks
     * them.
     */
    private List<Document> chunksOf(String bookId) {
        return vectorStore.similaritySearch(SearchRequest.builder()
                .query("spinal cord ventricles").topK(10).filterExpression("book_id == '" + bookId + "'").build());
    }

    /**
     * Adds the credentials and a JSON body built from any object, here Maps.
     */
    private MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.with(USER).contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
    }

    /**
     * Fails the test unless the status is 200, so it is only used on calls expected to succeed.
     */
    private JsonNode read(MockHttpServletRequestBuilder request) throws Exception {
        String body = mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        return objectMapper.readTree(body);
    }

    /**
     * Builds an in-memory PDF with one page for each argument list and one text line for each
     * string.
     */
    private static byte[] pdf(List<String>... pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (List<String> lines : pages) {
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    // Helvetica is one of the standard 14 fonts, so it needs no embedding;
                    // showText can only write characters its encoding covers.
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    // The first line starts 72 points from the left and 700 up; each later line is
                    // placed 20 points lower.
                    content.newLineAtOffset(72, 700);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -20);
                    }
                    content.endText();
                }
            }
            var out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
