/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;

import javax.annotation.Nullable;
import java.util.List;
import java.util.Set;

/** A store of entities: loads and commits of the entities it holds. */
public interface DataStore {

    @Nullable
    <E extends Entity> E load(LoadContext<E> context);

    <E extends Entity> List<E> loadList(LoadContext<E> context);

    long getCount(LoadContext<? extends Entity> context);

    Set<Entity> commit(CommitContext context);
}
