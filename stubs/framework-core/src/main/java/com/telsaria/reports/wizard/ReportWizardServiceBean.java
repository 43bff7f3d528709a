/* Stand-in for the framework (reports): the report wizard's service, written from the project's callers; not the maker's code. */
package com.telsaria.reports.wizard;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.reports.app.EntityTree;
import com.telsaria.reports.app.EntityTreeNode;
import com.telsaria.reports.app.service.ReportWizardService;
import com.telsaria.reports.entity.wizard.RegionProperty;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.reports.entity.wizard.TemplateFileType;
import com.telsaria.reports.exception.TemplateGenerationException;
import org.docx4j.XmlUtils;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * {@link ReportWizardService}: the entity tree of an entity (its properties, references followed three levels deep)
 * and a template for wizard data: per region a band (the region's band name, else "Band" and its number) whose
 * properties are {@code ${Band.path}} placeholders, a tabulated region as a table with a caption row and a row of
 * placeholders (the DOCX formatter repeats it per band row); DOCX and HTML.
 */
@Service(ReportWizardService.NAME)
public class ReportWizardServiceBean implements ReportWizardService {

    protected static final int MAX_DEPTH = 3;

    @Inject
    protected Metadata metadata;

    @Inject
    protected MetadataTools metadataTools;

    @Inject
    protected MessageTools messageTools;

    @Override
    public EntityTree buildEntityTree(MetaClass metaClass) {
        EntityTreeNode root = metadata.create(EntityTreeNode.class);
        root.setName(metaClass.getName());
        root.setLocalizedName(messageTools.getEntityCaption(metaClass));
        root.setWrappedMetaClass(metaClass);
        addChildren(root, metaClass, 1);
        EntityTree tree = new EntityTree();
        tree.setEntityTreeRootNode(root);
        return tree;
    }

    protected void addChildren(EntityTreeNode parent, MetaClass metaClass, int depth) {
        for (MetaProperty property : metaClass.getProperties()) {
            if (metadataTools.isSystem(property)) {
                continue;
            }
            EntityTreeNode node = metadata.create(EntityTreeNode.class);
            node.setName(property.getName());
            node.setLocalizedName(messageTools.getPropertyCaption(property));
            node.setWrappedMetaProperty(property);
            node.setParent(parent);
            if (property.getRange().isClass()) {
                node.setWrappedMetaClass(property.getRange().asClass());
                if (depth < MAX_DEPTH) {
                    addChildren(node, property.getRange().asClass(), depth + 1);
                }
            }
            parent.getChildren().add(node);
        }
    }

    @Override
    public byte[] generateTemplate(ReportData reportData, TemplateFileType templateFileType) throws TemplateGenerationException {
        switch (templateFileType) {
            case DOCX:
                return docx(reportData);
            case HTML:
                return html(reportData).getBytes(StandardCharsets.UTF_8);
            default:
                // Only DOCX and HTML templates are made here, and any other file type throws,
                // whereas the framework's wizard service also generates templates of its other
                // types, XLSX among them.
                throw new TemplateGenerationException("No template of type " + templateFileType + " is made");
        }
    }

    protected String bandName(ReportRegion region, int index) {
        return region.getBandNameFromReport() != null ? region.getBandNameFromReport() : "Band" + (index + 1);
    }

    /** The property's path from the region's root node. */
    protected String path(ReportRegion region, RegionProperty property) {
        StringBuilder path = new StringBuilder();
        for (EntityTreeNode node = property.getEntityTreeNode();
             node != null && node != region.getRegionPropertiesRootNode() && node.getParent() != null;
             node = node.getParent()) {
            path.insert(0, path.length() == 0 ? node.getName() : node.getName() + ".");
        }
        return path.toString();
    }

    protected String caption(RegionProperty property) {
        return property.getEntityTreeNode() == null ? "" : property.getEntityTreeNode().getLocalizedName();
    }

    protected byte[] docx(ReportData reportData) throws TemplateGenerationException {
        try {
            WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
            MainDocumentPart part = pkg.getMainDocumentPart();
            if (reportData.getName() != null) {
                part.addParagraphOfText(reportData.getName());
            }
            List<ReportRegion> regions = reportData.getReportRegions();
            for (int i = 0; i < regions.size(); i++) {
                ReportRegion region = regions.get(i);
                String band = bandName(region, i);
                List<RegionProperty> properties = region.getRegionProperties();
                if (Boolean.TRUE.equals(region.getIsTabulatedRegion()) && !properties.isEmpty()) {
                    Tbl table = TblFactory.createTable(2, properties.size(), 9000 / properties.size());
                    Tr header = (Tr) table.getContent().get(0);
                    Tr row = (Tr) table.getContent().get(1);
                    for (int c = 0; c < properties.size(); c++) {
                        setCell(part, header, c, caption(properties.get(c)));
                        setCell(part, row, c, "${" + band + "." + path(region, properties.get(c)) + "}");
                    }
                    part.getContent().add(table);
                } else {
                    for (RegionProperty property : properties) {
                        part.addParagraphOfText(caption(property) + ": ${" + band + "." + path(region, property) + "}");
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            pkg.save(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new TemplateGenerationException(e);
        }
    }

    protected void setCell(MainDocumentPart part, Tr row, int column, String text) {
        Tc cell = (Tc) XmlUtils.unwrap(row.getContent().get(column));
        cell.getContent().clear();
        cell.getContent().add(part.createParagraphOfText(text));
    }

    protected String html(ReportData reportData) {
        StringBuilder html = new StringBuilder("<html><body>\n");
        if (reportData.getName() != null) {
            html.append("<h1>").append(escape(reportData.getName())).append("</h1>\n");
        }
        List<ReportRegion> regions = reportData.getReportRegions();
        for (int i = 0; i < regions.size(); i++) {
            ReportRegion region = regions.get(i);
            String band = bandName(region, i);
            if (Boolean.TRUE.equals(region.getIsTabulatedRegion())) {
                html.append("<table border=\"1\">\n<tr>");
                for (RegionProperty property : region.getRegionProperties()) {
                    html.append("<th>").append(escape(caption(property))).append("</th>");
                }
                html.append("</tr>\n<tr>");
                for (RegionProperty property : region.getRegionProperties()) {
                    html.append("<td>${").append(band).append('.').append(path(region, property)).append("}</td>");
                }
                html.append("</tr>\n</table>\n");
            } else {
                for (RegionProperty property : region.getRegionProperties()) {
                    html.append("<p>").append(escape(caption(property))).append(": ${").append(band).append('.')
                            .append(path(region, property)).append("}</p>\n");
                }
            }
        }
        return html.append("</body></html>\n").toString();
    }

    protected String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
