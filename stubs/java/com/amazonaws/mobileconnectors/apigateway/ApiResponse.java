// Stand-in for the AWS API Gateway client SDK's ApiResponse (module not served here).
package com.amazonaws.mobileconnectors.apigateway;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * What the server answered: status code, status text and body.
 */
public class ApiResponse {
    private final int statusCode;
    private final String statusText;
    private final byte[] content;

    ApiResponse(int statusCode, String statusText, byte[] content) {
        this.statusCode = statusCode;
        this.statusText = statusText;
        this.content = content;
    }

    public InputStream getContent() throws IOException {
        return content != null ? new ByteArrayInputStream(content) : null;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusText() {
        return statusText;
    }
}
