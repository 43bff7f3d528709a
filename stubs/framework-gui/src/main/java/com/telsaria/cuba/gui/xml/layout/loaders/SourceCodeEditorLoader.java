/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.SourceCodeEditor;

/** Loads a {@code SourceCodeEditor} element. */
public class SourceCodeEditorLoader extends AbstractFieldLoader<SourceCodeEditor> {

    @Override
    public void createComponent() {
        resultComponent = (SourceCodeEditor) factory.createComponent(SourceCodeEditor.NAME);
        loadId(resultComponent, element);
    }

}
