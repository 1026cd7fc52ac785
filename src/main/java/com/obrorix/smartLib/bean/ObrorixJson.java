/*
 * Lets Serializable beans turn themselves into JSON with Jackson, leaving out null properties.
 */
package com.obrorix.smartLib.bean;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

public abstract class ObrorixJson implements Serializable {
	private static final long	serialVersionUID	= -4805415201962645721L;

	/**
	 * generates the json representation of this object, null values left out
	 * 
	 * @return the json representation of this object
	 */
	public String toJSON() {
		final StringWriter writer = new StringWriter();
		// Builds a new mapper on every call, so no configuration is shared between calls or
		// threads.
		final ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		final MappingJsonFactory jf = new MappingJsonFactory();
		JsonGenerator jg;
		try {
			jg = jf.createJsonGenerator(writer);

			mapper.writeValue(jg, this);
			writer.close();
		} catch (final IOException e) {
			// An IOException is only logged; the method still returns whatever the writer holds,
			// possibly an empty string.
			Log.e("SMART_LIB", e.getMessage(), e);
		}

		// Serializes the runtime subclass, so subclass properties and annotations apply.
		return writer.toString();
	}

}
