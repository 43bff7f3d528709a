/* Stand-in for the framework's JPA web API add-on (addon jpawebapi), written from the project's callers; not the maker's code. */
package com.telsaria.addon.jpawebapi.api.converter;

import com.telsaria.addon.jpawebapi.api.model.CommitRequest;
import com.telsaria.cuba.core.entity.Entity;

import javax.activation.MimeType;
import java.util.Set;

/** Reads requests and writes results of the JPA web API in one content type. */
public interface Converter {

    MimeType getMimeType();

    CommitRequest parseCommitRequest(String content) throws Exception;

    String process(Set<Entity> entities) throws Exception;
}
