package tech.valvivia.service;

import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.ERROR_MESSAGE;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.ERROR_TYPE;
import static tech.valvivia.constants.RegimentConstants.RegimentHeaders.HEADER_API_KEY;
import static tech.valvivia.constants.RegimentConstants.RegimentHeaders.HEADER_API_SECRET_KEY;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

import tech.valvivia.configurations.RegimentConfigurationProperties;
import tech.valvivia.constants.RegimentConstants.LogLevel;
import tech.valvivia.constants.RegimentConstants.LogType;
import tech.valvivia.errorhandling.RegimentExhangeErrorhandler;
import tech.valvivia.models.RegimentLogRequest;

/**
 * Service class that handles logging to the Regiment backend
 */
@Service
public class RegimentService {

    private static final Logger log = LoggerFactory.getLogger(RegimentService.class);

    private static final String REGIMENT_SERVER_URL = "https://ingest.valvivia.tech";

    private RegimentConfigurationProperties configurationProperties;

    private RestTemplate regimentRestTemplate;

    /**
     * The error handler decides which HTTP statuses raise an exception from exchange, so it shapes
     * what reaches the callers below.
     */
    @Autowired
    public RegimentService(final RegimentConfigurationProperties configurationProperties,
            final RestTemplateBuilder restTemplateBuilder, final RegimentExhangeErrorhandler errorHandler) {
        this.configurationProperties = configurationProperties;
        this.regimentRestTemplate = restTemplateBuilder.build();
        // Replaces any root URI the builder set, so relative paths such as "/log/" resolve against
        // regiment.server-url when set, else REGIMENT_SERVER_URL, e.g. REGIMENT_SERVER_URL + "/log/".
        this.regimentRestTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(configurationProperties.getServerUrl() != null ? configurationProperties.getServerUrl() : REGIMENT_SERVER_URL));
        this.regimentRestTemplate.setErrorHandler(errorHandler);
    }

    /**
     * Public method to log exception and stacktrace to the Regiment backend
     * (Asynchronously)
     * 
     * @param message String message which desirbes the error
     * @param ex      Exception
     */
    @Async
    public void logException(final String message, final Exception ex) {
        // The caller's message, not ex.getMessage(), becomes error_message here. The Class object
        // in error_type is written by Jackson as its fully qualified name.
        final Map<String, Object> logDetails = new HashMap<>();
        logDetails.put(ERROR_TYPE, ex.getClass());
        logDetails.put(ERROR_MESSAGE, message);
        // Calls through this bypass the Spring proxy, so the inner @Async has no effect and the
        // whole chain runs on this method's async thread. The same holds for every delegating call
        // below.
        this.logException(message, ex, logDetails);
    }


    /**
     * Publich method to log exception by passing only the Exception
     * 
     * @param ex Exception
     */
    @Async
    public void logException(final Exception ex) {
        // A null exception message becomes "" so the log text starts with "" rather than "null".
        final String message = ex.getMessage() == null ? "" : ex.getMessage();
        final Map<String, Object> logDetails = new HashMap<>();
        logDetails.put(ERROR_TYPE, ex.getClass());
        logDetails.put(ERROR_MESSAGE, message);
        this.logException(message, ex, logDetails);
    }

    /**
     * Publich method to log exception by passing Exception and the log properties
     * associated with the log
     * 
     * @param ex         Exception
     * @param logDetails Log properties associated with the log
     */
    @Async
    public void logException(final Exception ex, final Map<String, Object> logDetails) {
        final String message = ex.getMessage() == null ? "" : ex.getMessage();
        // Values already in logDetails win. The caller's map is modified in place, so it must be
        // non-null and mutable whenever a key is missing.
        if (!logDetails.containsKey(ERROR_TYPE)) {
            logDetails.put(ERROR_TYPE, ex.getClass());
        }
        if (!logDetails.containsKey(ERROR_MESSAGE)) {
            logDetails.put(ERROR_MESSAGE, message);
        }
        this.logException(message, ex, logDetails);
    }

    /**
     * Publich method to log exception by passing exception,string message and the
     * additional properties associated with the log
     * 
     * @param message    Log message
     * @param ex         Exception
     * @param logDetails Meta data associated with the log
     */
    @Async
    public void logException(final String message, final Exception ex, final Map<String, Object> logDetails) {
        // Fills only missing keys. Callers that pass a map shared across calls will see these keys
        // added.
        if (!logDetails.containsKey(ERROR_TYPE)) {
            logDetails.put(ERROR_TYPE, ex.getClass());
        }
        if (!logDetails.containsKey(ERROR_MESSAGE)) {
            logDetails.put(ERROR_MESSAGE, message);
        }
        // Message and trace are joined into one string, e.g. "Timeout -- java.io.IOException:
        // x\n\tat ...". A failed trace leaves "Timeout -- ".
        final String logMessage = message + " -- " + this.getStacktraceAsString(ex);
        // Exceptions are always sent at ERROR with a response time of 0.0.
        this.logMessage(LogLevel.ERROR, logMessage, logDetails, 0.0);
    }

    /**
     * Publich method to log a message to the Regiment backend
     * 
     * @param logLevel   Log level
     * @param message    Message associated with the log
     */
    @Async
    public void logMessage(final LogLevel logLevel, final String message) {
        this.logMessage(logLevel, message, new HashMap<>(), 0.0);
    }

    /**
     * Publich method to log a message with additional properties to the Regiment
     * backend
     * 
     * @param logLevel             Log level
     * @param message              Message associated with the log
     * @param additionalProperties Meta data associated with the log
     */
    @Async
    public void logMessage(final LogLevel logLevel, final String message,
            final Map<String, Object> additionalProperties) {
        this.logMessage(logLevel, message, additionalProperties, 0.0);
    }

    /**
     * Public method to log an INFO message the Regiment backend
     * 
     * @param message Message associated with the log
     */
    @Async
    public void logInfo(final String message) {
        this.logMessage(LogLevel.INFO, message, new HashMap<>(), 0.0);
    }

    /**
     * Public method to log an INFO message with additional properties to the
     * Regiment backend
     * 
     * @param message              Message associated with the log
     * @param additionalProperties Meta data associated with the log
     */
    @Async
    public void logInfo(final String message, final Map<String, Object> additionalProperties) {
        this.logMessage(LogLevel.INFO, message, additionalProperties, 0.0);
    }

    /**
     * Public method to an ERROR message the Regiment backend
     * 
     * @param message Message associated with the log
     */
    @Async
    public void logError(final String message) {
        this.logMessage(LogLevel.ERROR, message, new HashMap<>(), 0.0);
    }

    /**
     * Publich method to log an ERROR message with additional properties to the
     * Regiment backend
     * 
     * @param message              Message associated with the log
     * @param additionalProperties Meta data associated with the log
     */
    @Async
    public void logError(final String message, final Map<String, Object> additionalProperties) {
        this.logMessage(LogLevel.ERROR, message, additionalProperties, 0.0);
    }

    /**
     * Publich method to log a message with additional properties to the Regiment
     * backend, unless the given endpoint is configured to be excluded
     * 
     * @param logLevel             Log level
     * @param message              Message associated with the log
     * @param additionalProperties Meta data associated with the log
     * @param responseTime         Reponse time of the request or method
     * @param excludeEndPoint      Endpoint checked against the excluded endpoints
     */
    @Async
    public void logMessage(final LogLevel logLevel, final String message, final Map<String, Object> additionalProperties,
            double responseTime, final String excludeEndPoint) {
        // Exact string match against the configured list. Only endpoints not in the list are sent.
        if(!configurationProperties.getExludeEndpoints().contains(excludeEndPoint)){
            this.logMessage(logLevel, message, additionalProperties,responseTime);
        }
    }


    /**
     * Publich method to log a message with additional properties to the Regiment
     * backend
     * 
     * @param logLevel             Log level
     * @param message              Message associated with the log
     * @param additionalProperties Meta data associated with the log
     * @param responseTime         Reponse time of the request or method
     */
    @Async
    public void logMessage(final LogLevel logLevel, final String message, final Map<String, Object> additionalProperties,
            double responseTime) {
        // Only serialization failures are caught here. Error statuses go to the error handler set
        // in the constructor, and other client exceptions propagate out of this method.
        try {
            final RegimentLogRequest logRequest = this.getRegimentLogRequest(logLevel, message, additionalProperties,responseTime);
            final String regimentRequest = new ObjectMapper().writeValueAsString(logRequest);
            log.debug("Sending log t regiment : " + regimentRequest);
            final ResponseEntity<String> response = this.postMessage(regimentRequest);
            log.debug("Response code from rRegiment ==> " + response.getHeaders());
        } catch (JsonProcessingException e) {
            log.error("Could not send log to Regiment");
        }
    }

    /**
     * Internal private method to get the metadata associated with the log
     * 
     * @return represents the metadata
     */
    private Map<String, Object> getMetadata() {
        // A null metadata setting becomes an empty map, so every request carries a metadata
        // object.
        return configurationProperties.getMetaData() != null ? configurationProperties.getMetaData() : new HashMap<>();
    }

    /**
     * Private method to invoke the regiment backend to send message
     * 
     * @param message Serialized and stringified version of the Regiment log request
     *                which is going to be sent to Regiment backend
     * @return ResponseEntity of the call (not async)
     */
    private ResponseEntity<String> postMessage(final String message) {
        final HttpEntity<String> logRequest = new HttpEntity<>(message, this.getHeaders());
        log.debug("Making call to regiment with message> " + message);
        return this.regimentRestTemplate.exchange("/log/", HttpMethod.POST, logRequest, String.class);

    }

    /**
     * Internal private method that represents the factory method to create the log
     * request object
     * that is going to be sent to Regiment backend
     * 
     * @param logLevel     Log level
     * @param message      Message associated with the log
     * @param logDetails   MAPof String and object to represent the properties
     *                     associated with the log
     * @param responseTime Reponse time of the request or method
     * @return RegimentLogRequest instance
     */
    private RegimentLogRequest getRegimentLogRequest(final LogLevel logLevel, final String message,
            Map<String, Object> logDetails, double responseTime) {
        // A null map becomes an empty one, so log details are always present in the request.
        if (logDetails == null) {
            logDetails = new HashMap<>();
        }
        final RegimentLogRequest logRequest = new RegimentLogRequest();
        logRequest.setLogLevel(logLevel.getValue());
        logRequest.setLogMessage(message);
        logRequest.setLogDetails(logDetails);
        // Whole epoch seconds, truncated: 1234567 ms gives 1234.
        logRequest.setGeneratedAt(System.currentTimeMillis() / 1000);
        // Every request is sent with the STRING log type, whatever the message holds.
        logRequest.setLogType(LogType.STRING.getValue());
        logRequest.setResponseTime(responseTime);
        logRequest.setMetadata(this.getMetadata());
        return logRequest;
    }

    /**
     * Internal method which constructs the HTTP headers that are going to be PSOTted
     * to Regiment backend
     * 
     * @return HttpHeaders instance
     */
    private HttpHeaders getHeaders() {
        final HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Credentials are read on every call rather than cached in the template.
        headers.add(HEADER_API_KEY, configurationProperties.getApiKey());
        headers.add(HEADER_API_SECRET_KEY, configurationProperties.getSecretKey());
        return headers;
    }

    /**
     * Internal private method to extract the stacktrace from the Exception
     * 
     * @param ex Exception
     * @return Generated stacktrace as a string
     */
    private String getStacktraceAsString(final Exception ex) {
        // Resources close in reverse order, the PrintWriter first. If building the trace fails, ""
        // is returned, so the log is still sent without it.
        try (final StringWriter sw = new StringWriter(); final PrintWriter pw = new PrintWriter(sw)) {
            ex.printStackTrace(pw);
            return sw.toString();
        } catch (final Exception e) {
            return "";
        }
    }

}
