/*
 * A deprecated static facade with no state. Each method looks up a bean through AppBeans on every
 * call and passes its arguments on unchanged. Template copying goes to DocumentCopySupport.
 * Opening the editor or creator, adding table columns and trimming collections go to
 * DocumentTools.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.gui.app.DocumentCopySupport;
import com.telsaria.thesis.web.ui.tools.DocumentTools;

import java.util.Collection;
import java.util.Map;

/**
 * @deprecated use {@link com.telsaria.thesis.web.ui.tools.DocumentTools}
 */
@Deprecated
public class DocflowHelper {

    /**
     * Uses the copy overload that also takes an office document kind.
     */
    public static Doc createDocumentFromTemplate(Doc template, DocOfficeDocKind docOfficeDocKind) {
        return AppBeans.get(DocumentCopySupport.class).createDocumentFromTemplate(template, docOfficeDocKind);
    }

    public static DocCreatorWindow createDocEditorOrDocCreator(Map<String, Object> params) {
        return AppBeans.get(DocumentTools.class).createDocEditorOrDocCreator(params);
    }

    public static void addCategoryAttrsGeneratedColumns(Table table) {
        AppBeans.get(DocumentTools.class).addCategoryAttrsGeneratedColumns(table);
    }

    public static Collection convertToListAndTrim(Collection collection) {
        return AppBeans.get(DocumentTools.class).convertToListAndTrim(collection);
    }

    public static void addAttachmentsColumn(Table table) {
        AppBeans.get(DocumentTools.class).addAttachmentsColumn(table);
    }

    public static void addForPortalAttachmentsColumn(Table table) {
        AppBeans.get(DocumentTools.class).addForPortalAttachmentsColumn(table);
    }

}
