package com.telsaria.thesis.mobile.rest.resources.tools;

import org.springframework.http.HttpHeaders;

/**
 * Response headers of the mobile REST API's paged lists.
 */
public class HttpHeadersBuilder {

    /** The header with the total number of results when the body holds only one page of them. */
    public static final String TOTAL_RESULTS_HEADER = "X-Total-Results";

    public static HttpHeaders createTotalResults(String totalResults) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(TOTAL_RESULTS_HEADER, totalResults);
        return headers;
    }
}
