/*
 * Jackson serializer that writes a Date as a single string in year-month-day hour:minute:second
 * form.
 */
package com.obrorix.smartLib.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JsonDateSerializer extends JsonSerializer<Date> {

    @Override
    public void serialize(final Date pDate, final JsonGenerator pJGenerator, final SerializerProvider pSProvider) throws IOException, JsonProcessingException {
        // A fresh SimpleDateFormat per call means no formatter state is shared between calls; it
        // formats in the JVM default time zone, with 24-hour HH.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateformatted = sdf.format(pDate);
        if (ObrorixUtil.isEmpty(dateformatted)) {
            final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            dateformatted = sdf2.format(pDate);
        }
        pJGenerator.writeString(dateformatted);
    }

}
