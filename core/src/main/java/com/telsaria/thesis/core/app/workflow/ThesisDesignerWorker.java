/*
 * Imports workflow designs and handles two kinds of stored XML. After the base import, a design
 * that still needs the 3.6 migration gets its notification matrix entries renamed, using pairs
 * supplied by ThesisWorkflowMigrationAPI. When deserializing, fromXML looks for a marker in the
 * XML: XML without it is read by a separately configured XStream instead of the base class reader.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.workflow.core.app.design.DesignerWorker;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignScript;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class ThesisDesignerWorker extends DesignerWorker {

    @Inject
    protected ThesisWorkflowMigrationAPI thesisWorkflowMigrationAPI;

    @Override
    public Design importDesign(byte[] zipBytes, Boolean isArchive) throws IOException, FileStorageException {
        Design design = super.importDesign(zipBytes, isArchive);

        // The migration only runs when the migration API reports that this imported design needs
        // it.
        if (thesisWorkflowMigrationAPI.isNeededMigration3_6(design)) {
           notificationMigration3_6(design);
        }
        return design;
    }

    protected void notificationMigration3_6(Design design) {
        List<Pair<String, String>> changing = thesisWorkflowMigrationAPI.getNotificationMigratePairs3_6();
        thesisWorkflowMigrationAPI.renameInDesignNotificationMatrix(changing, design);
    }

    @Override
    protected <T> T fromXML(Class clazz, String xml) {
        // XML containing serialization="custom"> goes to the base deserializer; anything else is
        // treated as the older format and read by the reflection-based XStream.
        if (isNewDesign(xml)) {
            return super.fromXML(clazz, xml);
        } else {
            XStream xStream = createXStreamForOldDesign();
            return (T) xStream.fromXML(xml);
        }
    }

    protected boolean isNewDesign(String xml) {
        return StringUtils.contains(xml.trim(), "serialization=\"custom\">");
    }

    protected XStream createXStreamForOldDesign() {
        CubaXStream xStream = new CubaXStream();
        // The priority of -10 makes the reflection converter a fallback for types that no other
        // registered converter handles.
        xStream.registerConverter(new ReflectionConverter(xStream.getMapper(), xStream.getReflectionProvider()), -10);
        // The "detached" field of Design and DesignScript is left out, so the old XML is read
        // without that field.
        xStream.omitField(Design.class, "detached");
        xStream.omitField(DesignScript.class, "detached");
        return xStream;
    }


}
