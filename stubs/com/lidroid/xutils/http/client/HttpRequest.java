/*
 * Stand-in for the xUtils library, written from this app's calls: holds the request methods
 * that HttpUtils.send takes.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /**
     * Only GET and POST; xUtils' HttpMethod also has PUT, DELETE and others.
     */
    public enum HttpMethod {
        GET, POST
    }

    private HttpRequest() {
    }
}
