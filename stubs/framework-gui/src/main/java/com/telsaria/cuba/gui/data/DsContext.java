/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.FrameContext;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/** The datasources of a screen, committed together. */
public interface DsContext {

    FrameContext getFrameContext();

    @Nullable
    <T extends Datasource> T get(String name);

    @Nullable
    Datasource getNN(String name);

    Collection<Datasource> getAll();

    boolean isModified();

    boolean commit();

    void refresh();

    DataSupplier getDataSupplier();

    void register(Datasource datasource);

    @Nullable
    DsContext getParent();

    List<DsContext> getChildren();

    void addBeforeCommitListener(BeforeCommitListener listener);

    @Deprecated
    void addListener(CommitListener listener);

    @Deprecated
    void removeListener(CommitListener listener);

    interface BeforeCommitListener {
        void beforeCommit(CommitContext context);
    }

    interface AfterCommitListener {
        void afterCommit(CommitContext context, Set<Entity> result);
    }

    interface CommitListener {
        void beforeCommit(CommitContext context);

        void afterCommit(CommitContext context, Set<Entity> result);
    }

    class CommitListenerAdapter implements CommitListener {
        @Override
        public void beforeCommit(CommitContext context) {
        }

        @Override
        public void afterCommit(CommitContext context, Set<Entity> result) {
        }
    }
}
