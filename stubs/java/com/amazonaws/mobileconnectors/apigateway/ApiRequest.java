// Stand-in for the AWS API Gateway client SDK's ApiRequest (module not served here).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.http.HttpMethodName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call for a generic API client's execute: method, path, query parameters, headers and body.
 */
public class ApiRequest {
    final String serviceName;
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    final Map<String, String> parameters = new LinkedHashMap<String, String>();
    String path = "";
    HttpMethodName httpMethod = HttpMethodName.GET;
    byte[] body;

    public ApiRequest(String serviceName) {
        this.serviceName = serviceName;
    }

    public ApiRequest withPath(String path) {
        this.path = path;
        return this;
    }

    public ApiRequest withHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public ApiRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public ApiRequest withParameters(Map<String, String> parameters) {
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        return this;
    }

    public ApiRequest withBody(byte[] body) {
        this.body = body;
        return this;
    }

    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    public String getPath() {
        return path;
    }
}
