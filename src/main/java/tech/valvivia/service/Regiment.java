/*
 * Sends application log records to a remote HTTP log service. Every public logging method ends in
 * the four-argument logMessage, which builds a RegimentLogRequest and serializes it to JSON with
 * Jackson on the caller's thread. It then hands the JSON to postMessage, which POSTs it to "/log/"
 * from a shared cached thread pool so the caller does not wait on the network. All state is static
 * and is set by initRegimentService, which must run first. The exception variants add error_type
 * and error_message details and append the stack trace; send and serialization failures are only
 * reported through SLF4J.
 */
package tech.valvivia.service;

import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.ERROR_MESSAGE;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.ERROR_TYPE;
import static tech.valvivia.constants.RegimentConstants.LogLevel.CRITICAL;
import static tech.valvivia.constants.RegimentConstants.LogLevel.DEBUG;
import static tech.valvivia.constants.RegimentConstants.LogLevel.INFO;
import static tech.valvivia.constants.RegimentConstants.RegimentHeaders.HEADER_API_KEY;
import static tech.valvivia.constants.RegimentConstants.RegimentHeaders.HEADER_API_SECRET_KEY;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

import tech.valvivia.configurations.RegimentConfigurationProperties;
import tech.valvivia.constants.RegimentConstants.LogLevel;
import tech.valvivia.constants.RegimentConstants.LogType;
import tech.valvivia.errorhandling.RegimentExhangeErrorhandler;
import tech.valvivia.models.RegimentLogRequest;

public class Regiment {

    /**
     * All members are static, and the private constructor keeps callers from creating instances.
     */
    private Regiment() {
    }

    /**
     * A cached pool starts threads on demand and reuses idle ones, so a burst of log calls can run
     * as many threads as there are pending sends.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    private static final Logger log = LoggerFactory.getLogger(Regiment.class);
    /**
     * Base URL used only when the configured server URL is null.
     */
    private static final String REGIMENT_SERVER_URL = "https://ingest.logsink.example";
    /**
     * Both stay null until initRegimentService assigns them, and are then shared by every caller
     * and every sending thread.
     */
    private static RegimentConfigurationProperties configurationProperties;
    private static RestTemplate regimentRestTemplate;

    /**
     * Must run before any logging method, since they all read the static fields set here. Relative
     * paths such as "/log/" resolve against regiment.server-url when set, else REGIMENT_SERVER_URL.
     */
    public static void initRegimentService(final RegimentConfigurationProperties configurationProperties,
                                           final RestTemplateBuilder restTemplateBuilder) {
        Regiment.configurationProperties = configurationProperties;
        Regiment.regimentRestTemplate = restTemplateBuilder.build();
        Regiment.regimentRestTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(configurationProperties.getServerUrl() != null ? configurationProperties.getServerUrl() : REGIMENT_SERVER_URL));
        // Non-2xx responses go through this handler instead of RestTemplate's default one, which
        // throws on them.
        Regiment.regimentRestTemplate.setErrorHandler(new RegimentExhangeErrorhandler());
    }

    /**
     * Log exception, the given message will be stored using `error_message` key.
     */
    public static void logException(String message, Exception ex) {
        Map<String, Object> logDetails = new HashMap<>();
        // Stores the Class object itself; Jackson writes it as the fully qualified class name.
        logDetails.put(ERROR_TYPE, ex.getClass());
        logDetails.put(ERROR_MESSAGE, message);
        // Both keys are already present, so the primary overload keeps them and only builds the
        // stack-trace message.
        logException(message, ex, logDetails);
    }

    /**
     * Log actual exception with `Throwable.getMessage` as the actual log-message.
     */
    public static void logException(Exception ex) {
        // A null exception message becomes "", so the combined message starts with " -- " instead
        // of "null -- ".
        String message = ex.getMessage() == null ? "" : ex.getMessage();
        Map<String, Object> logDetails = new HashMap<>();
        logDetails.put(ERROR_TYPE, ex.getClass());
        logDetails.put(ERROR_MESSAGE, message);
        logException(message, ex, logDetails);
    }

    /**
     * Log actual exception with `Throwable.getMessage` as the actual log-message with provided info in `logDetails`
     */
    public static void logException(Exception ex, Map<String, Object> logDetails) {
        String message = ex.getMessage() == null ? "" : ex.getMessage();
        // Values the caller already supplied win over these defaults. The caller's map is changed
        // in place, so it must be mutable: an immutable map such as one from Map.of would throw
        // UnsupportedOperationException when a key is missing.
        if (!logDetails.containsKey(ERROR_TYPE)) {
            logDetails.put(ERROR_TYPE, ex.getClass());
        }
        if (!logDetails.containsKey(ERROR_MESSAGE)) {
            logDetails.put(ERROR_MESSAGE, message);
        }
        logException(message, ex, logDetails);
    }

    /**
     * Primary method for logging exceptions with custom log details.
     */
    public static void logException(String message, Exception ex, Map<String, Object> logDetails) {
        // Repeats the defaulting because callers may reach this overload directly with a map
        // lacking either key.
        if (!logDetails.containsKey(ERROR_TYPE)) {
            logDetails.put(ERROR_TYPE, ex.getClass());
        }
        if (!logDetails.containsKey(ERROR_MESSAGE)) {
            logDetails.put(ERROR_MESSAGE, message);
        }
        // For message "timeout" the log message becomes "timeout -- " followed by the exception's
        // class, message and stack frames as printed by printStackTrace.
        String logMessage = message + " -- " + getStacktraceAsString(ex);
        // Exceptions from this path are sent at ERROR with a response time of 0.
        logMessage(LogLevel.ERROR, logMessage, logDetails, 0d);
    }


    /**
     * Utility method for logging a message.
     */
    public static void logMessage(LogLevel logLevel, String message) {
        // A new map per call keeps details from carrying over between records and gives later
        // steps a mutable map.
        logMessage(logLevel, message, new HashMap<>(), 0d);
    }

    /**
     * Log message with additional properties
     */
    public static void logMessage(LogLevel logLevel, String message, Map<String, Object> additionalProperties) {
        logMessage(logLevel, message, additionalProperties, 0d);
    }

    /**
     * Utility method for logging a message at INFO level
     */
    public static void logInfo(String message) {
        logMessage(INFO, message, new HashMap<>(), 0d);
    }

    public static void logInfo(String message, Map<String, Object> additionalProperties) {
        logMessage(INFO, message, additionalProperties, 0d);
    }

    /**
     * Utility method for logging a message at ERROR level
     */
    public static void logError(String message) {
        logMessage(LogLevel.ERROR, message, new HashMap<>(), 0d);
    }

    /**
     * Log message at ERROR with additional properties
     */
    public static void logError(String message, Map<String, Object> additionalProperties) {
        logMessage(LogLevel.ERROR, message, additionalProperties, 0d);
    }

    /**
     * Utility method for logging a message at DEBUG level
     */
    public static void logDebug(String message) {
        logMessage(DEBUG, message, new HashMap<>(), 0d);
    }

    /**
     * Log message at DEBUG level with additional properties
     */
    public static void logDebug(String message, Map<String, Object> additionalProperties) {
        logMessage(DEBUG, message, additionalProperties, 0d);
    }

    /**
     * Utility method for logging a message at Critical level
     */
    public static void logCritical(String message) {
        logMessage(CRITICAL, message, new HashMap<>(), 0d);
    }

    /**
     * Log message at CRITICAL loglevel with additional properties
     */
    public static void logCritical(String message, Map<String, Object> additionalProperties) {
        logMessage(CRITICAL, message, additionalProperties, 0d);
    }

    /**
     * Utility method for logging important logs, skipped when the endpoint is excluded
     */
    public static void logMessage(LogLevel logLevel, String message, Map<String, Object> additionalProperties, double responseTime, String excludeEndPoint) {
        // Matching uses contains on the configured exclusions, so it is exact: with "/health"
        // excluded, "/health" is skipped but "/health/" is still sent. A skipped call logs nothing
        // at all.
        if (!configurationProperties.getExludeEndpoints().contains(excludeEndPoint)) {
            logMessage(logLevel, message, additionalProperties, responseTime);
        }
    }


    /**
     * Utility method for logging important logs
     */
    public static void logMessage(LogLevel logLevel, String message, Map<String, Object> additionalProperties, double responseTime) {

        try {
            // Building and serializing run on the calling thread; only the HTTP call is deferred
            // to the pool.
            RegimentLogRequest logRequest = getRegimentLogRequest(logLevel, message, additionalProperties, responseTime);
            String regimentRequest = new ObjectMapper().writeValueAsString(logRequest);
            log.debug("Sending log t regiment : " + regimentRequest);
            postMessage(regimentRequest);
        } catch (JsonProcessingException e) {
            // Only this fixed text is logged; the record is dropped and the caller is not told.
            log.error("Could not send log to Regiment");
        }

    }


    private static Map<String, Object> getMetadata() {
        // Falls back to an empty map so each request carries a metadata object rather than null.
        return configurationProperties.getMetaData() != null ? configurationProperties.getMetaData() : new HashMap<>();
    }

    private static void postMessage(String message) {

        // runAsync returns at once and its future is discarded, so callers cannot wait for or
        // observe the send.
        CompletableFuture.runAsync(() -> {
            try {
                // Headers are built at send time, so they use the keys held by
                // configurationProperties at that moment.
                HttpEntity<String> logRequest = new HttpEntity<>(message, getHeaders());

                log.debug("Making call to regiment with message> " + message);
                // The relative path is resolved against the base URL set in initRegimentService.
                ResponseEntity<String> response = regimentRestTemplate.exchange("/log/", HttpMethod.POST, logRequest, String.class);

                log.debug("Successfully sent log to Regiment, Regiment responded with => " +
                        response.getStatusCode());
            } catch (Exception e) {
                log.error("Could not send " + message + " log to Regiment");
            }

        }, THREAD_POOL);
    }

    private static RegimentLogRequest getRegimentLogRequest(LogLevel logLevel, String message, Map<String, Object> logDetails, double responseTime) {

        // A null details map from a public caller is replaced so the payload carries an empty
        // object.
        if (logDetails == null) {
            logDetails = new HashMap<>();
        }

        RegimentLogRequest logRequest = new RegimentLogRequest();
        // Sends the numeric level, for example CRITICAL as 50.
        logRequest.setLogLevel(logLevel.getValue());
        logRequest.setLogMessage(message);
        logRequest.setLogDetails(logDetails);
        // Integer division truncates to whole seconds since the epoch: 1700000000999 ms becomes
        // 1700000000.
        logRequest.setGeneratedAt(System.currentTimeMillis() / 1000);
        // Every record is sent with log type "string".
        logRequest.setLogType(LogType.STRING.getValue());
        logRequest.setResponseTime(responseTime);
        logRequest.setMetadata(getMetadata());

        return logRequest;
    }

    private static HttpHeaders getHeaders() {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Values are read from configuration on each call, under the names defined in
        // RegimentHeaders.
        headers.add(HEADER_API_KEY, configurationProperties.getApiKey());
        headers.add(HEADER_API_SECRET_KEY, configurationProperties.getSecretKey());

        return headers;
    }

    private static String getStacktraceAsString(Exception ex) {
        // printStackTrace writes the exception, its stack frames and any cause chain into the
        // in-memory writer.
        try (StringWriter stringWriter = new StringWriter()) {
            try (PrintWriter printWriter = new PrintWriter(stringWriter)) {
                ex.printStackTrace(printWriter);
                // The text is captured before the writers close, and closing a StringWriter leaves
                // its contents intact.
                return stringWriter.toString();
            }
        } catch (Exception err) {
            // fall through to an empty stack trace
        }
        // Reached only if building the trace throws, leaving an empty trace after the " -- "
        // separator.
        return "";
    }
}
