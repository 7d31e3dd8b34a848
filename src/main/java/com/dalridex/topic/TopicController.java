/*
 * Serves the topic REST endpoints: GET /api/v1/topics returns the whole loaded catalog, and POST
 * /api/v1/topics/{id}/summary looks the topic up and asks TopicSummaryService to generate a
 * summary from the uploaded books. Both sit behind the HTTP Basic login that SecurityConfig
 * requires for every request.
 */
package com.dalridex.topic;

import java.util.List;
import java.util.NoSuchElementException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/topics")
public class TopicController {

    private final TopicConfigLoader topicConfigLoader;
    private final TopicSummaryService topicSummaryService;

    public TopicController(TopicConfigLoader topicConfigLoader, TopicSummaryService topicSummaryService) {
        this.topicConfigLoader = topicConfigLoader;
        this.topicSummaryService = topicSummaryService;
    }

    @GetMapping
    public ResponseEntity<List<Topic>> list() {
        return ResponseEntity.ok(topicConfigLoader.getAll());
    }

    @PostMapping("/{id}/summary")
    public ResponseEntity<TopicSummaryResponse> generateSummary(@PathVariable String id) {
        // An unknown id throws NoSuchElementException here, so the summary service and the model
        // are never called for it.
        Topic topic = topicConfigLoader.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Topic not found."));
        TopicSummaryResponse response = topicSummaryService.generateSummary(topic);
        return ResponseEntity.ok(response);
    }
}
