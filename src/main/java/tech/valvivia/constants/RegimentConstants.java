/*
 * Groups the fixed values used to build and send log records: the log type and numeric level
 * codes, keys for request and error details, and the HTTP header names that carry the configured
 * credentials.
 */
package tech.valvivia.constants;

public interface RegimentConstants {

    enum LogType {
        STRING("string");
        private String value;

        LogType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The numeric code is what goes into the payload, so WARNING is sent as 30; higher means more
     * severe, and NOTSET is 0.
     */
    enum LogLevel {
        DEBUG(10),
        INFO(20),
        WARNING(30),
        ERROR(40),
        CRITICAL(50),
        NOTSET(0);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    interface LogDetailParameters {
        String PROTOCOL = "protocol";
        String REMOTE_IP = "remote_ip";
        String METHOD = "method";
        String STATUS_CODE = "status_code";
        String PATH = "path";
        String QUERY_PARAMS = "query_params";
        String ERROR_TYPE = "error_type";
        String ERROR_MESSAGE = "error_message";
    }

    /**
     * Regiment.getHeaders sends the configured key and secret under these names on every request.
     */
    interface RegimentHeaders {
        String HEADER_API_KEY = "api-key";
        String HEADER_API_SECRET_KEY = "api-secret-key";
    }
}
