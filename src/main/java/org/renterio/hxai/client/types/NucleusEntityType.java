package org.renterio.hxai.client.types;

/**
 * The Nucleus system integration entities; {@link #toString()} is the URL segment of the entity.
 */
public enum NucleusEntityType {
    USER("users"),
    GROUP("groups"),
    MEMBER("members");

    private final String segment;

    NucleusEntityType(String segment) {
        this.segment = segment;
    }

    @Override
    public String toString() {
        return segment;
    }
}
