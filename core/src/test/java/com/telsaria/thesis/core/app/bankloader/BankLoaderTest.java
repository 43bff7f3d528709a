/*
 * Serves a zipped windows-1251 BIC directory and a SOAP regions response from a JDK HttpServer on
 * a free loopback port, and points the bank loader at them through two system properties. The
 * server is created before each test and stopped after it, and the properties are cleared. Tests
 * drive BankLoaderService and read banks back by BIC in their own transaction, loading region and
 * parent bank there. The last test stops the server first and expects both loads to throw
 * ServerCbrIsNotAvailableException.
 */
package com.telsaria.thesis.core.app.bankloader;

import com.sun.net.httpserver.HttpServer;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.BankLoaderService;
import com.telsaria.thesis.core.entity.Bank;
import com.telsaria.thesis.core.global.ServerCbrIsNotAvailableException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reference books > Banks "Load banks": the regions from the central bank's SOAP service, then the BIC directory
 * (zipped, windows-1251) read from a server on this machine; branches point at their parent bank, entries of other
 * participant types are left out, and an unforced load of the same directory changes nothing.
 */
class BankLoaderTest {

    /**
     * The directory is encoded with this charset to match the encoding its XML declaration names,
     * so the Cyrillic names come through intact.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    private HttpServer server;

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    @BeforeEach
    void serve() throws IOException {
        // Three entries. 044525901 has PtType 20 and one CRSA account. 044525902 has PtType 30,
        // points to the first through PrntBIC, and lists its CRSA account after a UTRA one.
        // 044525903 has PtType 52 and no region, and is expected to be left out.
        String directory = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n"
                + "<ED807 xmlns=\"urn:cbr-ru:ed:v2.0\" EDDate=\"2026-12-01\">"
                + "<BICDirectoryEntry BIC=\"044525901\"><ParticipantInfo NameP=\"Банк Тест\" Rgn=\"45\" Ind=\"101000\""
                + " Tnp=\"г\" Nnp=\"Москва\" Adr=\"ул. Тестовая, 1\" PtType=\"20\"/>"
                + "<Accounts Account=\"30101810400000000901\" RegulationAccountType=\"CRSA\" AccountStatus=\"ACAC\"/>"
                + "</BICDirectoryEntry>"
                + "<BICDirectoryEntry BIC=\"044525902\"><ParticipantInfo NameP=\"Филиал Банка Тест\" Rgn=\"45\""
                + " PrntBIC=\"044525901\" PtType=\"30\"/>"
                + "<Accounts Account=\"40102810545370000003\" RegulationAccountType=\"UTRA\" AccountStatus=\"ACAC\"/>"
                + "<Accounts Account=\"30101810400000000902\" RegulationAccountType=\"CRSA\" AccountStatus=\"ACAC\"/>"
                + "</BICDirectoryEntry>"
                + "<BICDirectoryEntry BIC=\"044525903\"><ParticipantInfo NameP=\"Казначейство\" PtType=\"52\"/>"
                + "</BICDirectoryEntry>"
                + "</ED807>";
        // The zip holds one entry, built once per test; every request gets the same bytes.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("20261201_ED807_full.xml"));
            out.write(directory.getBytes(CP1251));
        }
        // One region whose Code and OKATO are both 45, the Rgn value the bank entries carry.
        String regions = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<RegionsEnumXMLResponse xmlns=\"http://web.cbr.ru/\"><RegionsEnumXMLResult>"
                + "<RegionsEnum xmlns=\"\"><EnumRegions><RGID>77</RGID><Name>Москва</Name><Code>45</Code>"
                + "<OKATO>45</OKATO></EnumRegions></RegionsEnum>"
                + "</RegionsEnumXMLResult></RegionsEnumXMLResponse></soap:Body></soap:Envelope>";

        // Port 0 picks a free port; the backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/newbik", exchange -> {
            // The length is the exact zip size, known before the body is written.
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip.toByteArray());
            }
        });
        server.createContext("/CreditOrgInfo.asmx", exchange -> {
            // The request body is read in full before answering; its content is not checked.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = regions.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The base URL uses the port actually bound, read back from the server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("df.bankInfoUri", base + "/newbik");
        System.setProperty("df.creditOrgInfoUri", base + "/CreditOrgInfo.asmx");
    }

    @AfterEach
    void stop() {
        // A test that stopped the server itself has set it to null already.
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("df.bankInfoUri");
        System.clearProperty("df.creditOrgInfoUri");
    }

    @Test
    void loadsTheRegionsAndTheBanksOfTheDirectory() throws ServerCbrIsNotAvailableException {
        BankLoaderService service = AppBeans.get(BankLoaderService.NAME);
        // Regions are loaded first so the bank's region, 45, can be resolved. true forces the bank
        // load.
        service.loadRegions();
        service.loadBanks(true);

        Bank bank = loadBank("044525901");
        assertEquals("Банк Тест", bank.getName());
        // Built as "Ind, Tnp Nnp, Adr": 101000, г Москва, ул. Тестовая, 1.
        assertEquals("101000, г Москва, ул. Тестовая, 1", bank.getAddress());
        assertEquals("30101810400000000901", bank.getCorAccount());
        assertEquals("Москва", bank.getBankRegion().getName());
        assertTrue(bank.getUploadFromCbr());
        Bank branch = loadBank("044525902");
        assertEquals(bank, branch.getParentBank());
        // The PtType 52 entry is not stored.
        assertNull(loadBank("044525903"));

        // A second, unforced load of the same directory must report "not changed".
        assertTrue(service.loadBanks().contains("not changed"));
    }

    @Test
    void takesTheCorrespondentAccountThatIsNotTheFirstAccount() throws ServerCbrIsNotAvailableException {
        AppBeans.<BankLoaderService>get(BankLoaderService.NAME).loadBanks(true);
        // Without any region load, the branch still takes the CRSA account, which is second in its
        // list after the UTRA one.
        assertEquals("30101810400000000902", loadBank("044525902").getCorAccount());
    }

    @Test
    void aDirectoryThatCannotBeReachedIsReported() {
        // Stopping the server makes connections fail; null tells stop() there is nothing left to
        // stop.
        server.stop(0);
        server = null;
        BankLoaderService service = AppBeans.get(BankLoaderService.NAME);
        assertThrows(ServerCbrIsNotAvailableException.class, () -> service.loadBanks(true));
        assertThrows(ServerCbrIsNotAvailableException.class, service::loadRegions);
    }

    /**
     * Returns null for an unknown BIC. Region, region name and parent bank are read inside the
     * transaction so they are loaded before the bank is returned.
     */
    private Bank loadBank(String bik) {
        Persistence persistence = AppBeans.get(Persistence.NAME);
        return persistence.callInTransaction(em -> {
            Bank bank = em.createQuery("select b from df$Bank b where b.bik = :bik", Bank.class)
                    .setParameter("bik", bik).getFirstResult();
            if (bank != null) {
                bank.getBankRegion();
                bank.getParentBank();
                if (bank.getBankRegion() != null) {
                    bank.getBankRegion().getName();
                }
            }
            return bank;
        });
    }
}
