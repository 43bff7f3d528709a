/*
 * Builds a suggestion text area on top of the source code editor loader. It first loads the
 * inherited editor attributes, then reads five optional extra attributes onto the component: word
 * wrap, minimum height, minimum and maximum lines, and a default text.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.components.SourceCodeEditor;
import com.telsaria.cuba.gui.xml.layout.loaders.SourceCodeEditorLoader;
import com.telsaria.thesis.web.gui.components.WebSuggestionTextArea;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ThesisSuggestionTextAreaLoader extends SourceCodeEditorLoader {

    /**
     * Creates the component under the suggestionTextArea name and sets its id. The cast to
     * SourceCodeEditor lets the inherited loading steps treat it as an editor.
     */
    public void createComponent() {
        resultComponent = (SourceCodeEditor) factory.create("suggestionTextArea");
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        // The base editor attributes load first. Each extra step casts to WebSuggestionTextArea,
        // so the factory must supply that class or a ClassCastException follows.
        super.loadComponent();

        loadWordWrap((WebSuggestionTextArea) resultComponent, element);
        loadMinHeight((WebSuggestionTextArea) resultComponent, element);
        loadMinLines((WebSuggestionTextArea) resultComponent, element);
        loadMaxLines((WebSuggestionTextArea) resultComponent, element);
        loadDefaultText((WebSuggestionTextArea) resultComponent, element);
    }

    protected void loadWordWrap(WebSuggestionTextArea component, Element element) {
        String wordWrap = element.attributeValue("wordWrap");
        if (!StringUtils.isEmpty(wordWrap)) {
            component.setWordWrap(Boolean.parseBoolean(wordWrap));
        }
    }

    protected void loadMinHeight(WebSuggestionTextArea component, Element element) {
        String minHeight = element.attributeValue("minHeight");
        // An absent or empty attribute leaves the component default untouched. A non-integer such
        // as 12px makes Integer.parseInt throw NumberFormatException, which ends loading of this
        // component; the same holds for minLines and maxLines.
        if (!StringUtils.isEmpty(minHeight)) {
            component.setMinHeight(Integer.parseInt(minHeight));
        }
    }

    protected void loadMinLines(WebSuggestionTextArea component, Element element) {
        String minLines = element.attributeValue("minLines");
        if (!StringUtils.isEmpty(minLines)) {
            component.setMinLines(Integer.parseInt(minLines));
        }
    }

    protected void loadMaxLines(WebSuggestionTextArea component, Element element) {
        String maxLines = element.attributeValue("maxLines");
        if (!StringUtils.isEmpty(maxLines)) {
            component.setMaxLines(Integer.parseInt(maxLines));
        }
    }

    protected void loadDefaultText(WebSuggestionTextArea component, Element element) {
        String defaultText = element.attributeValue("defaultText");
        // The value goes through loadResourceString, so it may be a message key as well as literal
        // text.
        if (!StringUtils.isEmpty(defaultText)) {
            component.setDefaultText(loadResourceString(defaultText));
        }
    }
}
