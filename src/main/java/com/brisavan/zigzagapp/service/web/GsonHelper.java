/*
 * Static helpers that build Gson instances and parse JSON. The no-argument getGson gives a default
 * Gson; the array form also serializes nulls and registers each adapter that is a Gson serializer
 * or deserializer, for the class it names.
 */
package com.brisavan.zigzagapp.service.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

public class GsonHelper {

    public static Gson getGson() {

        Gson ret = new GsonBuilder().create();

        if (ret == null) {
            ret = new Gson();
        }

        return ret;
    }

    public static Gson getGson(IGsonAdapter adapters[]) {

        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();

        // Add the custom adapters.
        if (adapters != null) {
            for (IGsonAdapter it : adapters) {
                if (it != null && it.getAdaptClass() != null) {
                    // Adapters that implement neither interface, or name no class, are skipped
                    // without notice.
                    if (it instanceof JsonDeserializer ||
                            it instanceof JsonSerializer) {
                        builder.registerTypeAdapter(it.getAdaptClass(), it);
                    }
                }
            }
        }

        Gson ret = builder.create();

        if (ret == null) {
            ret = getGson();
        }

        return ret;
    }

    public static <T> T fromJson(String receive, Class<T> responseType) {

        T result = null;

        try {
            // Parse errors are swallowed, so callers cannot tell bad JSON from a JSON null.
            result = getGson().fromJson(receive, responseType);
        } catch (Exception ex) {

        }

        return result;
    }

}
