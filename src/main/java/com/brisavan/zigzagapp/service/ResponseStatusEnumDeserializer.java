/*
 * Gson adapter that reads and writes ResponseStatusEnum as its integer id, so the server's numeric
 * "result" field maps to an enum constant; RequestsService registers it through its IGsonAdapter
 * list.
 */
package com.brisavan.zigzagapp.service;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;
import com.brisavan.zigzagapp.service.web.IGsonAdapter;

import java.lang.reflect.Type;

/**
 * Class is used to proper deserealize of {@link com.brisavan.zigzagapp.enums.ResponseStatusEnum}
 */
public class ResponseStatusEnumDeserializer implements JsonDeserializer<ResponseStatusEnum>,
        JsonSerializer<ResponseStatusEnum>, IGsonAdapter {

    public ResponseStatusEnumDeserializer() {

    }

    @Override
    public ResponseStatusEnum deserialize(JsonElement json, Type typeOfT,
                                          JsonDeserializationContext context) throws JsonParseException {
        // getAsInt also parses a string primitive, so both 2 and "2" go through valueOfInteger; an
        // object or array fails in getAsJsonPrimitive.
        return ResponseStatusEnum.valueOfInteger(json.getAsJsonPrimitive().getAsInt());
    }

    @Override
    public JsonElement serialize(ResponseStatusEnum status, Type typeOfSrc,
                                 JsonSerializationContext context) {
        // Writes the id as a JSON string, e.g. id 2 becomes "2", which deserialize can still read
        // because getAsInt parses strings.
        return new JsonPrimitive(String.valueOf(status.getId()));
    }

    @Override
    public Class<?> getAdaptClass() {
        return ResponseStatusEnum.class;
    }

}
