/*
 * Runs the parent's view repository setup first, then lets TestViewsCreator add test views through
 * a callback that reads and stores views in this same repository.
 */
package com.telsaria.thesis.portal.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.sys.ViewRepositoryClientImpl;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.testmode.TestViewsCreator;

import java.util.HashSet;

public class ExtViewRepositoryClientImpl extends ViewRepositoryClientImpl {
    @Override
    protected void init() {
        super.init();

        TestViewsCreator.createTestViews(new TestViewsCreator.ViewHandler() {
            @Override
            public View retrieveView(MetaClass metaClass, String name) {
                // Each lookup gets a new empty set, so no set is shared between calls.
                return ExtViewRepositoryClientImpl.this.retrieveView(metaClass, name, new HashSet<>());
            }

            @Override
            public void storeView(MetaClass metaClass, View view) {
                ExtViewRepositoryClientImpl.this.storeView(metaClass, view);
            }
        });
    }
}
