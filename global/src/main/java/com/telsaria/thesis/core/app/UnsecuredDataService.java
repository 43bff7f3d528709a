/*
 * Declares data operations for loading one entity or a list, counting matches and committing a
 * context, under the bean name NAME. load may return null.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public interface UnsecuredDataService {

	public static final String NAME = "thesis_UnsecuredDataService";

    @Nullable
    <E extends Entity> E load(LoadContext<E> loadContext);

    <E extends Entity> List<E> loadList(LoadContext<E> loadContext);

    long getCount(LoadContext<? extends Entity> loadContext);

    Set<Entity> commit(CommitContext commitContext, Class<? extends Entity> expectedResultClass);
}
