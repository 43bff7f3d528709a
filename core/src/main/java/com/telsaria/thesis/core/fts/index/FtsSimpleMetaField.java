/*
 * Plain FtsMetaField; the loader builds it with an inverse property's name as path.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;

public class FtsSimpleMetaField extends FtsMetaField {
    public FtsSimpleMetaField(String path, MetaClass fieldMetaClass) {
        super(path, fieldMetaClass);
    }
}
