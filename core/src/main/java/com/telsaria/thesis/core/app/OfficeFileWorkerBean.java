/*
 * Composes an office file's displayed name. The name is built from the volume caption and number,
 * the nomenclature name and the nomenclature years. The years come from all of the file's
 * nomenclature relations, sorted by the comparator bean, or from the given nomenclature when the
 * file has none. When the nomenclature has an index, the name part is wrapped in parentheses. The
 * result is then laid out by the thesis.officeFile.namePattern property, where {0} is the name
 * part and {1} is the index followed by a space. For example, index "01-05", name "Orders", volume
 * 2 and the default pattern "{1}{0}" give "01-05 (" + caption + "2-Orders" + years + ")". A null
 * nomenclature clears the name to an empty string.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.entity.comparators.OfficeFileNomenclatureRelationComparator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component("docflow_OfficeFileWorker")
public class OfficeFileWorkerBean implements OfficeFileWorker {

    @Override
    public void updateDisplayedName(OfficeFile officeFile, OfficeFileNomenclature nomenclature) {
        List<OfficeFileNomenclatureRelation> officeFileNomenclatureRelations =
                officeFile.getNomenclatures();

        if (nomenclature != null) {
            Messages messages = AppBeans.get(Messages.NAME);

            String index = StringUtils.isEmpty(nomenclature.getIndex()) ? "" : nomenclature.getIndex() + " ";
            String displayedName = nomenclature.getName();

            // The file's own relations take precedence, so the given nomenclature's year is used
            // only when the file has no relations yet.
            if (CollectionUtils.isNotEmpty(officeFileNomenclatureRelations))
                displayedName += yearNameAddition(officeFileNomenclatureRelations);
            else displayedName += yearNameAddition(nomenclature);

            displayedName = messages.getMessage(OfficeFile.class, "OfficeFile.volumeNoCaption")
                    + officeFile.getVolumeNo() + "-" + displayedName;

            // Parentheses are added only when an index is present, so they separate the index from
            // the name part.
            if (!index.isEmpty())
                displayedName = "(" + displayedName + ")";

            String pattern = AppContext.getProperty("thesis.officeFile.namePattern");
            if (StringUtils.isBlank(pattern))
                pattern = "{1}{0}";
            MessageFormat fmt = new MessageFormat(pattern);

            officeFile.setDisplayedName(fmt.format(new Object[] {displayedName, index}));
        } else {
            officeFile.setDisplayedName("");
        }
    }

    /**
     * Sorts a copy, leaving the entity's relation list untouched, and joins the years with ", ".
     * The trailing separator is then removed, so two relations give " " + firstYear + ", " +
     * secondYear. Every relation must have a nomenclature with a year, otherwise toString fails.
     */
    protected String yearNameAddition(List<OfficeFileNomenclatureRelation> officeFileNomenclatureRelations) {
        List<OfficeFileNomenclatureRelation> sortedRelations
                = new ArrayList<>(officeFileNomenclatureRelations);

        sortedRelations.sort(AppBeans.get(OfficeFileNomenclatureRelationComparator.class));

        StringBuilder builder = new StringBuilder();
        for (OfficeFileNomenclatureRelation relation : sortedRelations)
            builder.append(relation.getNomenclature().getYear().toString()).append(", ");
        if (builder.length() > 2)
            builder.delete(builder.length() - 2, builder.length());

        return " " + builder.toString();
    }

    /**
     * Single-year form used when the file has no relations; the nomenclature's year must be set.
     */
    protected String yearNameAddition(OfficeFileNomenclature nomenclature) {
        return " " + nomenclature.getYear().toString();
    }
}
