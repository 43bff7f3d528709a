/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import org.springframework.stereotype.Service;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.List;
import java.util.Set;

/**
 * The data service of the client tiers: the {@link DataManager}'s loads and commits; a client's load is authorized
 * (the constraints of the user's access group apply; an entity whose read the user's roles deny loads nothing).
 */
@Service(DataService.NAME)
public class DataServiceBean implements DataService {

    @Inject
    protected DataManager dataManager;

    @Override
    public Set<Entity> commit(CommitContext context) {
        return dataManager.commit(context);
    }

    @Nullable
    @Override
    public <E extends Entity> E load(LoadContext<E> context) {
        context.setAuthorizationRequired(true);
        return dataManager.load(context);
    }

    @Override
    public <E extends Entity> List<E> loadList(LoadContext<E> context) {
        context.setAuthorizationRequired(true);
        return dataManager.loadList(context);
    }

    @Override
    public long getCount(LoadContext<? extends Entity> context) {
        context.setAuthorizationRequired(true);
        return dataManager.getCount(context);
    }
}
