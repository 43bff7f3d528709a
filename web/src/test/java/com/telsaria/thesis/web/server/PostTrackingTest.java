/*
 * Checks that Track on the registration form reads an item's operations from the tracking service
 * and shows them. The test starts a local HTTP server that answers every request on one path with
 * a fixed SOAP answer of two history records, and points the property thesis.russianPost.url at it
 * before the form is opened. It then opens a stored simple document's editor, opens the
 * registration dialog with that document, types an outgoing kind and a tracking number, and runs
 * Track's action. The window that opens must list exactly the two operations; the property is
 * cleared and the server stopped even when an assertion fails.
 */
package com.telsaria.thesis.web.server;

import com.sun.net.httpserver.HttpServer;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.common.DocCreatorHelper;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registration form's post tracking: for an outgoing document the secretary types the item's tracking number
 * and Track opens the post tracking window with the item's operations, read from the tracking service (served here
 * on this machine at {@code thesis.russianPost.url}).
 */
class PostTrackingTest extends WebScreensTestSupport {

    /**
     * The fixed answer the server sends, built from two record(...) calls, so the tracking window
     * is expected to list two operations.
     */
    private static final String ANSWER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope"
            + " xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><ns2:getOperationHistoryResponse"
            + " xmlns:ns2=\"http://russianpost.org/operationhistory\" xmlns=\"http://russianpost.org/operationhistory/data\">"
            + "<OperationHistoryData>" + record("Reception", "2026-12-01T10:00:00.000+03:00")
            + record("Delivery", "2026-12-03T12:00:00.000+03:00") + "</OperationHistoryData>"
            + "</ns2:getOperationHistoryResponse></S:Body></S:Envelope>";

    @Test
    void anOutgoingDocumentsTrackingNumberShowsItsOperations() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; the real port is read
        // back below to build the service address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/rtm34", exchange -> {
            // The request body is read to its end and discarded: every request to this path gets
            // the same answer, whatever tracking number it asks for.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = ANSWER.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=utf-8");
            // The length is given as the byte count of the UTF-8 answer, so the client gets a
            // fixed-length body, not a chunked one.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Set after the server has started, so the address carries the port it really got.
        System.setProperty("thesis.russianPost.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/rtm34");
        try {
            ThesisWebWindowManagerImpl windowManager = loginAdmin(context);
            WindowConfig windowConfig = context.getBean(WindowConfig.NAME, WindowConfig.class);
            // the form as the document editor's registration action opens it: with the document and its access data
            Window.Editor editor = windowManager.openEditor(windowConfig.getWindowInfo("df$SimpleDoc.edit"), storedDoc(),
                    WindowManager.OpenType.NEW_TAB);
            Map<String, Object> params = new HashMap<>();
            params.put("card", editor.getItem());
            params.put("accessData", editor.getContext().getParamValue("accessData"));
            windowManager.openWindow(windowConfig.getWindowInfo("registration.form"), WindowManager.OpenType.DIALOG, params);
            // The dialog is looked up among the open windows by its id; if it is not open,
            // orElseThrow fails the test with an AssertionError.
            Window form = windowManager.getOpenWindows().stream()
                    .filter(w -> "registration.form".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
            ((LookupField<DocOfficeDocKind>) form.getComponentNN("docOfficeDataFrame.docOfficeDocKind"))
                    .setValue(DocOfficeDocKind.OUTCOME);
            ((TextField<String>) form.getComponentNN("docOfficeDataFrame.postTrackingNumber")).setValue("ra123456789ru");
            Button track = (Button) form.getComponentNN("docOfficeDataFrame.searchPostTrackingButton");
            // Runs the button's action directly, with the button as its component, in place of a
            // click.
            track.getAction().actionPerform(track);

            // Track must have opened the tracking window; it is found by its id in the same way as
            // the form.
            Window tracking = windowManager.getOpenWindows().stream()
                    .filter(w -> "postTrackingWindow".equals(w.getId())).findFirst().orElseThrow(AssertionError::new);
            CollectionDatasource<?, ?> operations = tracking.getDsContext().get("operationsDs");
            assertEquals(2, operations.getItems().size());
        } finally {
            // Cleared so that later tests in the same JVM do not read this address, which points
            // at a server that is stopped next.
            System.clearProperty("thesis.russianPost.url");
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Builds and stores a document whose kind has the document type df$SimpleDoc, loaded with the
     * _local view, so the editor opens an entity that already exists in the database.
     */
    private static Doc storedDoc() {
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        LoadContext<DocKind> ctx = LoadContext.create(DocKind.class).setView("_local");
        ctx.setQueryString("select k from df$DocKind k where k.docType.name = 'df$SimpleDoc'");
        Doc doc = context.getBean(DocCreatorHelper.NAME, DocCreatorHelper.class)
                .createDocument(dataManager.load(ctx), null, false);
        // The committed instance returned by commit is the one handed to the editor, not the
        // unsaved one.
        return dataManager.commit(doc);
    }

    /**
     * One historyRecord element of the answer; only the operation name and its date vary, and the
     * address, item and type id are the same in every record.
     */
    private static String record(String operation, String date) {
        return "<historyRecord><AddressParameters><OperationAddress><Index>101000</Index><Description>Moscow"
                + "</Description></OperationAddress></AddressParameters><ItemParameters><ComplexItemName>Letter"
                + "</ComplexItemName></ItemParameters><OperationParameters><OperType><Id>1</Id><Name>" + operation
                + "</Name></OperType><OperDate>" + date + "</OperDate></OperationParameters></historyRecord>";
    }
}
