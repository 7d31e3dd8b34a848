/*
 * Turns an uploaded PDF into page-level documents in the vector store and tracks progress on the
 * Book record. embedBook reads the file one page per document and tags each page with the book id,
 * title and a text-or-diagram label. It then stores the pages and marks the book READY, or FAILED
 * if any step throws, and deletes the temporary PDF in every outcome. deleteBookChunks removes
 * those pages again by matching the book_id tag, so both methods must use the same id string.
 */
package com.dalridex.book;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.document.Document;
import org.springframework.ai.reader.pdf.PagePdfDocumentReader;
import org.springframework.ai.reader.pdf.config.PdfDocumentReaderConfig;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.ai.vectorstore.filter.FilterExpressionBuilder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class BookEmbeddingService {

    private static final Logger log = LoggerFactory.getLogger(BookEmbeddingService.class);
    /**
     * Matches a caption label followed by a number at the start of a trimmed line, ignoring case:
     * "Figure 3.2" and "table 12" match, while "Figure" alone or "Fig.4" with no space do not.
     */
    private static final Pattern CAPTION_PATTERN =
            Pattern.compile("^(Figure|Fig\\.|Table|Diagram)\\s+[\\d.]+", Pattern.CASE_INSENSITIVE);

    private final VectorStore vectorStore;
    private final BookRepository bookRepository;

    public BookEmbeddingService(VectorStore vectorStore, BookRepository bookRepository) {
        this.vectorStore = vectorStore;
        this.bookRepository = bookRepository;
    }

    /**
     * Parses and embeds a PDF into the vector store. Runs async — called after upload.
     */
    @Async
    public void embedBook(UUID bookId, String bookTitle, Path pdfPath) {
        log.info("Starting embedding for book {} ({})", bookId, bookTitle);
        // A missing record ends the run early, but the temp file is still removed so it does not
        // stay on disk.
        Book book = bookRepository.findById(bookId).orElse(null);
        if (book == null) {
            log.warn("Book {} not found, skipping embedding", bookId);
            pdfPath.toFile().delete();
            return;
        }
        try {
            // Saved before parsing so that BookService.delete refuses to delete the book while its
            // pages are being written.
            book.setStatus(BookStatus.PROCESSING);
            bookRepository.save(book);

            // One page per document makes pages.size() equal to the page count stored below.
            var reader = new PagePdfDocumentReader(
                    new FileSystemResource(pdfPath.toFile()),
                    PdfDocumentReaderConfig.builder().withPagesPerDocument(1).build()
            );
            List<Document> pages = reader.get();

            int pageCount = pages.size();

            // Enrich metadata of each page document
            List<Document> enriched = pages.stream()
                    .map(doc -> enrichDocument(doc, bookId.toString(), bookTitle))
                    .toList();

            vectorStore.add(enriched);

            book.setStatus(BookStatus.READY);
            book.setPageCount(pageCount);
            book.setProcessedAt(Instant.now());
            bookRepository.save(book);

            log.info("Finished embedding book {} — {} pages", bookId, pageCount);
        } catch (Exception ex) {
            log.error("Failed to embed book {}", bookId, ex);
            book.setStatus(BookStatus.FAILED);
            // Keeps at most 1000 characters of the error text, so a 1500-character message loses
            // its last 500; a null message stays null.
            book.setErrorMessage(truncate(ex.getMessage(), 1000));
            bookRepository.save(book);
        } finally {
            pdfPath.toFile().delete();
        }
    }

    private Document enrichDocument(Document doc, String bookId, String bookTitle) {
        String content = doc.getText();
        String chunkType = detectChunkType(content);

        doc.getMetadata().put("book_id", bookId);
        doc.getMetadata().put("book_title", bookTitle);
        doc.getMetadata().put("chunk_type", chunkType);
        return doc;
    }

    private String detectChunkType(String content) {
        if (content != null) {
            for (String line : content.split("\\r?\\n")) {
                // A single caption line anywhere on the page labels the whole page as a diagram.
                if (CAPTION_PATTERN.matcher(line.trim()).find()) {
                    return "diagram";
                }
            }
        }
        return "text";
    }

    /**
     * Deletes all vector chunks for a book from the vector store.
     */
    public void deleteBookChunks(UUID bookId) {
        log.info("Deleting vector chunks for book {}", bookId);
        try {
            // The filter value must match the book_id string that enrichDocument writes. Failures
            // are only logged, so the caller still goes on to delete the book record.
            vectorStore.delete(new FilterExpressionBuilder().eq("book_id", bookId.toString()).build());
        } catch (Exception ex) {
            log.warn("Could not delete vector chunks for book {}: {}", bookId, ex.getMessage());
        }
    }

    private String truncate(String s, int max) {
        if (s == null) return null;
        return s.length() <= max ? s : s.substring(0, max);
    }
}
