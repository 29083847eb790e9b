/*
 * Jersey asks this ContextResolver for an ObjectMapper and gets the same instance for every type
 * and every request. The mapper is built once with the org.json and JDK 8 modules. The type
 * argument is ignored.
 */
package com.lorrevel.utils.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands Jersey's Jackson support a mapper that (de)serialises org.json types and Optional.
 */
@Provider
public class JacksonObjectMapperProvider implements ContextResolver<ObjectMapper> {
    private final ObjectMapper mapper = new ObjectMapper().registerModules(new JsonOrgModule(), new Jdk8Module());

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return mapper;
    }
}
