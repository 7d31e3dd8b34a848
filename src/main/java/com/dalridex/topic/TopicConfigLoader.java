/*
 * Reads the topic catalog once at startup from topics.json on the classpath and serves it from
 * memory for listing and lookup by id. load runs after construction and before the bean is
 * injected anywhere, so readers see a filled list; a missing or malformed file throws and stops
 * startup.
 */
package com.dalridex.topic;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class TopicConfigLoader {

    private static final Logger log = LoggerFactory.getLogger(TopicConfigLoader.class);

    private final ObjectMapper objectMapper;
    private List<Topic> topics;

    public TopicConfigLoader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    public void load() throws IOException {
        ClassPathResource resource = new ClassPathResource("topics.json");
        try (InputStream is = resource.getInputStream()) {
            topics = objectMapper.readValue(is, new TypeReference<List<Topic>>() {});
        }
        log.info("Loaded {} neurosurgery topics from topics.json", topics.size());
    }

    public List<Topic> getAll() {
        return topics;
    }

    /**
     * Returns the first topic whose id equals the argument, or empty; a null argument matches
     * nothing.
     */
    public Optional<Topic> findById(String id) {
        return topics.stream().filter(t -> t.id().equals(id)).findFirst();
    }
}
