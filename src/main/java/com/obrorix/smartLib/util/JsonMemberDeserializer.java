/*
 * Jackson deserializer that reads a fidelity member given as its bare id text and returns a
 * FidelityMember with only that id set.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.FidelityMember;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonMemberDeserializer extends JsonDeserializer<FidelityMember> {

    @Override
    public FidelityMember deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        // getText returns the current token's text, so a numeric id is kept in its string form.
        final String id = jp.getText();
        final FidelityMember member = new FidelityMember();
        member.setId(id);
        return member;
    }
}
