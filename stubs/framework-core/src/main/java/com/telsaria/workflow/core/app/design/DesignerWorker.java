/* Stand-in for the framework (workflow core tier): the designer's worker, written from the project's callers. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignScript;
import com.thoughtworks.xstream.XStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;

import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Imports a design: the XML of the design (with its scripts), written by XStream, either as it is or as the
 * entry "design.xml" of a zip archive; the design and its scripts are stored (replacing those of the same id).
 */
public class DesignerWorker {

    public static final String DESIGN_ENTRY = "design.xml";

    @Inject
    protected Persistence persistence;

    public Design importDesign(byte[] zipBytes, Boolean isArchive) throws IOException, FileStorageException {
        String xml = BooleanUtils.isTrue(isArchive) ? readEntry(zipBytes, DESIGN_ENTRY)
                : new String(zipBytes, StandardCharsets.UTF_8);
        if (xml == null) {
            throw new IOException("No " + DESIGN_ENTRY + " in the design archive");
        }
        Design design = fromXML(Design.class, xml);
        return persistence.callInTransaction(em -> {
            Design merged = em.merge(design);
            if (design.getScripts() != null) {
                for (DesignScript script : design.getScripts()) {
                    script.setDesign(merged);
                    em.merge(script);
                }
            }
            return merged;
        });
    }

    protected String readEntry(byte[] zipBytes, String name) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (name.equals(entry.getName())) {
                    return IOUtils.toString(zip, StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    protected <T> T fromXML(Class clazz, String xml) {
        XStream xStream = new CubaXStream();
        xStream.alias("design", Design.class);
        xStream.alias("designScript", DesignScript.class);
        return (T) clazz.cast(xStream.fromXML(xml));
    }
}
