/*
 * Orders office file nomenclature relations by the year of their nomenclature, earliest first. It
 * is a Spring bean with prototype scope, so each lookup by its name gets a new instance.
 */
package com.telsaria.thesis.core.entity.comparators;

import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;

import java.util.Comparator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component(OfficeFileNomenclatureRelationComparator.NAME)
@Scope("prototype")
public class OfficeFileNomenclatureRelationComparator implements Comparator<OfficeFileNomenclatureRelation> {
    public static final String NAME = "thesis_OfficeFileNomenclatureRelationComparator";

    @Override
    public int compare(OfficeFileNomenclatureRelation o1, OfficeFileNomenclatureRelation o2) {
        // Equal years compare as 0, so their order depends on the sorting algorithm.
        return Integer.compare(o1.getNomenclature().getYear(), o2.getNomenclature().getYear());
    }
}
