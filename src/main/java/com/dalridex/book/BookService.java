/*
 * Handles upload, listing, lookup and deletion of books. upload validates the file name, saves the
 * record, copies the PDF to a temp file and hands it to the async embedding service, returning
 * before embedding finishes. delete clears the vector chunks before removing the record.
 */
package com.dalridex.book;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class BookService {

    private final BookRepository bookRepository;
    private final BookEmbeddingService bookEmbeddingService;

    public BookService(BookRepository bookRepository, BookEmbeddingService bookEmbeddingService) {
        this.bookRepository = bookRepository;
        this.bookEmbeddingService = bookEmbeddingService;
    }

    /**
     * Persists the book record and kicks off async embedding.
     */
    public Book upload(MultipartFile file) throws IOException {
        String originalFilename = file.getOriginalFilename();
        // The extension check ignores case, so "Atlas.PDF" is accepted.
        if (originalFilename == null || !originalFilename.toLowerCase().endsWith(".pdf")) {
            throw new IllegalArgumentException("Only PDF files are accepted.");
        }

        String title = deriveTitle(originalFilename);
        Book book = new Book(title, originalFilename, file.getSize());
        // The saved instance is kept because its id names the temp file and tags the embedded
        // pages.
        book = bookRepository.save(book);

        // Save file to a temp directory so the async embedding process can access it
        Path tempFile = Files.createTempFile("dalridex-", "-" + book.getId() + ".pdf");
        file.transferTo(tempFile.toFile());

        bookEmbeddingService.embedBook(book.getId(), title, tempFile);
        return book;
    }

    public List<Book> listAll() {
        return bookRepository.findAll();
    }

    public Book getById(UUID id) {
        return bookRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Book not found."));
    }

    public void delete(UUID id) {
        Book book = bookRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Book not found."));

        // Blocked while embedding runs, so chunks are not deleted for a book whose pages are still
        // being written.
        if (book.getStatus() == BookStatus.PROCESSING) {
            throw new IllegalStateException("Cannot delete a book that is currently being processed.");
        }

        bookEmbeddingService.deleteBookChunks(id);
        bookRepository.deleteById(id);
    }

    private String deriveTitle(String filename) {
        // Strip extension, replace hyphens/underscores with spaces, capitalise
        String name = filename.replaceAll("(?i)\\.pdf$", "");
        name = name.replaceAll("[-_]", " ");
        if (!name.isEmpty()) {
            name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        return name;
    }
}
