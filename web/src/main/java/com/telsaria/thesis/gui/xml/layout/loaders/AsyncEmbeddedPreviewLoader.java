/*
 * Loads an embedded previewer as the parent loader does, then schedules initAsyncFeatures as a
 * post-init task so it runs once the screen is built; the result must be an AsyncEmbeddedPreviewer
 * for the cast to succeed.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.thesis.gui.components.AsyncEmbeddedPreviewer;

public class AsyncEmbeddedPreviewLoader extends EmbeddedPreviewerLoader {

    @Override
    public void loadComponent() {
        super.loadComponent();

        getComponentContext().addPostInitTask((context, window) ->
                ((AsyncEmbeddedPreviewer) resultComponent).initAsyncFeatures()
        );
    }
}
