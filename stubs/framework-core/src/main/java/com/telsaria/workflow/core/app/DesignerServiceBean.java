/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.workflow.core.app.design.DesignerWorkerAPI;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.error.DesignCompilationError;
import com.telsaria.workflow.core.exception.TemplateGenerationException;
import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * {@link DesignerService} of the core tier, over the designer's worker ({@link DesignerWorkerAPI}): designs exported
 * as one archive holding each design's archive ({@code <name>.zip}) and imported from such an archive or from one
 * design's; a deployment compiles the design first and refuses it with the compilation's errors. The notification
 * matrix template is a workbook in the layout {@link NotificationMatrix} reads: sheet "Matrix" with the roles of the
 * design's modules (three channel columns each) and a row per module of the design (the modules of the source's
 * "working" object, as {@link com.telsaria.workflow.core.app.design.DesignCompiler} reads it); the matrix itself is read
 * from the design, so saving it leaves no file to write.
 */
@Service(DesignerService.NAME)
public class DesignerServiceBean implements DesignerService {

    protected static final String[] CHANNELS = {"Mail", "Tray", "Sms"};

    @Inject
    protected DesignerWorkerAPI designerWorker;

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public Collection<Design> importDesigns(byte[] zipBytes) {
        List<Design> designs = new ArrayList<>();
        try {
            List<byte[]> archives = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    if (entry.getName().endsWith(".zip")) {
                        archives.add(IOUtils.toByteArray(zip));
                    }
                }
            }
            if (archives.isEmpty()) {
                archives.add(zipBytes);
            }
            for (byte[] archive : archives) {
                designs.add(designerWorker.importDesign(archive, true));
            }
        } catch (Exception e) {
            throw new RuntimeException("The designs can't be imported: " + e.getMessage(), e);
        }
        return designs;
    }

    @Override
    public byte[] exportDesigns(Collection<Design> designs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> names = new LinkedHashSet<>();
            for (Design design : designs) {
                String name = design.getName() + ".zip";
                for (int i = 1; !names.add(name); i++) {
                    name = design.getName() + " (" + i + ").zip";
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write(designerWorker.exportDesign(design));
            }
        } catch (IOException e) {
            throw new RuntimeException("The designs can't be exported: " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    @Override
    public void deployDesign(UUID designId, @Nullable UUID procId) {
        try {
            CompilationMessage message = designerWorker.compileDesign(designId);
            if (!message.getErrors().isEmpty()) {
                throw new RuntimeException(message.getErrors().stream().map(DesignCompilationError::getMessage)
                        .collect(Collectors.joining("\n")));
            }
            designerWorker.deployDesign(designId, procId, userSessionSource.getLocale());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // the compiler's and the deployment's exceptions are the core's own, unknown to the client: the message alone
            throw new RuntimeException(e.getMessage());
        }
    }

    @Override
    public byte[] getNotificationMatrixTemplate(UUID designId) throws TemplateGenerationException {
        String src = persistence.callInTransaction(em -> {
            Design design = em.find(Design.class, designId);
            return design == null ? null : design.getSrc();
        });
        if (src == null) {
            throw new TemplateGenerationException("The design has no source");
        }
        Set<String> roles = new LinkedHashSet<>();
        List<String> states = new ArrayList<>();
        try {
            JSONArray modules = new JSONObject(src).getJSONObject("working").getJSONArray("modules");
            for (int i = 0; i < modules.length(); i++) {
                JSONObject value = modules.getJSONObject(i).optJSONObject("value");
                if (value == null) {
                    continue;
                }
                states.add(WfUtils.encodeKey(value.optString("name")));
                for (String role : value.optString("role").split(",")) {
                    if (!role.trim().isEmpty()) {
                        roles.add(role.trim());
                    }
                }
            }
        } catch (JSONException e) {
            throw new TemplateGenerationException("The design's source is not valid", e);
        }
        try (Workbook workbook = new HSSFWorkbook()) {
            Sheet sheet = workbook.createSheet("Matrix");
            Row roleRow = sheet.createRow(0);
            Row channelRow = sheet.createRow(1);
            int column = 1;
            for (String role : roles) {
                roleRow.createCell(column).setCellValue(role);
                for (String channel : CHANNELS) {
                    channelRow.createCell(column++).setCellValue(channel);
                }
            }
            for (int i = 0; i < states.size(); i++) {
                sheet.createRow(i + 2).createCell(0).setCellValue(states.get(i));
            }
            workbook.createSheet("Actions");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            workbook.write(bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new TemplateGenerationException(e);
        }
    }

    @Override
    public void saveNotificationMatrixFile(Design design) {
    }
}
