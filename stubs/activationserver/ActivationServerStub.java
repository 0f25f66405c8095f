// Stand-in for the vendor's licence activation server (not available here), for local runs and tests only.
// A plain HTTP server on the loopback address that speaks the request/response shape of
// bratenia.ccma.application.activation.LicenseActivator: it takes a POST of JSON
// {"signature", "certificatePem", "data": "{\"activationKey\":...}"} on /activate and ALWAYS refuses the activation,
// answering HTTP 403 with the error shape of JasonHttpResponse: {"title", "status", "detail"}. It never issues a
// licence.
//
// It also stands in for the vendor's update feed: GET /updates.xml answers an empty list of updates.
//
// Start:  java -cp <classes> activationserver.ActivationServerStub [port]      (default port 8765)
// Point the client at it with the system property  -Dbratenia.activation.server=http://127.0.0.1:<port>
// and the update check with the preference  -Dplatform.updater.server.url=http://127.0.0.1:<port>/updates.xml
package activationserver;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class ActivationServerStub
{
    public static final int DEFAULT_PORT = 8765;

    private static final String ACTIVATE_PATH = "/activate";
    private static final String UPDATES_PATH = "/updates.xml";

    private final HttpServer server;

    public ActivationServerStub(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ACTIVATE_PATH, this::handle);
        server.createContext(UPDATES_PATH, ActivationServerStub::updates);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /**
     * @return the port the server listens on (useful when started with port 0)
     */
    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()))
            {
                reply(exchange, 405, error("Method not allowed", 405, "only POST is served on " + ACTIVATE_PATH));
                return;
            }
            String activationKey;
            try (InputStream in = exchange.getRequestBody())
            {
                JsonObject request = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)).asObject();
                JsonValue data = request.get("data");
                activationKey = data == null ? null : Json.parse(data.asString()).asObject().getString("activationKey", null);
            }
            catch (RuntimeException ex)
            {
                reply(exchange, 400, error("Bad request", 400, "invalid activation request: " + ex.getMessage()));
                return;
            }
            System.out.println("ActivationServerStub: refusing activation key " + activationKey);
            reply(exchange, 403, error("Activation refused", 403,
                                       "invalid activation key: this stand-in server refuses every activation"));
        }
    }

    private static void updates(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            byte[] bytes = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<updates/>\n".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static JsonObject error(String title, int status, String detail)
    {
        return Json.object().add("title", title).add("status", status).add("detail", detail);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException
    {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ActivationServerStub stub = new ActivationServerStub(port);
        stub.start();
        System.out.println("ActivationServerStub listening on http://127.0.0.1:" + stub.getPort() + ACTIVATE_PATH
                           + " (refuses every activation)");
    }
}
