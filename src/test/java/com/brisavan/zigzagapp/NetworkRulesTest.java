/*
 * Robolectric tests for the networking and parsing layer. They cover how HTTP failures surface
 * from JsonWebRequester and RequestsService against a local CourierBackend, and how the Gson
 * adapters read and write the response status and WCF-style dates. They also check the query
 * string built from a request model, the message prefix Logger.e writes, and how AdditionalField
 * parses its option list. The backend test stops its server in finally, and the date test restores
 * the JVM-wide default time zone the same way.
 */
package com.brisavan.zigzagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brisavan.zigzagapp.backend.CourierBackend;
import com.brisavan.zigzagapp.enums.ResponseStatusEnum;
import com.brisavan.zigzagapp.service.BaseResponse;
import com.brisavan.zigzagapp.service.RequestsService;
import com.brisavan.zigzagapp.service.ResponseStatusEnumDeserializer;
import com.brisavan.zigzagapp.service.models.AdditionalField;
import com.brisavan.zigzagapp.service.models.requests.GetAllPointsRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SendLocationRequestModel;
import com.brisavan.zigzagapp.service.web.GsonHelper;
import com.brisavan.zigzagapp.service.web.GsonWcfDateAdapter;
import com.brisavan.zigzagapp.service.web.IGsonAdapter;
import com.brisavan.zigzagapp.service.web.JsonWebRequester;
import com.brisavan.zigzagapp.service.web.QueryString;
import com.brisavan.zigzagapp.util.Logger;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {
    /**
     * One Gson carrying both adapters under test; fromJson and toJson on this instance go through
     * them, whereas a plain Gson would not.
     */
    private final Gson gson = GsonHelper.getGson(new IGsonAdapter[]{
            new GsonWcfDateAdapter(), new ResponseStatusEnumDeserializer()});

    /**
     * Gives Gson a single Date field, so the registered date adapter is the only thing deciding
     * how it is read and written.
     */
    static class Dated {
        Date when;
    }

    @Test
    public void non200BecomesIOExceptionAndNullResponse() throws Exception {
        CourierBackend backend = AppRun.backend();
        try {
            try {
                // A path the backend does not serve; the raw requester must throw, and the message
                // must carry the HTTP status code.
                JsonWebRequester.post(backend.baseUrl() + "nothing/here", "");
                fail("a 404 must throw");
            } catch (IOException expected) {
                assertEquals(true, expected.getMessage().contains("404"));
            }
            // Moves later service calls under an unserved path, so the same failure now reaches
            // RequestsService, which must answer null instead of throwing.
            System.setProperty("zigzag.baseUrl", backend.baseUrl() + "missing/");
            GetAllPointsRequestModel request = new GetAllPointsRequestModel();
            request.Uid = AppRun.UID;
            assertNull(RequestsService.getInstance().GetAllPoints(request));
        } finally {
            // In finally so that a failed assertion still shuts the backend down.
            backend.stop();
        }
    }

    @Test
    public void responseStatusBothWays() {
        // The status is read from the key "result" as a number (1 is Ok, 0 is Error), while Ok is
        // written out as the string "1", so the two directions do not use the same JSON type.
        assertEquals(ResponseStatusEnum.Ok, gson.fromJson("{\"result\":1}", BaseResponse.class).Status);
        assertEquals(ResponseStatusEnum.Error, gson.fromJson("{\"result\":0}", BaseResponse.class).Status);
        assertEquals("\"1\"", gson.toJson(ResponseStatusEnum.Ok));
    }

    @Test
    public void wcfDateBothWays() {
        TimeZone zone = TimeZone.getDefault();
        // Pinning the default zone makes the offset suffix written by toJson predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+04:00"));
        try {
            // The number before the offset is taken as the absolute millisecond time; the +0400
            // suffix does not shift it.
            Dated dated = gson.fromJson("{\"when\":\"/Date(1400000000000+0400)/\"}", Dated.class);
            assertEquals(1400000000000L, dated.when.getTime());
            assertEquals("{\"when\":\"/Date(1400000000000+0400)/\"}", gson.toJson(dated));
            // Same Date, new default zone: only the suffix follows the zone (-0330), while the
            // millisecond value stays 1400000000000.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
            assertEquals("{\"when\":\"/Date(1400000000000-0330)/\"}", gson.toJson(dated));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void queryStringFromObject() {
        SendLocationRequestModel fix = new SendLocationRequestModel();
        fix.Uid = "a b";
        fix.DateStamp = 42;
        // Field names become keys, and "a b" is form-encoded to "a+b".
        String url = QueryString.objectToUrl("http://h/p", fix);
        assertEquals(true, url.startsWith("http://h/p?"));
        String[] pairs = url.substring("http://h/p?".length()).split("&");
        // Sorted because the order of the pairs is not part of what is checked.
        Arrays.sort(pairs);
        assertEquals(Arrays.asList("DateStamp=42", "Uid=a+b"), Arrays.asList(pairs));
        // A null object still yields the base URL followed by a bare "?".
        assertEquals("http://h/p?", QueryString.objectToUrl("http://h/p", null));
    }

    @Test
    public void loggedExceptionStartsAtItsThrowSite() {
        // The expected entry is under tag ZIG_ZAG, and its message begins with the class and
        // method where the exception was created, separated by ": ".
        Logger.e(new IllegalStateException("boom"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ZIG_ZAG");
        assertEquals(true, logs.get(logs.size() - 1).msg.startsWith(
                NetworkRulesTest.class.getName() + ": loggedExceptionStartsAtItsThrowSite: "));
    }

    @Test
    public void valueListWithPromptAndBadText() {
        // value_list is a JSON string that itself holds an array of {"text": ...} objects; the
        // quotes are unescaped once by Java and once by the outer JSON parse.
        AdditionalField field = GsonHelper.fromJson(
                "{\"value_list\":\"[{\\\"text\\\":\\\"Наличные\\\"},{\\\"text\\\":\\\"Карта\\\"}]\"}", AdditionalField.class);
        // true puts the prompt "Выберите из списка" in front of the options; false returns only
        // the texts, in array order.
        assertEquals(Arrays.asList("Выберите из списка", "Наличные", "Карта"), field.getValueList(true));
        assertEquals(Arrays.asList("Наличные", "Карта"), field.getValueList(false));
        // Text that does not parse as that array gives no options, so only the prompt is left.
        field.value_list = "not json";
        assertEquals(Collections.singletonList("Выберите из списка"), field.getValueList(true));
    }
}
