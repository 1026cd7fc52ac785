package com.obrorix.smartLib.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads the dates JsonDateSerializer writes: "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" alone, in the
 * device's default time zone. A JSON number is read as milliseconds since the epoch. Empty text
 * gives null; any other text fails the mapping.
 */
public class JsonDateDeserializer extends JsonDeserializer<Date> {

	@Override
	public Date deserialize(final JsonParser pParser, final DeserializationContext pContext) throws IOException {
		if (pParser.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
			return new Date(pParser.getLongValue());
		}
		final String text = pParser.getValueAsString();
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		Date date = ObrorixUtil.formatDateYMDHMS(text.trim());
		if (date == null) {
			date = ObrorixUtil.formatDateYMD(text.trim());
		}
		if (date == null) {
			return (Date) pContext.handleWeirdStringValue(Date.class, text,
					"expected yyyy-MM-dd HH:mm:ss or yyyy-MM-dd");
		}
		return date;
	}
}
