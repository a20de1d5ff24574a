package org.renterio.hxai.consumers;

/**
 * Marks what the consumers found by IngestConsumerFinder (transformation functions, property mappers) accept.
 */
public interface IngestConsumable {
}
