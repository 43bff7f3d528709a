/*
 * Drives the reports screens as a user would, through the admin's window manager from
 * WebScreensTestSupport.loginAdmin and its shared static context. Each test commits its own
 * entities under UUID-suffixed names, opens a screen by its window id and fires actions by their
 * ids. It then reads the outcome from the browser's datasource, a lookup's options or the file
 * handed to the page. The report runs end in openedResources, which pulls the page's queued
 * StreamResources out by reflection, and documentXml, which unzips word/document.xml from the
 * first of them. lastOpened takes the last entry of the manager's open windows as the one the
 * preceding action opened.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportOutputType;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.reports.entity.wizard.RegionProperty;
import com.telsaria.reports.entity.wizard.ReportData;
import com.telsaria.reports.entity.wizard.ReportRegion;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.gui.report.browse.TsReportBrowser;
import com.telsaria.thesis.gui.report.run.TsInputParametersWindow;
import com.telsaria.thesis.gui.report.wizard.TsReportWizardCreator;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.diagramreports.DiagramReportsWindow;
import com.vaadin.event.LayoutEvents;
import com.vaadin.server.Page;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reports screen (report$Report.browse): a report made there with the report wizard (an organization's
 * name) is run for an organization chosen in its parameters window, and its DOCX is handed to the browser (a report
 * for a list of entities for the organizations checked there, each printed); the
 * diagram reports screen (thesis$DiagramReports) lists the reports whose default template gives a diagram.
 */
class ReportScreensTest extends WebScreensTestSupport {

    /**
     * The organization is committed before the wizard opens, so the run's parameters window can
     * offer it among its loaded options.
     */
    @Test
    void aReportMadeWithTheWizardRunsIntoADocxForTheChosenEntity() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Organization organization = metadata.create(Organization.class);
        // A UUID in the name makes the text unique, so the later contains check on the document
        // can only match this organization.
        organization.setName("Reported " + UUID.randomUUID());
        context.getBean(DataManager.NAME, DataManager.class).commit(organization);

        // The browse screen is opened in a new tab; later steps act on its reportsTable and read
        // its reportsDs.
        Window browser = windowManager.openWindow(windowConfig.getWindowInfo("report$Report.browse"),
                WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(TsReportBrowser.class, browser);
        Table<Report> reportsTable = (Table<Report>) browser.getComponentNN("reportsTable");

        // the wizard: name and entity, a region of the entity's properties, save
        reportsTable.getActionNN("wizard").actionPerform(null);
        // The wizard is taken to be the newest of the open windows, right after the wizard action
        // ran.
        Window wizard = lastOpened(windowManager);
        assertInstanceOf(TsReportWizardCreator.class, wizard);
        String name = "Organization card " + UUID.randomUUID();
        ((TextField) wizard.getComponentNN("reportName")).setValue(name);
        ((LookupField) wizard.getComponentNN("entity")).setValue(metadata.getClassNN(Organization.class));
        // With name and entity set, fwd moves the wizard on to the step that holds regionsTable.
        wizard.getActionNN("fwd").actionPerform(null);
        Table<?> regionsTable = (Table<?>) wizard.getComponentNN("regionsTable");
        // addRegion puts one region into the regions datasource, and the cell below is generated
        // for that first item.
        regionsTable.getActionNN("addRegion").actionPerform(null);
        // one column of the region's properties, TsRegionsStepFrame's: a click on a property selects the region
        assertEquals(2, regionsTable.getColumns().size());
        // The cell comes from the Vaadin 7 table's column generator, so the CUBA table is
        // unwrapped to reach it.
        com.vaadin.v7.ui.Table vTable = regionsTable.unwrap(com.vaadin.v7.ui.Table.class);
        Object columnId = regionsTable.getColumn("regionsGeneratedColumn").getId();
        // The cell is generated for the first region's item id, as the table would render it, so
        // its click listeners can be reached without a browser.
        VerticalLayout cell = (VerticalLayout) vTable.getColumnGenerator(columnId)
                .generateCell(vTable, regionsTable.getDatasource().getItemIds().iterator().next(), columnId);
        // The event's source is the whole cell, and both its clicked and its child component are
        // the cell's component at index 1.
        LayoutEvents.LayoutClickEvent click = new LayoutEvents.LayoutClickEvent(cell, new MouseEventDetails(),
                cell.getComponent(1), cell.getComponent(1));
        // Each LayoutClickListener on the cell gets the event directly; nothing else delivers
        // clicks in this test.
        cell.getListeners(LayoutEvents.LayoutClickEvent.class)
                .forEach(l -> ((LayoutEvents.LayoutClickListener) l).layoutClick(click));
        // A non-null single selection shows that the click selected the region.
        assertNotNull(regionsTable.getSingleSelected());
        // A second fwd leads to the step whose save button stores the report.
        wizard.getActionNN("fwd").actionPerform(null);
        ((Button) wizard.getComponentNN("save")).getAction().actionPerform(null);

        // run from the list: the parameters window asks for the organization
        CollectionDatasource<Report, UUID> reportsDs = browser.getDsContext().get("reportsDs");
        // The saved report is found by its unique name among the browser's reportsDs items; null
        // would fail the next assertion.
        Report report = reportsDs.getItems().stream()
                .filter(r -> name.equals(r.getName())).findFirst().orElse(null);
        assertNotNull(report);
        // runReport acts on the table's selection, so the report is selected first.
        reportsTable.setSelected(report);
        reportsTable.getActionNN("runReport").actionPerform(null);
        Window parameters = lastOpened(windowManager);
        assertInstanceOf(TsInputParametersWindow.class, parameters);
        // The parameter field named entity lives inside the inputParametersFrame frame, not on the
        // window itself.
        LookupField<Organization> entity = ((Frame) parameters.getComponentNN("inputParametersFrame")).getComponentNN("entity");
        // The option is matched by id among the lookup's own loaded items; if no item matches, the
        // field gets null.
        entity.setValue(entity.getOptionsList().stream()
                .filter(o -> o.getId().equals(organization.getId())).findFirst().orElse(null));
        ((TsInputParametersWindow) parameters).printReport();

        // The first resource queued on the current UI's page is taken as the printed report.
        String document = documentXml(openedResources(UI.getCurrent()).get(0));
        // The whole document text is passed as the failure message, so a miss shows what was
        // printed.
        assertTrue(document.contains(organization.getName()), document);
    }

    /**
     * This test follows the same path as the first, but the wizard builds a list-of-entities
     * report and the run selects several organizations.
     */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void aListReportMadeWithTheWizardPrintsEachCheckedEntity() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        List<String> names = new ArrayList<>();
        // Two organizations are committed, so the document has to print more than one checked
        // entity.
        for (int i = 0; i < 2; i++) {
            Organization organization = metadata.create(Organization.class);
            organization.setName("Listed " + UUID.randomUUID());
            context.getBean(DataManager.NAME, DataManager.class).commit(organization);
            names.add(organization.getName());
        }
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("report$Report.browse"), WindowManager.OpenType.NEW_TAB);
        Table<Report> reportsTable = (Table<Report>) browser.getComponentNN("reportsTable");
        reportsTable.getActionNN("wizard").actionPerform(null);
        Window wizard = lastOpened(windowManager);
        String name = "Organizations " + UUID.randomUUID();
        ((TextField) wizard.getComponentNN("reportName")).setValue(name);
        ((LookupField) wizard.getComponentNN("entity")).setValue(metadata.getClassNN(Organization.class));
        ((OptionsGroup) wizard.getComponentNN("reportTypeOptionGroup")).setValue(ReportData.ReportType.LIST_OF_ENTITIES);
        // The report type is chosen before fwd, on the same step as the name and entity.
        wizard.getActionNN("fwd").actionPerform(null);
        ((Table) wizard.getComponentNN("regionsTable")).getActionNN("addRegion").actionPerform(null);
        // No region is clicked here before moving on to the save step.
        wizard.getActionNN("fwd").actionPerform(null);
        ((Button) wizard.getComponentNN("save")).getAction().actionPerform(null);

        CollectionDatasource<Report, UUID> reportsDs = browser.getDsContext().get("reportsDs");
        // orElseThrow fails the test with NoSuchElementException if the saved report is not in the
        // datasource.
        reportsTable.setSelected(reportsDs.getItems().stream().filter(r -> name.equals(r.getName())).findFirst().orElseThrow());
        reportsTable.getActionNN("runReport").actionPerform(null);
        Window parameters = lastOpened(windowManager);
        // The list parameter is an options group whose value is a collection of organizations.
        OptionsGroup<Collection<Organization>, Organization> entities =
                ((Frame) parameters.getComponentNN("inputParametersFrame")).getComponentNN("entities");
        // Only the options named like the two committed organizations are checked, out of all the
        // options offered; they are collected into a set for the group's collection value.
        entities.setValue(entities.getOptionsList().stream().filter(o -> names.contains(o.getName()))
                .collect(Collectors.toSet()));
        ((TsInputParametersWindow) parameters).printReport();

        String document = documentXml(openedResources(UI.getCurrent()).get(0));
        // Both names must appear in the one document.
        assertTrue(document.contains(names.get(0)) && document.contains(names.get(1)), document);
    }

    /**
     * A report whose default template outputs DOC is committed, then the diagram reports lookup is
     * checked to leave it out.
     */
    @Test
    void theDiagramReportsScreenOpensAndListsNoReportOfAnotherOutput() throws Exception {
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Metadata metadata = context.getBean(Metadata.NAME, Metadata.class);
        Report report = metadata.create(Report.class);
        report.setName("Printed " + UUID.randomUUID());
        // The template is linked to the report both ways, through setReport and the report's
        // templates list, and is also made the default template.
        ReportTemplate template = metadata.create(ReportTemplate.class);
        template.setReport(report);
        template.setName("printed.doc");
        template.setReportOutputType(ReportOutputType.DOC);
        report.getTemplates().add(template);
        report.setDefaultTemplate(template);
        context.getBean(DataManager.NAME, DataManager.class).commit(report);

        Window window = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("thesis$DiagramReports"), WindowManager.OpenType.NEW_TAB);
        assertInstanceOf(DiagramReportsWindow.class, window);
        // The options list of reportsLookup is what the screen offers; each is cast to Report for
        // the id comparison.
        List<?> options = ((LookupPickerField<?>) window.getComponentNN("reportsLookup")).getOptionsList();
        assertTrue(options.stream().noneMatch(r -> ((Report) r).getId().equals(report.getId())));
    }

    /** The wizard's entities and a Task region's properties read captions, none its bare name. */
    @Test
    void theWizardsEntitiesAndATaskRegionsPropertiesHaveCaptions() throws Exception {
        // Offenders from both checks are gathered in one list, so a single failure names all of
        // them.
        ThesisWebWindowManagerImpl windowManager = WebScreensTestSupport.loginAdmin(context);
        Window browser = windowManager.openWindow(context.getBean(WindowConfig.NAME, WindowConfig.class)
                .getWindowInfo("report$Report.browse"), WindowManager.OpenType.NEW_TAB);
        ((Table<?>) browser.getComponentNN("reportsTable")).getActionNN("wizard").actionPerform(null);
        Window wizard = lastOpened(windowManager);
        LookupField<MetaClass> entity = wizard.getComponentNN("entity");
        // The option map's keys are the captions; the backreference matches a caption whose
        // parenthesized part repeats the text before it, e.g. "Task (Task)" matches but "Task
        // (tm$Task)" does not.
        List<String> bare = entity.getOptionsMap().entrySet().stream().map(Map.Entry::getKey)
                .filter(caption -> caption.matches("(.*) \\(\\1\\)")).collect(Collectors.toList());
        // Task is chosen so that the region added on the next step is built from Task's
        // properties.
        entity.setValue(context.getBean(Metadata.NAME, Metadata.class).getClassNN(Task.class));
        wizard.getActionNN("fwd").actionPerform(null);
        Table<?> regionsTable = (Table<?>) wizard.getComponentNN("regionsTable");
        regionsTable.getActionNN("addRegion").actionPerform(null);
        // The first item of the regions datasource is the region addRegion just added.
        ReportRegion region = (ReportRegion) regionsTable.getDatasource().getItems().iterator().next();
        for (RegionProperty property : region.getRegionProperties()) {
            // A localized name equal to the property's name counts as a property without a
            // caption.
            if (property.getEntityTreeNode().getLocalizedName().equals(property.getEntityTreeNode().getName()))
                bare.add(property.getEntityTreeNode().getName());
        }
        // Comparing with an empty list makes a failure print every bare name that was found.
        assertEquals(List.of(), bare);
    }

    /**
     * The open windows are copied into a list so the last can be taken by index; with none open,
     * get(-1) throws IndexOutOfBoundsException.
     */
    static Window lastOpened(ThesisWebWindowManagerImpl windowManager) {
        List<Window> windows = new ArrayList<>(windowManager.getOpenWindows());
        return windows.get(windows.size() - 1);
    }

    /** The resources the page was told to open (Vaadin keeps them until the browser fetches them). */
    static List<StreamResource> openedResources(UI ui) throws Exception {
        // Page keeps the resources to open in the private field openList, so it is read by
        // reflection.
        Field openList = Page.class.getDeclaredField("openList");
        openList.setAccessible(true);
        List<StreamResource> result = new ArrayList<>();
        // Each entry holds its resource in a private field named resource, which is cast to
        // StreamResource, so any other kind of resource would throw ClassCastException.
        for (Object open : (List<?>) openList.get(ui.getPage())) {
            Field resource = open.getClass().getDeclaredField("resource");
            resource.setAccessible(true);
            result.add((StreamResource) resource.get(open));
        }
        return result;
    }

    /**
     * The file name is checked before its contents: for "card.docx", lastIndexOf('.') + 1 points
     * past the dot and gives "docx", and a name without a dot gives the whole name.
     */
    static String documentXml(StreamResource resource) throws Exception {
        assertEquals("docx", resource.getFilename().substring(resource.getFilename().lastIndexOf('.') + 1));
        // A DOCX file is a zip archive, so the stream is scanned entry by entry for the main
        // document part.
        try (InputStream in = resource.getStreamSource().getStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if ("word/document.xml".equals(e.getName())) {
                    // On a ZipInputStream, readAllBytes reads only the current entry, here
                    // word/document.xml.
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        // Without that entry the result is empty, so the callers' contains checks fail.
        return "";
    }
}
