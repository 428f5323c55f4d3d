/*
 * Reads the site's PDMP settings from the Rx console with one GET per call and no caching, and
 * maps the JSON answer onto ResponseDTO; the base URL, API key and site code come from the
 * rx.console properties.
 */
package com.obvitor.pmix.inbound.console;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Asks the Rx console for the site's PDMP and settings.
 */
@Component
public class ConsoleProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleProxy.class);

    private final RestTemplate restTemplate = new RestTemplate();

    @Value("${rx.console.baseUrl}")
    private String baseUrl;

    @Value("${rx.console.apiKey}")
    private String apiKey;

    @Value("${rx.console.siteCode}")
    private String siteCode;

    public ResponseDTO getPDMPInfo() {
        LOGGER.debug("Console request for site {}", siteCode);
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-API-KEY", apiKey);
        // The site code fills {siteCode} as a URI variable and is encoded; a 4xx or 5xx answer
        // makes RestTemplate throw, and an empty body returns null.
        return restTemplate.exchange(baseUrl + "/api/sites/{siteCode}/pdmp", HttpMethod.GET,
                new HttpEntity<>(headers), ResponseDTO.class, siteCode).getBody();
    }
}
