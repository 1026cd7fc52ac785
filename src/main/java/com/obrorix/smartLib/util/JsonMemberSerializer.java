/*
 * Writes a fidelity member as the raw text produced by its toJSON method.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.FidelityMember;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonMemberSerializer extends JsonSerializer<FidelityMember> {

	@Override
	public void serialize(FidelityMember pMember, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
		// This changes the passed member itself: an address without an id is removed before toJSON
		// runs and stays removed afterwards.
		if (pMember.getAddress() != null && pMember.getAddress().getId() == null) {
			pMember.setAddress(null);
		}
		final String json = pMember.toJSON();
		jg.writeRawValue(json);
	}
}
