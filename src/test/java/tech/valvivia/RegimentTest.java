/*
 * Boots a minimal web application with @EnableRegiment on a random port and points
 * regiment.server-url at an in-process HttpServer on loopback, which queues every request it
 * receives. Each test triggers logging through the injected RegimentService, the static Regiment
 * facade or real HTTP calls. It then takes entries off the queue with a ten-second wait and checks
 * the method, path, headers and snake_case JSON body. The receiver's response status is shared
 * static state that tests switch to force rejections, and both it and the queue are reset before
 * each test.
 */
package tech.valvivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import tech.valvivia.configurations.EnableRegiment;
import tech.valvivia.constants.RegimentConstants.LogLevel;
import tech.valvivia.service.Regiment;
import tech.valvivia.service.RegimentService;

/**
 * Runs the library as an application enables it, against a receiver on loopback. One async thread
 * keeps the service's entries in call order.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "regiment.api-key=key", "regiment.secret-key=secret", "regiment.meta-data.service=orders",
        "regiment.exlude-endpoints=/excluded", "spring.task.execution.pool.core-size=1" })
@ExtendWith(OutputCaptureExtension.class)
class RegimentTest {

    // The application under test; its one handler answers both paths, so the interceptor sees one
    // ordinary request and one excluded request.
    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableRegiment
    @RestController
    static class TestApplication {
        @GetMapping({ "/hello", "/excluded" })
        String hello() {
            return "hi";
        }
    }

    // One captured request; the body is parsed at once because the exchange is closed right after
    // the response.
    record Received(String method, String path, Headers headers, JsonNode body) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final BlockingQueue<Received> RECEIVED = new LinkedBlockingQueue<>();
    // Volatile because the receiver's handler threads read it while the test thread writes it.
    private static volatile int status = 200;
    // Started during class initialisation, so its port already exists when @DynamicPropertySource
    // asks for it.
    private static final HttpServer RECEIVER = startReceiver();

    private static HttpServer startReceiver() {
        try {
            // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                RECEIVED.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders(), MAPPER.readTree(exchange.getRequestBody())));
                // A length of -1 means no response body; the status comes from the shared field,
                // so a test can set it to 401 to reject entries.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void serverUrl(DynamicPropertyRegistry registry) {
        // Read when the context starts, so every entry is posted to this receiver, where it
        // arrives at /log/.
        registry.add("regiment.server-url", () -> "http://127.0.0.1:" + RECEIVER.getAddress().getPort());
    }

    @AfterAll
    static void stopReceiver() {
        RECEIVER.stop(0);
    }

    @Autowired
    private RegimentService regimentService;

    @Autowired
    private TestRestTemplate restTemplate;

    @BeforeEach
    void reset() {
        // Otherwise entries left over from an earlier test would be read as this test's entries.
        RECEIVED.clear();
        status = 200;
    }

    private static Received next() throws InterruptedException {
        // Sending is asynchronous, so this waits up to ten seconds; a null result means nothing
        // arrived in time.
        Received received = RECEIVED.poll(10, TimeUnit.SECONDS);
        assertNotNull(received, "nothing reached the receiver");
        return received;
    }

    @Test
    void serviceSendsLevelMessageDetailsAndMetadataWithBothKeys() throws Exception {
        // WARNING becomes level 30; with no timing given, response_time is 0.0, and generated_at
        // must be within a minute of now in epoch seconds.
        regimentService.logMessage(LogLevel.WARNING, "disk low", Map.of("free_gb", 3));
        Received received = next();
        assertEquals("POST", received.method());
        assertEquals("/log/", received.path());
        assertEquals("key", received.headers().getFirst("api-key"));
        assertEquals("secret", received.headers().getFirst("api-secret-key"));
        assertEquals("application/json", received.headers().getFirst("Content-Type"));
        JsonNode body = received.body();
        assertEquals(30, body.get("log_level").asInt());
        assertEquals("disk low", body.get("log_message").asText());
        assertEquals(3, body.at("/log_details/free_gb").asInt());
        assertEquals("string", body.get("log_type").asText());
        assertEquals(0.0, body.get("response_time").asDouble());
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - body.get("generated_at").asLong()) < 60);
        assertEquals("orders", body.at("/metadata/service").asText());

        // INFO is 20 and ERROR is 40; the two next() calls depend on the entries arriving in call
        // order.
        regimentService.logInfo("started");
        regimentService.logError("failed");
        assertEquals(20, next().body().get("log_level").asInt());
        assertEquals(40, next().body().get("log_level").asInt());
    }

    @Test
    void serviceSendsExceptionsAtErrorWithTraceAndKeepsCallerKeys() throws Exception {
        IllegalStateException boom = new IllegalStateException("boom");
        regimentService.logException(boom);
        // Per the checks below, the caller's error_type survives, while error_message becomes the
        // given text instead of the exception's message.
        regimentService.logException("while saving", boom, new HashMap<>(Map.of("error_type", "custom")));

        JsonNode plain = next().body();
        assertEquals(40, plain.get("log_level").asInt());
        // The message is the text, then " -- ", then the stack trace, whose frames are
        // tab-prefixed lines that include this test class.
        assertTrue(plain.get("log_message").asText().startsWith("boom -- java.lang.IllegalStateException: boom"));
        assertTrue(plain.get("log_message").asText().contains("\tat tech.valvivia.RegimentTest"));
        assertEquals("java.lang.IllegalStateException", plain.at("/log_details/error_type").asText());
        assertEquals("boom", plain.at("/log_details/error_message").asText());

        JsonNode custom = next().body();
        assertTrue(custom.get("log_message").asText().startsWith("while saving -- java.lang.IllegalStateException"));
        assertEquals("custom", custom.at("/log_details/error_type").asText());
        assertEquals("while saving", custom.at("/log_details/error_message").asText());
    }

    @Test
    void serviceSendsNothingForExcludedEndpoint() throws Exception {
        // Only the last argument decides exclusion: "/excluded" matches the configured list and is
        // dropped, while "/other" is sent with its 5 ms response time.
        regimentService.logMessage(LogLevel.INFO, "skipped", Map.of(), 5, "/excluded");
        regimentService.logMessage(LogLevel.INFO, "sent", Map.of(), 5, "/other");
        JsonNode body = next().body();
        assertEquals("sent", body.get("log_message").asText());
        assertEquals(5.0, body.get("response_time").asDouble());
    }

    @Test
    void requestLogSendsEachHandledRequestButExcludedUris() throws Exception {
        // The excluded call comes first; if it had been logged, next() would return it instead of
        // the /hello entry.
        restTemplate.getForObject("/excluded", String.class);
        assertEquals("hi", restTemplate.getForObject("/hello?name=ada", String.class));
        JsonNode body = next().body();
        assertEquals(20, body.get("log_level").asInt());
        assertEquals("GET /hello", body.get("log_message").asText());
        JsonNode details = body.get("log_details");
        assertEquals("HTTP/1.1", details.get("protocol").asText());
        // TestRestTemplate connects over loopback, so the remote address is 127.0.0.1.
        assertEquals("127.0.0.1", details.get("remote_ip").asText());
        assertEquals("GET", details.get("method").asText());
        assertEquals(200, details.get("status_code").asInt());
        assertEquals("/hello", details.get("path").asText());
        assertEquals("name=ada", details.get("query_params").asText());
        // Timing depends on the machine, so only a non-negative value is checked.
        assertTrue(body.get("response_time").asDouble() >= 0);
    }

    @Test
    void staticFacadeSendsOnceRegimentIsEnabled() throws Exception {
        // No injection is needed because the context's configuration set up the facade, and the
        // metadata still comes from the bound settings.
        Regiment.logCritical("down");
        JsonNode critical = next().body();
        assertEquals(50, critical.get("log_level").asInt());
        assertEquals("orders", critical.at("/metadata/service").asText());

        Regiment.logException(new IllegalArgumentException("bad"));
        JsonNode exception = next().body();
        assertEquals(40, exception.get("log_level").asInt());
        assertTrue(exception.get("log_message").asText().startsWith("bad -- java.lang.IllegalArgumentException: bad"));
        assertEquals("java.lang.IllegalArgumentException", exception.at("/log_details/error_type").asText());
    }

    @Test
    void rejectedEntriesAreDroppedAndTheApplicationGoesOn(CapturedOutput output) throws Exception {
        // The receiver now answers 401, so both the facade's send and the service's send are
        // rejected; both requests still arrive and are consumed below.
        status = 401;
        Regiment.logInfo("rejected");
        regimentService.logInfo("rejected too");
        next();
        next();
        // Failures are reported on other threads after the response, so the output is polled for
        // up to ten seconds instead of being checked once.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!(output.getAll().contains("Could not send") && output.getAll().contains("Regiment responded with 401"))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(output.getAll().contains("Could not send"), "Regiment did not report the dropped entry");
        assertTrue(output.getAll().contains("Regiment responded with 401"), "the service's send did not fail");

        // A later accepted entry shows that the rejected sends did not stop further sending.
        status = 200;
        Regiment.logInfo("accepted");
        assertEquals("accepted", next().body().get("log_message").asText());
    }
}
