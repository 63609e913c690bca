/*
 * Wraps one Gson instance that writes Date values as epoch milliseconds and reads them back the
 * same way, and offers it through three transform calls. Gson's JsonParseException family is
 * rethrown as the unchecked JsonTransformerException. The Class overload wraps its type in a
 * TypeToken and delegates to the generic overload.
 */
package com.ixlalor.mobile.android.sharebox.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;

/**
 * Turns the beans into the server's JSON and back (field names as in the beans, dates as epoch
 * milliseconds).
 */
public class JsonTransformer {

    /**
     * Example: a Date 1500 ms after the epoch is written as the number 1500, and a JSON null
     * becomes a Java null, in both directions.
     */
    private final Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        @Override
        public void write(final JsonWriter out, final Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(final JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return new Date(in.nextLong());
        }
    }).create();

    public String transform(final Object bean) throws JsonTransformerException {
        try {
            return gson.toJson(bean);
        } catch (JsonParseException e) {
            throw new JsonTransformerException(e);
        }
    }

    /**
     * A TypeToken keeps generic arguments, such as the element type of a list of beans, which a
     * plain Class would lose.
     */
    public <T> T transform(final String json, final TypeToken<T> type) throws JsonTransformerException {
        try {
            return gson.fromJson(json, type.getType());
        } catch (JsonParseException e) {
            throw new JsonTransformerException(e);
        }
    }

    public <T> T transform(final String json, final Class<T> type) throws JsonTransformerException {
        return transform(json, TypeToken.get(type));
    }
}
