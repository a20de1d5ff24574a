/*
 * Writes a Calendar as a JSON string in ISO-8601 instant form.
 */
package org.renterio.hxai.client.objects.json.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

/**
 * Allows us to force ISO-8601 DateTime formatting.
 */
public class DateTime8601Serializer extends StdSerializer<Calendar> {

    public DateTime8601Serializer(Class<Calendar> t) {
        super(t);
    }

    @Override
    public void serialize(Calendar cal, JsonGenerator gen, SerializerProvider serializerProvider) throws IOException {
        // The calendar's time zone is dropped: toInstant gives the absolute moment and ISO_INSTANT
        // prints it in UTC, so 10:00 at UTC+2 becomes 08:00Z. Fractional seconds appear only when
        // non-zero.
        gen.writeObject(DateTimeFormatter.ISO_INSTANT.format(cal.toInstant()));
    }

}
