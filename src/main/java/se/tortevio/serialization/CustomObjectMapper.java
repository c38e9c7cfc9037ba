/*
 * Every instance registers a new JacksonModule in its constructor, so it needs no further setup
 * before use.
 */
package se.tortevio.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * An ObjectMapper with the serializers and deserializers of JacksonModule registered.
 */
public class CustomObjectMapper extends ObjectMapper {

    private static final long serialVersionUID = 1L;

    public CustomObjectMapper() {
        registerModule(new JacksonModule());
    }
}
