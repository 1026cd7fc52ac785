/*
 * Jackson deserializer that reads a campaign given as a bare id and builds a Campaign with only
 * that id set.
 */
package com.obrorix.smartLib.util;

import com.obrorix.smartLib.bean.Campaign;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class JsonCampaignDeserializer extends JsonDeserializer<Campaign> {

    @Override
    public Campaign deserialize(JsonParser jp, DeserializationContext dc) throws IOException, JsonProcessingException {
        final String text = jp.getText();
        final Campaign campaign = new Campaign();
        // Integer.parseInt throws NumberFormatException when the token text is not a decimal
        // integer.
        campaign.setId(Integer.parseInt(text));
        return campaign;
    }
}
