/*
 * Tests the Excel export action against a real web table. Before each test a Spring context
 * holding metadata, its tools and messages is set into AppContext, and after each test it is
 * removed again, so the table and the datasource can resolve the User meta-class. The test fills a
 * datasource with two users and binds it to a two-column table with one column collapsed. It runs
 * the action with a proxy display that records what it is asked to show, then reads the recorded
 * provider's stream as an XLS workbook and checks the header and the rows of the first sheet.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebTable;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The Excel button of a list: the rows of the table, its shown columns, as an XLS file handed to the download. */
class ThesisExcelActionTest {

    /**
     * Rebuilt before each test and closed in tearDown once AppContext has let go of it.
     */
    private AnnotationConfigApplicationContext context;
    /**
     * Set by the proxy display when the action calls show with a data provider; it stays null
     * otherwise, which assertNotNull catches.
     */
    private ExportDataProvider exported;
    private String exportedName;
    private ExportFormat exportedFormat;

    @BeforeEach
    void setUp() {
        // One metadata instance backs both the Metadata bean and the MetadataTools bean, so the
        // tools see the same classes.
        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(MetadataTools.NAME, MetadataTools.class, metadata::getTools);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.refresh();
        // Set after refresh and before any component or datasource is built, since they look their
        // beans up through AppContext.
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        // Cleared before the context is closed, so that no later code reaches a closed context.
        AppContext.setApplicationContext(null);
        context.close();
    }

    private static User user(String login, String name) {
        User user = new User();
        user.setLogin(login);
        user.setName(name);
        return user;
    }

    @Test
    void exportsTheShownColumnsOfEveryRowToXls() throws Exception {
        MetaClass userClass = context.getBean(Metadata.class).getClassNN(User.class);
        CollectionDatasourceImpl<User, UUID> usersDs = new CollectionDatasourceImpl<>();
        // Gives the datasource its id and the User meta-class; includeItem below adds entities
        // directly, with nothing loaded.
        usersDs.setup(new DsContextImpl(null), null, "usersDs", userClass, null);
        usersDs.includeItem(user("admin", "Administrator"));
        usersDs.includeItem(user("clerk", "Records clerk"));

        WebTable<User> table = new WebTable<>();
        Table.Column login = new Table.Column(userClass.getPropertyPath("login"), "Login");
        Table.Column name = new Table.Column(userClass.getPropertyPath("name"), "Name");
        table.addColumn(login);
        table.addColumn(name);
        table.setDatasource(usersDs);
        // Collapsing has to be allowed before the name column can be collapsed; the export is
        // expected to leave that column out.
        table.setColumnCollapsingAllowed(true);
        table.setColumnCollapsed(name, true);

        // Only a three-argument show whose first argument is a data provider is recorded; every
        // other call of the display returns null.
        ExportDisplay display = (ExportDisplay) Proxy.newProxyInstance(ExportDisplay.class.getClassLoader(),
                new Class<?>[]{ExportDisplay.class}, (proxy, method, args) -> {
                    if ("show".equals(method.getName()) && args.length == 3 && args[0] instanceof ExportDataProvider) {
                        exported = (ExportDataProvider) args[0];
                        exportedName = (String) args[1];
                        exportedFormat = (ExportFormat) args[2];
                    }
                    return null;
                });

        // The third constructor argument and the component passed to actionPerform are both null.
        new ThesisExcelAction(table, display, null).actionPerform(null);

        assertNotNull(exported);
        assertEquals(ExportFormat.XLS, exportedFormat);
        assertEquals("export.xls", exportedName);
        // provide() gives the file's bytes; try-with-resources closes both the stream and the
        // workbook.
        try (InputStream in = exported.provide(); HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // the header, then one row per user; the collapsed column is not exported
            assertEquals("Login", sheet.getRow(0).getCell(0).getStringCellValue());
            // getLastCellNum is one past the last cell index, so 1 means the header has a single
            // cell, Login.
            assertEquals(1, sheet.getRow(0).getLastCellNum());
            // getLastRowNum is zero-based: 2 means rows 0 to 2, the header and the two users.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("admin", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("clerk", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }
}
