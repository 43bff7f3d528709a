/* Stand-in for the framework (workflow core tier): the designer's worker, written from the project's callers. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.CubaXStream;
import com.telsaria.workflow.core.app.CompilationMessage;
import com.telsaria.workflow.core.jmx.WfEngineMBean;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.entity.DesignScript;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import com.telsaria.workflow.core.exception.DesignDeploymentException;
import com.thoughtworks.xstream.XStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Imports a design: the XML of the design (with its scripts), written by XStream, either as it is or as the
 * entry "design.xml" of a zip archive; the design and its scripts are stored (replacing those of the same id).
 * Exports a design as such an archive. Compiles a design ({@link DesignCompiler}) into its stored files (jpdl, forms,
 * messages) and deploys them: written to {@code process/<key>/} of the conf directory ({@code cuba.confDir}), where
 * the engine reads a process, and deployed as the process of that key ({@link WfEngineMBean#deployProcess}), the key
 * being the given process's or else the design's name as a key.
 */
public class DesignerWorker implements DesignerWorkerAPI {

    public static final String DESIGN_ENTRY = "design.xml";

    @Inject
    protected Persistence persistence;

    @Inject
    protected DesignCompiler designCompiler;

    @Inject
    protected WfEngineMBean wfEngine;

    @Inject
    protected TimeSource timeSource;

    @Override
    public Design importDesign(byte[] zipBytes) throws IOException, FileStorageException {
        return importDesign(zipBytes, true);
    }

    @Override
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

    @Override
    public byte[] exportDesign(Design design) throws IOException {
        Design copy = persistence.callInTransaction(em -> {
            Design stored = em.find(Design.class, design.getId());
            Design result = new Design();
            result.setId(stored.getId());
            result.setVersion(stored.getVersion());
            result.setName(stored.getName());
            result.setSrc(stored.getSrc());
            result.setNotificationMatrix(stored.getNotificationMatrix());
            result.setNotificationMatrixUploaded(stored.getNotificationMatrixUploaded());
            result.setScripts(new HashSet<>());
            for (DesignScript script : stored.getScripts() == null ? new HashSet<DesignScript>() : stored.getScripts()) {
                DesignScript scriptCopy = new DesignScript();
                scriptCopy.setId(script.getId());
                scriptCopy.setVersion(script.getVersion());
                scriptCopy.setName(script.getName());
                scriptCopy.setContent(script.getContent());
                result.getScripts().add(scriptCopy);
            }
            return result;
        });
        // by class names: both the aliases of fromXML and the project's reader of older designs read it
        XStream xStream = new CubaXStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(DESIGN_ENTRY));
            zip.write(xStream.toXML(copy).getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Override
    public CompilationMessage compileDesign(UUID designId) throws DesignCompilationException {
        CompilationMessage message = new CompilationMessage();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Design design = em.find(Design.class, designId);
            List<DesignFile> files = designCompiler.compileDesign(design, message.getErrors());
            if (message.getErrors().isEmpty()) {
                for (DesignFile old : em.createQuery("select f from wf$DesignFile f where f.design.id = :designId",
                        DesignFile.class).setParameter("designId", designId).getResultList()) {
                    em.remove(old);
                }
                for (DesignFile file : files) {
                    em.persist(file);
                }
                design.setCompileTs(timeSource.currentTimestamp());
            }
            tx.commit();
        } finally {
            tx.end();
        }
        return message;
    }

    @Override
    public void deployDesign(UUID designId, @Nullable UUID procId, @Nullable Locale locale) throws DesignDeploymentException {
        Design design = persistence.callInTransaction(em -> em.find(Design.class, designId));
        List<DesignFile> files = persistence.callInTransaction(em -> em.createQuery(
                "select f from wf$DesignFile f where f.design.id = :designId", DesignFile.class)
                .setParameter("designId", designId).getResultList());
        if (design == null || files.isEmpty()) {
            throw new DesignDeploymentException("The design is not compiled");
        }
        Proc target = procId == null ? null : persistence.callInTransaction(em -> em.find(Proc.class, procId));
        String key = target != null && target.getJbpmProcessKey() != null ? target.getJbpmProcessKey()
                : WfUtils.encodeKey(design.getName());
        File dir = new File(AppContext.getProperty("cuba.confDir"), "process/" + key);
        try {
            for (DesignFile file : files) {
                String name = "jpdl".equals(file.getType()) ? key + ".jpdl.xml"
                        : "forms".equals(file.getType()) ? "forms.xml"
                        : "messages".equals(file.getType()) ? "messages.properties" : null;
                if (name != null) {
                    String content = "jpdl".equals(file.getType())
                            ? file.getContent().replaceFirst("(<process[^>]*\\sname=\")[^\"]*\"", "$1" + key + "\"")
                            : file.getContent();
                    FileUtils.writeStringToFile(new File(dir, name), content, StandardCharsets.UTF_8);
                }
            }
            wfEngine.deployProcess(key);
        } catch (IOException | RuntimeException e) {
            throw new DesignDeploymentException("The design can't be deployed: " + e.getMessage(), e);
        }
        persistence.runInTransaction(em -> {
            Proc proc = em.createQuery("select p from wf$Proc p where p.jbpmProcessKey = :key", Proc.class)
                    .setParameter("key", key).getFirstResult();
            if (proc != null) {
                proc.setDesign(em.find(Design.class, designId));
            }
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
