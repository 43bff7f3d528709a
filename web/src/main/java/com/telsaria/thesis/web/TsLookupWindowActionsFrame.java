/*
 * After the fragment is initialised, gives all free space to its one sibling. When the parent is a
 * container that supports expand ratios and holds exactly two components, neither of them a Tree
 * nor a Table, the other component gets ratio 1 and the fragment 0.
 */
package com.telsaria.thesis.web;

import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.SupportsExpandRatio;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Tree;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.screen.Subscribe;

import java.util.Collection;

public class TsLookupWindowActionsFrame extends AbstractFrame {

    @Subscribe
    public void tryToFixExpandRatio(final ScreenFragment.AfterInitEvent afterInitEvent) {
        Component parent = getFragment().getParent();
        if (!(parent instanceof ComponentContainer)) {
            return;
        }

        if (!(parent instanceof SupportsExpandRatio)) {
            return;
        }

        Collection<Component> parentComponents = ((ComponentContainer) parent).getOwnComponents();
        // Any other count, including one, leaves the layout unchanged.
        if (parentComponents.size() != 2) {
            return;
        }

        // With a tree or table present, the existing ratios are kept.
        if (parentComponents.stream().anyMatch(c -> (c instanceof Tree || c instanceof Table))) {
            return;
        }

        for (Component ownComponent : parentComponents) {
            ((SupportsExpandRatio) parent).setExpandRatio(ownComponent, ownComponent != getFragment() ? 1 : 0);
        }
    }
}
