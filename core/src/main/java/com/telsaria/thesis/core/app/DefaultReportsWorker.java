/*
 * Contract for the default report mappings to document types and document kinds, and for assigning
 * default reports to a list of doc kinds.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.entity.DocKind;

import java.util.List;
import java.util.Map;

public interface DefaultReportsWorker {

    String NAME = "thesis_DefaultReportsWorker";

    Map<MetaClass, List<String>> getReportsToDocTypes();

    Map<String, List<String>> getReportsToDocKinds();

    void setDefaultReportsToDocKind(List<DocKind> docKind);
}
