/*
 * Wires Regiment into Spring MVC and times each request. The constructor sets up the static
 * Regiment facade from the bound settings and Spring's RestTemplateBuilder, so static calls can
 * send once this configuration has been built. The class registers itself as an interceptor.
 * preHandle stamps the start time on the request, and afterCompletion reads it back to build the
 * entry. That entry goes to RegimentService.logMessage together with the URI used for the
 * exclusion check.
 */
package tech.valvivia.configurations;

import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.METHOD;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.PATH;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.PROTOCOL;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.QUERY_PARAMS;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.REMOTE_IP;
import static tech.valvivia.constants.RegimentConstants.LogDetailParameters.STATUS_CODE;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.valvivia.constants.RegimentConstants.LogLevel;
import tech.valvivia.errorhandling.RegimentExhangeErrorhandler;
import tech.valvivia.service.Regiment;
import tech.valvivia.service.RegimentService;

/**
 * Imported by EnableRegiment: binds the settings, makes RegimentService and its error handler beans,
 * runs their @Async methods on Spring's task executor, starts the static Regiment facade and sends
 * one INFO entry for every request the application handles.
 */
@EnableAsync
@EnableConfigurationProperties(RegimentConfigurationProperties.class)
@Import({ RegimentService.class, RegimentExhangeErrorhandler.class })
public class RegimentMvcConfigurer implements WebMvcConfigurer, HandlerInterceptor {

    // Request attribute key, prefixed with the class name so it cannot clash with other
    // attributes; it carries the preHandle timestamp over to afterCompletion.
    private static final String START_TIME = RegimentMvcConfigurer.class.getName() + ".startTime";

    private final RegimentService regimentService;

    public RegimentMvcConfigurer(final RegimentConfigurationProperties configurationProperties,
            final RestTemplateBuilder restTemplateBuilder, final RegimentService regimentService) {
        this.regimentService = regimentService;
        // The facade receives the bound settings and Spring's RestTemplateBuilder, and it is set
        // up each time this configuration is constructed.
        Regiment.initRegimentService(configurationProperties, restTemplateBuilder);
    }

    @Override
    public void addInterceptors(final InterceptorRegistry registry) {
        // Registering this very instance makes preHandle and afterCompletion run for each handled
        // request, which pairs the START_TIME stamp with its later read.
        registry.addInterceptor(this);
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) {
        request.setAttribute(START_TIME, System.currentTimeMillis());
        // Returning true lets every request continue; this interceptor only observes.
        return true;
    }

    /**
     * Sends method, path, status and timing; a request URI listed in regiment.exlude-endpoints sends
     * nothing.
     */
    @Override
    public void afterCompletion(final HttpServletRequest request, final HttpServletResponse response,
            final Object handler, final Exception ex) {
        final Map<String, Object> details = new HashMap<>();
        details.put(PROTOCOL, request.getProtocol());
        details.put(REMOTE_IP, request.getRemoteAddr());
        details.put(METHOD, request.getMethod());
        // Read after completion, so this is the status that was finally sent.
        details.put(STATUS_CODE, response.getStatus());
        details.put(PATH, request.getRequestURI());
        // Null when the request has no query string.
        details.put(QUERY_PARAMS, request.getQueryString());
        // Needs the attribute that preHandle set for this same request; for example, stamped at
        // 1000 ms and completed at 1042 ms gives 42.0.
        final double responseTime = System.currentTimeMillis() - (long) request.getAttribute(START_TIME);
        // The URI appears twice: once in the message text and once as the last argument, which the
        // service compares with regiment.exlude-endpoints, so /excluded sends nothing.
        this.regimentService.logMessage(LogLevel.INFO, request.getMethod() + " " + request.getRequestURI(), details,
                responseTime, request.getRequestURI());
    }
}
