/*
 * Holds one log entry for Jackson to write. Fields are read directly because the class has setters
 * but no getters, and their names are written in snake_case.
 */
package tech.valvivia.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

/**
 * The JSON body of one log entry, written in snake_case: log_level, log_message, log_details,
 * generated_at, log_type, response_time, metadata.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RegimentLogRequest {

    /**
     * Numeric level; the tests see 20 for info, 30 for WARNING, 40 for errors and exceptions, and
     * 50 for critical entries.
     */
    private int logLevel;

    private String logMessage;

    private Map<String, Object> logDetails;

    /**
     * Epoch seconds.
     */
    private long generatedAt;

    /**
     * The tests see "string" here for plain message entries.
     */
    private String logType;

    /**
     * Milliseconds from the request interceptor, or the value a caller passes; it is 0.0 for
     * entries sent without timing, as the "disk low" test shows.
     */
    private double responseTime;

    /**
     * Taken from regiment.meta-data, for example service=orders in the tests.
     */
    private Map<String, Object> metadata;

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public void setLogDetails(Map<String, Object> logDetails) {
        this.logDetails = logDetails;
    }

    public void setGeneratedAt(long generatedAt) {
        this.generatedAt = generatedAt;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setResponseTime(double responseTime) {
        this.responseTime = responseTime;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
