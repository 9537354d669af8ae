/*
 * deserialize accepts only the full WCF form and keeps the milliseconds, dropping the offset
 * because the count is already UTC. serialize writes the count with the device zone's offset at
 * that instant, so the same Date serialised in different zones differs only in its suffix.
 */
package com.brisavan.zigzagapp.service.web;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates in the WCF JSON form: /Date(1400000000000+0400)/, milliseconds since the epoch in UTC and
 * an optional offset that tells the writer's zone only.
 */
public class GsonWcfDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date>, IGsonAdapter {

    private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // matches needs the whole string to fit, so any surrounding text causes a
        // JsonParseException.
        Matcher matcher = WCF_DATE.matcher(json.getAsString());
        if (!matcher.matches()) {
            throw new JsonParseException("Not a WCF date: " + json);
        }
        return new Date(Long.parseLong(matcher.group(1)));
    }

    @Override
    public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
        // Offset from milliseconds to minutes: UTC+4 gives 14400000 / 60000 = 240, written
        // "+0400"; -330 gives '-', 05 and 30, so "-0530".
        int offsetMinutes = TimeZone.getDefault().getOffset(date.getTime()) / 60000;
        String offset = String.format(Locale.US, "%c%02d%02d", offsetMinutes < 0 ? '-' : '+',
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
        return new JsonPrimitive("/Date(" + date.getTime() + offset + ")/");
    }

    @Override
    public Class<?> getAdaptClass() {
        return Date.class;
    }
}
