/*
 * REST endpoints under /api/v1/books that hand each request to BookService and wrap the result in
 * a 200 response, or a 204 for delete. Exceptions from the service reach ApiExceptionHandler,
 * which turns them into statuses; ApiTest expects 404 with "Book not found." for a missing id.
 */
package com.dalridex.book;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/api/v1/books")
public class BookController {

    private final BookService bookService;

    public BookController(BookService bookService) {
        this.bookService = bookService;
    }

    /**
     * The multipart part must be named "file". ApiTest expects a 400 with "Only PDF files are
     * accepted." for a text/plain upload.
     */
    @PostMapping
    public ResponseEntity<Book> upload(@RequestParam("file") MultipartFile file) throws IOException {
        return ResponseEntity.ok(bookService.upload(file));
    }

    @GetMapping
    public ResponseEntity<List<Book>> list() {
        return ResponseEntity.ok(bookService.listAll());
    }

    /**
     * A path value that is not a valid UUID fails binding before the service is called.
     */
    @GetMapping("/{id}")
    public ResponseEntity<Book> get(@PathVariable UUID id) {
        return ResponseEntity.ok(bookService.getById(id));
    }

    /**
     * ApiTest expects a 409 when the book's status is PROCESSING.
     */
    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable UUID id) {
        bookService.delete(id);
        return ResponseEntity.noContent().build();
    }
}
