// Stand-in for Twitter Kit's SerializationStrategy: turns an object into a string and back.
package com.twitter.sdk.android.core.internal.persistence;

public interface SerializationStrategy<T> {

    String serialize(T object);

    T deserialize(String serializedObject);
}
