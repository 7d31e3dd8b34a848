/*
 * Spring Data repository for Book rows keyed by UUID; the status lookups are derived from the
 * method names.
 */
package com.dalridex.book;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BookRepository extends JpaRepository<Book, UUID> {
    List<Book> findByStatus(BookStatus status);
    boolean existsByStatus(BookStatus status);
}
