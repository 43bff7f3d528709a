/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Collection;
import java.util.function.Consumer;

/** A component a lookup window selects with. */
public interface LookupComponent extends Component {

    /** A lookup component that tells of selection changes. */
    interface LookupSelectionChangeNotifier extends LookupComponent {

        void addLookupValueChangeListener(Consumer<LookupSelectionChangeEvent> listener);

        Collection getLookupSelectedItems();
    }

    /** The selection of a lookup component changed. */
    class LookupSelectionChangeEvent extends java.util.EventObject {

        private static final long serialVersionUID = 1L;

        public LookupSelectionChangeEvent(LookupComponent source) {
            super(source);
        }
    }
}
