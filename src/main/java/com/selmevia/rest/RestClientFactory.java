/*
 * Hands out one shared RestClient, created as a SpringRestTemplateRestClient on the first call and
 * handed back unchanged on later calls.
 */
package com.selmevia.rest;

import com.selmevia.rest.client.SpringRestTemplateRestClient;

/**
 * RestClient工程.
 */
public final class RestClientFactory {
    private static RestClient restClient;
    
    private RestClientFactory() {
        
    }
    
    public static final RestClient getRestClientInstance() {
        if (restClient == null) {
            restClient = new SpringRestTemplateRestClient();
        }
        return restClient;
    }
}
