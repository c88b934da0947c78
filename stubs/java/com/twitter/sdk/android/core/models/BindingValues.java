// Stand-in for Twitter Kit's BindingValues: a card's named values.
package com.twitter.sdk.android.core.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BindingValues {

    private final Map<String, Object> bindingValues;

    public BindingValues() {
        this(new HashMap<String, Object>());
    }

    public BindingValues(Map<String, Object> bindingValues) {
        this.bindingValues = Collections.unmodifiableMap(bindingValues);
    }

    public boolean containsKey(String key) {
        return bindingValues.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) bindingValues.get(key);
    }
}
