/*
 * Stand-in for the SMS Traffic gateway (an outside HTTP service), for trying the SMS notices on this machine; not the
 * gateway's code. Takes the form POST of SmsTrafficProvider.sendSms (windows-1251, URL-encoded), answers the XML that
 * postAndParseXmlOfSend reads (a login or password other than the ones it was started with: error code 401, which the
 * provider takes as fatal), and appends each accepted message (its id, phone and text) to the record file.
 * Start (Java 17, no build): java stubs/smstraffic/SmsTrafficGateway.java <port> <login> <password> <record file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

public class SmsTrafficGateway {

    private static final Charset CP1251 = Charset.forName("windows-1251");

    private static String login;
    private static String password;
    private static Path record;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java SmsTrafficGateway.java <port> <login> <password> <record file>");
            System.exit(2);
        }
        login = args[1];
        password = args[2];
        record = Path.of(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", SmsTrafficGateway::handle);
        server.start();
        System.out.println("SMS Traffic gateway stand-in at http://localhost:" + args[0] + "/ , record " + record.toAbsolutePath());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), CP1251));
        }
        String reply;
        if (!login.equals(form.get("login")) || !password.equals(form.get("password"))) {
            reply = "<reply><result>ERROR</result><code>401</code><description>Wrong login or password</description></reply>";
            System.out.println("refused: wrong login or password (login " + form.get("login") + ")");
        } else if (form.get("phones") == null || form.get("message") == null) {
            reply = "<reply><result>ERROR</result><code>400</code><description>No phones or message</description></reply>";
        } else {
            if (!Files.exists(record))
                Files.writeString(record, "# SMS messages accepted by the SMS Traffic gateway stand-in (stubs/smstraffic), one a line\n");
            long id = Files.readAllLines(record, StandardCharsets.UTF_8).size();
            String line = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME) + " sms_id=" + id
                    + " phone=" + form.get("phones") + " text=" + form.get("message").replace('\n', ' ') + "\n";
            Files.writeString(record, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.print("accepted: " + line);
            reply = "<reply><result>OK</result><code>0</code><description>queued 1 messages</description>"
                    + "<message_infos><message_info><phone>" + form.get("phones") + "</phone><sms_id>" + id
                    + "</sms_id></message_info></message_infos></reply>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
