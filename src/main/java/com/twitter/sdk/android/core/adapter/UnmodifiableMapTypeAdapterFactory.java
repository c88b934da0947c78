/*
 * Wraps Gson's normal adapter for every type so that parsed maps come back read-only and never
 * null. Writing and non-map types pass straight through to the delegate.
 */
package com.twitter.sdk.android.core.adapter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class UnmodifiableMapTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
        // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise use,
        // so the wrapper never calls itself.
        final TypeAdapter delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                Object result = delegate.read(in);
                // Maps are never returned as null and cannot be modified
                if (Map.class.isAssignableFrom(type.getRawType())) {
                    if (result == null) {
                        result = Collections.EMPTY_MAP;
                    } else {
                        result = Collections.unmodifiableMap((Map) result);
                    }
                }

                return (T) result;
            }
        };
    }
}
