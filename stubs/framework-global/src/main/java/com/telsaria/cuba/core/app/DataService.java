/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/** Data access for client tiers; implemented by the core tier. */
public interface DataService {

    String NAME = "cuba_DataService";

    Set<Entity> commit(CommitContext context);

    @Nullable
    <E extends Entity> E load(LoadContext<E> context);

    <E extends Entity> List<E> loadList(LoadContext<E> context);

    long getCount(LoadContext<? extends Entity> context);
}
