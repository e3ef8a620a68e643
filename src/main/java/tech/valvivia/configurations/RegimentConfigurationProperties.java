package tech.valvivia.configurations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings bound from regiment.*: the API key and secret sent as headers, metadata added to every
 * entry, endpoints whose entries are dropped, and the server that receives the entries.
 */
@ConfigurationProperties(prefix = "regiment")
public class RegimentConfigurationProperties {

    private String apiKey;

    private String secretKey;

    /**
     * Null when unset; the senders then use an empty map.
     */
    private Map<String, Object> metaData;

    private List<String> exludeEndpoints = new ArrayList<>();

    /**
     * When set, "/log/" resolves against this instead of the senders' default server.
     */
    private String serverUrl;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }

    public List<String> getExludeEndpoints() {
        return exludeEndpoints;
    }

    public void setExludeEndpoints(List<String> exludeEndpoints) {
        this.exludeEndpoints = exludeEndpoints;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
