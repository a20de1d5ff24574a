package org.renterio.hxai.consumers;

import java.util.function.Consumer;

import org.renterio.hxai.client.objects.json.IngestProperty;

/**
 * A transformation function for the tests: upper-cases a string value.
 */
public class UpperCaseValue implements Consumer<IngestProperty> {

    @Override
    public void accept(IngestProperty property) {
        // Upper-cases in the default locale, e.g. "Report" becomes "REPORT".
        property.setValue(property.getValue().toString().toUpperCase());
    }
}
