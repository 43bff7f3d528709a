/*
 * Extends the view repository so that, after the standard initialization, extra test views are
 * created through a callback that reads views from and stores views into this same repository.
 */
package com.telsaria.cuba.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.testmode.TestViewsCreator;

import java.util.HashSet;

public class ExtViewRepositoryImpl extends ViewRepositoryImpl {

    @Override
    protected void init() {
        // The base initialization runs first, so the test view creator works on an already
        // initialized repository.
        super.init();
        TestViewsCreator.createTestViews(
                new TestViewsCreator.ViewHandler() {
                    @Override
                    public View retrieveView(MetaClass metaClass, String name) {
                        // Each lookup passes a new empty set as the third argument of
                        // retrieveView.
                        return ExtViewRepositoryImpl.this.retrieveView(metaClass, name, new HashSet<String>());
                    }

                    @Override
                    public void storeView(MetaClass metaClass, View view) {
                        ExtViewRepositoryImpl.this.storeView(metaClass, view);
                    }
                }
        );
    }

}
