/*
 * Drives the gateway over HTTP as web.xml wires it, the licence set to paid here.
 */
package kd.bos.kcf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.bill.AppBillService;
import kd.bos.login.LoginFilter;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.JacksonUtil;

/**
 * Starts one embedded Jetty server for all the tests and signs in once as demo_app. Each test then
 * calls the gateway over real HTTP, and log messages are captured so tests can assert on their
 * text.
 */
class KCFServletTest {

    private static final String V2 = "/kapi/v2/demo/";
    private static final String QUERY = V2 + "query";
    private static final String V1 = "/kapi/v1/operation/demo_v1";
    /**
     * A thread-safe list, because the async API logs from a background thread while a test reads
     * the list.
     */
    private static final List<String> logLines = new CopyOnWriteArrayList<>();
    private static String base;
    private static String token = "";

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets Jetty choose a free port, which is read back below to build base.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler(server, "/ierp");
        // The login filter sits on every path, for REQUEST dispatches only.
        context.addFilter(LoginFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // route_path maps v1 URLs of the form /kapi/v1/{apiservicetype}/{number} to the demo
        // service class.
        context.addServlet(KCFServlet.class, "/*").setInitParameter("route_path", "/kapi/v1/{apiservicetype}/{number}:kd.bos.openapi.demo.DemoV1Service");
        server.start();
        base = "http://127.0.0.1:" + server.getURI().getPort() + "/ierp";
        // The handler overrides publish, so messages are collected into logLines and nothing is
        // printed.
        Logger.getLogger("").addHandler(new ConsoleHandler() {
            public void publish(LogRecord record) { logLines.add(record.getMessage()); }
        });
        // Fetched once after the server starts, then reused by get and post in every test.
        token = tokenOf("demo_app");
    }

    @BeforeEach
    void paidAndUnlimited() {
        // Each test starts with a billing check that accepts every app, since the lambda does
        // nothing. Properties whose names start with breaker. or limiter. are also removed, so
        // limits set by one test do not reach the next.
        OpenApiDataServiceFactory.setOpenApiBillService(() -> { });
        logLines.clear();
        System.getProperties().keySet().removeIf(name -> name.toString().matches("(breaker|limiter)\\..*"));
    }

    /**
     * headers alternates name and value. access_token is always sent first, even as an empty
     * string.
     */
    static HttpResponse<String> send(String method, String path, String accessToken, String body, String... headers) throws Exception {
        var request = HttpRequest.newBuilder(URI.create(base + path)).method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body))
                .headers(Stream.concat(Stream.of("access_token", accessToken), Stream.of(headers)).toArray(String[]::new));
        return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, token, null);
    }

    static JsonNode json(HttpResponse<String> response) throws Exception {
        return JacksonUtil.MAPPER.readTree(response.body());
    }

    static JsonNode post(String path, String body, String... headers) throws Exception {
        return json(send("POST", path, token, body, headers));
    }

    static String tokenOf(String app) throws Exception {
        // Uses tenant t1 and account a1, which the breaker property names in
        // flowLimitsAnswer429AndReleaseEachBreaker include.
        return json(get("/oauth2/getToken?client_id=" + app + "&client_secret=s&tenant_id=t1&account_id=a1")).at("/data/access_token").asText();
    }

    static void assertRefused(int httpStatus, int code, String message, HttpResponse<String> response) throws Exception {
        JsonNode body = json(response);
        // Compares one joined string, such as "403 403 false true", so a failure shows every part
        // at once, with the body as the message.
        assertEquals(httpStatus + " " + code + " false true", response.statusCode() + " " + body.path("errorCode").asText() + " "
                + body.path("status") + " " + body.path("message").asText().contains(message), response.body());
    }

    static boolean logged(String text) {
        return logLines.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void preflightAnswersCorsHeadersAndSignInGuardsTheRest() throws Exception {
        // A preflight without a token still gets CORS headers. The requested header " x-a " comes
        // back trimmed as x-a.
        var headers = send("OPTIONS", QUERY, "", null, "Access-Control-Request-Headers", " x-a ").headers();
        assertEquals("[*, x-a, true, POST, GET, OPTIONS]", List.of("Origin", "Headers", "Credentials", "Methods").stream()
                .map(name -> headers.firstValue("Access-Control-Allow-" + name).orElse(null)).toList().toString());
        // Without a valid token, both v2 and v1 calls are refused with 401.
        assertEquals(401, send("GET", QUERY, "", null).statusCode());
        assertEquals(401, send("GET", V1, "unknown", null).statusCode());
    }

    @Test
    void tokenCallsIssueTokensAndRefuseBadRequests() throws Exception {
        // A POSTed JSON body works as well as query parameters, and the token it yields is
        // accepted by a v2 call.
        String posted = post("/oauth2/getToken", "{\"client_id\":\"demo_app\",\"client_secret\":\"s\"}").at("/data/access_token").asText();
        assertEquals(200, send("GET", QUERY, posted, null).statusCode());
        assertRefused(400, 400, "client_id", get("/oauth2/getToken?client_secret=s"));
        assertRefused(404, 404, "/oauth2/other", get("/oauth2/other"));
    }

    @Test
    void unpaidLicenceRefusesV2AndV1Calls() throws Exception {
        // This billing service refuses every app. v2 answers HTTP 403, while v1 answers HTTP 200
        // with code 403 in the body.
        OpenApiDataServiceFactory.setOpenApiBillService(new AppBillService());
        assertRefused(403, 403, "licence", get(QUERY));
        assertRefused(200, 403, "licence", get(V1));
    }

    @Test
    void eachApiTypeAnswersFromItsInput() throws Exception {
        JsonNode saved = post(V2 + "save", "{\"name\":\"Ann\"}").path("data");
        // The saved record's id must be numeric and must appear in the query's data, so save and
        // query share state.
        assertTrue(saved.path("id").isNumber() && json(get(QUERY)).path("data").toString().contains(saved.toString()));
        assertEquals("{\"q\":\"hi\"}", post(V2 + "ai", "{\"q\":\"hi\"}").path("data").asText());
        assertEquals("Hello, Bo", json(get(V2 + "custom?name=Bo")).path("data").asText());
        assertEquals("Hello, Cy", post(V2 + "mservice", "{\"name\":\"Cy\"}").path("data").asText());
        // The script API gets a and b as variables and is expected to answer 5 for 2 and 3.
        assertEquals(5, post(V2 + "script", "{\"a\":2,\"b\":3}").path("data").asInt());
        // A servlet API answers in its own format, not wrapped in a JSON result.
        assertEquals("EchoServlet GET q=1", get(V2 + "servlet?q=1").body());
        String wsdl = get(V2 + "save?wsdl").body();
        assertTrue(wsdl.contains("<operation name=\"save\"") && wsdl.contains("location=\"" + base + V2 + "save\""), wsdl);
        // An XML content type gets an XML result, and the XML body's name is read as a parameter.
        String xml = send("POST", V2 + "mservice", token, "<r><name>Di</name></r>", "Content-Type", "text/xml").body();
        assertTrue(xml.startsWith("<OpenApiResult><status>true") && xml.contains("<data>Hello, Di<"), xml);
    }

    @Test
    void v2CallsRefuseUnknownUrlsWrongMethodsAndApps() throws Exception {
        // Unknown API 404, a POST-only API called with GET 405, an app not allowed to call the API
        // 403, and an app failing the client IP check 403.
        assertRefused(404, 404, "Cannot found OpenAPI", get(V2 + "none"));
        assertRefused(405, 405, "GET", get(V2 + "save"));
        assertRefused(403, 403, "may not call", send("GET", V2 + "custom", tokenOf("partner_app"), null));
        assertRefused(403, 403, "Client IP", send("GET", QUERY, tokenOf("remote_app"), null));
    }

    @Test
    void v2CallsWriteLogsAtTheirLevel() throws Exception {
        post(V2 + "save", "{\"name\":\"Secret\"}");
        // Expects the stat log for API 1001 and an operation log in which the desensitized name is
        // masked as ******. The backslashes are JSON escaping written inside a Java literal.
        assertTrue(logged("StatLog {\"apiId\":1001") && logged("Idempotency-Key:null] \\n{\\\"name\\\":\\\"******\\\"}\""));
        logLines.clear();
        post(V2 + "script", "{\"a\":1,\"b\":1}");
        // The script API is expected to write a stat log but no operation log.
        assertTrue(logged("StatLog {\"apiId\":1006") && !logged("OperationLog"));
    }

    @Test
    void asyncApiAnswersRequestIdBeforeItsControllerEnds() throws Exception {
        // The async controller sleeps 1000 ms, so the answer arrives first: the stat log already
        // holds the id, but the background line is not there yet.
        String reqId = post(V2 + "async", "{\"ms\":1000}").path("data").asText();
        assertTrue(logged("\"asyncReqId\":" + reqId) && !logged("Async " + reqId));
        // Polls up to 50 times, 100 ms apart, so it waits about 5 seconds at most for the
        // background line.
        for (int i = 0; i < 50 && !logged("Async " + reqId); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("Async " + reqId + " answered {\"status\":true,\"errorCode\":\"0\",\"message\":null,\"data\":\"slept 1000\"}"));
    }

    @Test
    void repeatedIdempotencyKeyIsRefusedUnlessTheRunFailed() throws Exception {
        assertTrue(post(V2 + "custom", "{\"name\":\"Ed\"}", "Idempotency-Key", "k1").path("status").asBoolean());
        // k1 has already succeeded, so its reuse is refused with 400. k2's first run fails for
        // lack of a name, which frees the key for the second run.
        assertRefused(400, 400, "k1", send("POST", V2 + "custom", token, "{}", "Idempotency-Key", "k1"));
        assertEquals("name is required", post(V2 + "custom", "{}", "Idempotency-Key", "k2").path("message").asText());
        assertTrue(post(V2 + "custom", "{\"name\":\"Ed\"}", "Idempotency-Key", "k2").path("status").asBoolean());
    }

    @Test
    void v1CallsRunTheirRouteAndLogIt() throws Exception {
        // v1 calls are expected to pass with the breaker on and no limits set.
        System.setProperty("breaker.enable", "true");
        JsonNode data = json(get(V1 + "?x=1")).path("data");
        // The demo v1 service echoes its route, its parameters as arrays, and its desensitize
        // flag.
        assertEquals("demo_v1 1 true", data.at("/route/number").asText() + " " + data.at("/params/x/0").asText() + " " + data.path("desensitize").asText());
        assertTrue(logged("WebApiLog url=/kapi/v1/operation/demo_v1"));
        // An unknown v1 path answers HTTP 200 with code 404 in the body.
        assertRefused(200, 404, "No v1 service", get("/kapi/v9/none"));
        // The proxy answers every ServletConfig method with "/x:no.such.Service", so initRoutePath
        // reads a route to a class that does not exist and must throw a KCFException naming it.
        ServletConfig badRoute = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ServletConfig.class}, (proxy, method, args) -> "/x:no.such.Service");
        assertTrue(assertThrows(KCFException.class, () -> new KCFServlet().initRoutePath(badRoute)).getMessage().contains("no.such.Service"));
    }

    @Test
    void flowLimitsAnswer429AndReleaseEachBreaker() throws Exception {
        // With a maximum of 1 call per second, the first query passes and the next one, right
        // after it, is refused with 429.
        System.setProperty("limiter.apiGateway.maxCount", "1");
        assertEquals(200, get(QUERY).statusCode());
        assertRefused(429, 429, "Flow Limit", get(QUERY));
        System.clearProperty("limiter.apiGateway.maxCount");
        // A tenant limit of 0 for t1 and a1 refuses v2 with 429, and refuses v1 with HTTP 200 and
        // code 429.
        System.setProperty("breaker.limit.tenant_t1_a1", "0");
        assertRefused(429, 429, "Flow Limit", get(QUERY));
        assertRefused(200, 429, "Flow Limit", get(V1));
        System.clearProperty("breaker.limit.tenant_t1_a1");
        System.setProperty("breaker.enable", "true");
        // With the breaker on, a limit of 1 for API 1002 still lets two queries in a row through,
        // so each call must release its permit when it ends.
        System.setProperty("breaker.limit.api_a1_1002", "1");
        assertEquals(200, get(QUERY).statusCode());
        assertEquals(200, get(QUERY).statusCode());
        // An app limit of 0 for demo_app refuses the next query, while the v1 AI call is still
        // expected to succeed.
        System.setProperty("breaker.limit.third_a1_demo_app", "0");
        assertRefused(429, 429, "Flow Limit", get(QUERY));
        assertTrue(json(get("/kapi/v1/ai/demo_v1")).path("status").asBoolean());
    }
}
