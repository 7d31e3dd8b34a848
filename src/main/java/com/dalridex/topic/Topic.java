/*
 * Immutable topic entry read from topics.json; id is the lookup key.
 */
package com.dalridex.topic;

public record Topic(String id, String name, String description, String category) {}
