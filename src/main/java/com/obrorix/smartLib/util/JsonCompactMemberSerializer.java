/*
 * Writes a fidelity member as a short object holding its id, montantCA, nbCredit and nbPoint
 * values.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.FidelityMember;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class JsonCompactMemberSerializer extends JsonSerializer<FidelityMember> {

    @Override
    public void serialize(FidelityMember pMember, JsonGenerator jg, SerializerProvider sp) throws IOException, JsonProcessingException {
        String json = "{id:\"" + pMember.getId() + "\",montantCA:\"" + pMember.getMontantCA() + "\", nbCredit:\"" +pMember.getNbCredit() + "\", nbPoint:\"" + pMember.getNbPoint() + "\"}";
        // writeRawValue emits the text unchanged, so each value appears inside quotes in its
        // string form, and a null getter result appears as "null".
        jg.writeRawValue(json);
    }
}
