/*
 * Starts the core test context, logs in as admin, and commits a card with a unique description. It
 * then builds an in-memory report of three bands over a DOCX template generated with docx4j and
 * runs it twice through the reporting bean. The first run checks the root paragraph, one row in
 * each band table, and the card id among the document's custom properties. The second run swaps
 * the login parameter for one that matches no user and expects the user table to lose its row
 * while the card table keeps it. The security context set at login is cleared after the test.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.reports.entity.BandDefinition;
import com.telsaria.reports.entity.DataSet;
import com.telsaria.reports.entity.DataSetType;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.entity.ReportRunParams;
import com.telsaria.reports.entity.ReportTemplate;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.filepropertyformatters.AbstractPropertyFormatter;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.yarg.reporting.ReportOutputDocument;
import com.telsaria.yarg.structure.ReportOutputType;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.model.table.TblFactory;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A card's print form run by the reporting bean on a card given here, its DOCX read back. */
class ThesisReportingBeanTest {

    @AfterEach
    void logout() {
        // Drops the admin session bound at login, so later tests on this thread do not run as
        // admin.
        AppContext.setSecurityContext(null);
    }

    @Test
    void printFormOfACardHoldsItsValuesQueriedRowsAndTheCardId() throws Exception {
        // The context is started first because every AppBeans lookup below depends on it.
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        // The admin session is bound to the thread, so the card commit and both report runs happen
        // as that user.
        AppContext.setSecurityContext(new SecurityContext(session));

        Card card = new Card();
        // A random UUID makes the description unique, so the printed text cannot match another
        // card in the database.
        card.setDescription("Contract " + UUID.randomUUID());
        // The card is committed in its own transaction before the report runs, so the native SQL
        // band can find its WF_CARD row.
        AppBeans.<Persistence>get(Persistence.NAME).runInTransaction(em -> em.persist(card));

        Report report = new Report();
        report.setName("Print form");
        // The root band's SINGLE data set has no query text. It is expected to print
        // ${Root.description} from the card passed as the "entity" parameter.
        report.getBands().add(band("Root", 0, dataSet(DataSetType.SINGLE, null)));
        // Only the aliased login column is used by the template; the second selected column has no
        // placeholder.
        report.getBands().add(band("Users", 1, dataSet(DataSetType.JPQL,
                "select u.login as login, u.name from sec$User u where u.login = :login")));
        // The description is aliased as text to match ${Cards.text}. The card bound to :entity
        // must resolve to its id for this native query to find the row.
        report.getBands().add(band("Cards", 2, dataSet(DataSetType.SQL,
                "select c.description as text from WF_CARD c where c.ID = :entity")));
        ReportTemplate template = new ReportTemplate();
        template.setName("print-form.docx");
        template.setContent(template());
        report.setDefaultTemplate(template);

        Map<String, Object> params = new HashMap<>();
        params.put("entity", card);
        params.put("login", "admin");
        // The bean is fetched by name and cast to ThesisReportingBean through the generic call. A
        // bean of another type under that name would raise ClassCastException here.
        ThesisReportingBean reportingBean = AppBeans.get("report_ReportingBean");
        ReportOutputDocument document = reportingBean.createReportDocument(
                new ReportRunParams().setReport(report).setParams(params));

        assertEquals(ReportOutputType.docx, document.getReportOutputType());
        WordprocessingMLPackage result = WordprocessingMLPackage.load(new ByteArrayInputStream(document.getContent()));
        MainDocumentPart part = result.getMainDocumentPart();
        // The body holds the paragraph, then the Users table, then the Cards table, in the order
        // template() added them. The first element must read "Card Contract <uuid>".
        assertEquals("Card " + card.getDescription(), text(part.getContent().get(0)));
        // The table's single template row is printed once per query result: one user, one row.
        assertEquals(List.of("admin"), rows(part.getContent().get(1)));
        assertEquals(List.of(card.getDescription()), rows(part.getContent().get(2)));
        // the bean puts the card's id into the editable document's custom properties
        assertEquals(card.getId().toString(), result.getDocPropsCustomPart()
                .getProperty(AbstractPropertyFormatter.THESIS_CARD_ID).getLpwstr());

        // a band whose query selects nothing prints no row (the project's extractor adds no empty row)
        params.put("login", "nobody-" + UUID.randomUUID());
        // Reuses the same report and parameter map; only "login" differs from the first run.
        document = reportingBean.createReportDocument(new ReportRunParams().setReport(report).setParams(params));
        part = WordprocessingMLPackage.load(new ByteArrayInputStream(document.getContent())).getMainDocumentPart();
        // The user query selects nothing, so the table has no rows at all, not even a blank one.
        assertEquals(List.of(), rows(part.getContent().get(1)));
        assertEquals(List.of(card.getDescription()), rows(part.getContent().get(2)));
    }

    /**
     * Adds the data set to the band and also sets the data set's back-reference, so both sides of
     * the link agree.
     */
    private static BandDefinition band(String name, int position, DataSet dataSet) {
        BandDefinition band = new BandDefinition();
        band.setName(name);
        band.setPosition(position);
        band.getDataSets().add(dataSet);
        dataSet.setBandDefinition(band);
        return band;
    }

    /**
     * Every data set, including the JPQL and SQL ones, names "entity" as its entity parameter.
     * text is null for the SINGLE data set.
     */
    private static DataSet dataSet(DataSetType type, String text) {
        DataSet dataSet = new DataSet();
        dataSet.setType(type);
        dataSet.setText(text);
        dataSet.setEntityParamName("entity");
        return dataSet;
    }

    /** "Card ${Root.description}" and two tables of a one-cell row, "${Users.login}" and "${Cards.text}". */
    private static byte[] template() throws Exception {
        // The document is built in memory and saved to bytes, so no template file is needed.
        WordprocessingMLPackage pkg = WordprocessingMLPackage.createPackage();
        MainDocumentPart part = pkg.getMainDocumentPart();
        part.addParagraphOfText("Card ${Root.description}");
        for (String alias : new String[]{"${Users.login}", "${Cards.text}"}) {
            // One row and one cell, 4000 twips wide. Each placeholder gets its own table, so its
            // row repeats independently.
            Tbl table = TblFactory.createTable(1, 1, 4000);
            // Content may be wrapped in a JAXBElement, which is why the cell is unwrapped before
            // the cast.
            Tc cell = (Tc) XmlUtils.unwrap(((Tr) table.getContent().get(0)).getContent().get(0));
            // The empty paragraph the table factory puts in the cell is removed, so the cell holds
            // only the placeholder.
            cell.getContent().clear();
            // createParagraphOfText builds a paragraph without adding it to the document body,
            // unlike addParagraphOfText.
            cell.getContent().add(part.createParagraphOfText(alias));
            part.getContent().add(table);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pkg.save(out);
        return out.toByteArray();
    }

    /**
     * Returns one string per table row, joining all its text nodes; a row without text yields an
     * empty string.
     */
    private static List<String> rows(Object table) {
        List<String> rows = new ArrayList<>();
        for (Object row : ((Tbl) XmlUtils.unwrap(table)).getContent()) {
            rows.add(text(XmlUtils.unwrap(row)));
        }
        return rows;
    }

    /**
     * Gathers every Text element under the node in document order and joins them with no
     * separator, so text split across several runs reads as one string.
     */
    private static String text(Object node) {
        ClassFinder finder = new ClassFinder(Text.class);
        new TraversalUtil(node, finder);
        StringBuilder sb = new StringBuilder();
        for (Object text : finder.results) {
            sb.append(((Text) text).getValue());
        }
        return sb.toString();
    }
}
