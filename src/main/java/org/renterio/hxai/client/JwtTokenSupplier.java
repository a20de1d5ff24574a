package org.renterio.hxai.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Base64;

/**
 * Token supplier whose expiry comes from the JWT's own "exp" claim, shifted 60 seconds earlier.
 */
public class JwtTokenSupplier extends ExpiringValueSupplier<String> {

    protected static final String TOKEN_KEY = "access_token";

    /**
     * A Producer of {@link String} JWT token containing an expiry date of when the value needs to be renewed.
     *
     * @see ExpiringValueSupplier
     */
    public JwtTokenSupplier(String value, Instant expiresAt) {
        // renew the token 60 seconds before it actually expires
        super(value, expiresAt.minusSeconds(60));
    }

    /**
     * Expects JSON with "access_token" holding a JWT. Its second dot-separated part is
     * base64url-decoded to read "exp" in epoch seconds; exp 1000 means renewal at 940.
     */
    public static JwtTokenSupplier newJwtTokenSupplier(String token) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        String jwtToken = mapper.readTree(token).get(TOKEN_KEY).asText();
        long expiresAt = mapper.readTree(Base64.getUrlDecoder().decode(jwtToken.split("\\.")[1]))
                               .get("exp")
                               .asLong();
        return new JwtTokenSupplier(jwtToken, Instant.ofEpochSecond(expiresAt));
    }
}
