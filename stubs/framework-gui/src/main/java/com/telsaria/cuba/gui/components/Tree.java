/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;

import java.util.EventObject;

/** A tree of entities. */
public interface Tree<E extends Entity> extends ListComponent<E>, Component.Editable, HasButtonsPanel,
        Component.HasCaption, Component.HasIcon {

    String NAME = "tree";

    void expandTree();

    void expand(Object itemId);

    void collapse(Object itemId);

    boolean isExpanded(Object itemId);

    void setDatasource(HierarchicalDatasource datasource);

    void setItemClickAction(Action action);

    Action getItemClickAction();

    String getCaptionProperty();

    void setCaptionProperty(String captionProperty);

    void setCaptionMode(CaptionMode captionMode);

    void addExpandListener(ExpandListener<E> listener);

    void addCollapseListener(CollapseListener<E> listener);

    /**
     * The listener interfaces declare no method in this stub, so no expand or collapse event can
     * be delivered to them; the framework's listeners receive that event.
     */
    interface ExpandListener<E extends Entity> {
    }

    interface CollapseListener<E extends Entity> {
    }

    class ExpandEvent<E extends Entity> extends EventObject {
        private final E expandedItem;

        public ExpandEvent(Tree<E> tree, E expandedItem) {
            super(tree);
            this.expandedItem = expandedItem;
        }
    }

    class CollapseEvent<E extends Entity> extends EventObject {
        private final E collapsedItem;

        public CollapseEvent(Tree<E> tree, E collapsedItem) {
            super(tree);
            this.collapsedItem = collapsedItem;
        }
    }
}
