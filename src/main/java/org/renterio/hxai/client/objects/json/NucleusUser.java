/*
 * Pairs a user id with an email and converts between that pair and a single "userId:email" string,
 * built by the static JSON creator and split apart by the one-string constructor.
 */
package org.renterio.hxai.client.objects.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public record NucleusUser(String userId, String email) {
    public static final String SEPARATOR = ":";
    public NucleusUser(String slugged) {
        // Splits at the first ":", so any later colons stay in the email; a string without ":"
        // makes indexOf return -1 and substring throw.
        this(slugged.substring(0, slugged.indexOf(SEPARATOR)), slugged.substring(slugged.indexOf(SEPARATOR) + 1));
    }

    @JsonCreator
    public static String slugged(@JsonProperty("userId") String userId, @JsonProperty("email") String email) {
        return userId + SEPARATOR + email;
    }
}
