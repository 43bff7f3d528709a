/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.server.AbstractExtension;
import com.vaadin.ui.Button;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Makes a button copy to the clipboard the text of the element with the given CSS class; the
 * browser side reports whether copying succeeded.
 */
public class CubaCopyButtonExtension extends AbstractExtension {

    protected final String copyTargetSelector;
    protected final List<CopyListener> copyListeners = new ArrayList<>();

    protected CubaCopyButtonExtension(Button button, String copyTargetSelector) {
        this.copyTargetSelector = copyTargetSelector;
        extend(button);
    }

    public static CubaCopyButtonExtension copyWith(Button button, String selector) {
        return new CubaCopyButtonExtension(button, selector);
    }

    public void addCopyListener(CopyListener listener) {
        copyListeners.add(listener);
    }

    public interface CopyListener extends Serializable {
        void copied(CopyEvent event);
    }

    public static class CopyEvent extends EventObject {
        protected final boolean success;

        public CopyEvent(CubaCopyButtonExtension source, boolean success) {
            super(source);
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
