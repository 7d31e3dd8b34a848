/*
 * One generated summary: topic id and name, model text, book/page sources whose page may be null,
 * and creation instant.
 */
package com.dalridex.topic;

import java.time.Instant;
import java.util.List;

public record TopicSummaryResponse(
        String topicId,
        String topicName,
        String summary,
        List<SourceReference> sources,
        Instant generatedAt
) {
    public record SourceReference(String bookTitle, Integer page) {}
}
