package tech.valvivia.errorhandling;

import java.io.IOException;
import java.net.URI;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;

/**
 * Treats every status outside 2xx from the Regiment backend as an error and raises an exception
 * that names the status.
 */
@Component
public class RegimentExhangeErrorhandler implements ResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        return !response.getStatusCode().is2xxSuccessful();
    }

    @Override
    public void handleError(URI url, HttpMethod method, ClientHttpResponse response) throws IOException {
        throw new RestClientException("Regiment responded with " + response.getStatusCode() + " to " + method + " " + url);
    }
}
