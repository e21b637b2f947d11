// Stand-in for the AWS API Gateway client SDK's ApiClientFactory (module not served here).
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.AmazonClientException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.amazonaws.util.HttpUtils;
import com.amazonaws.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a client for an interface annotated with @Service. Its execute(ApiRequest) sends the
 * request, signed with SigV4, to the endpoint and returns whatever the server answered.
 */
public class ApiClientFactory {
    /**
     * System property that replaces the @Service endpoint, for example http://127.0.0.1:8080.
     */
    private static final String ENDPOINT_PROPERTY = "cherish.api.url";
    private static final String SERVICE_NAME = "execute-api";
    private AWSCredentialsProvider provider;

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.provider = provider;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> apiClass) {
        Service service = apiClass.getAnnotation(Service.class);
        if (service == null) {
            throw new IllegalArgumentException(apiClass.getName() + " has no @Service annotation");
        }
        final String endpoint = System.getProperty(ENDPOINT_PROPERTY, service.endpoint());
        final AWSCredentialsProvider provider = this.provider;
        return (T) Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        if ("execute".equals(method.getName()) && args != null && args.length == 1
                                && args[0] instanceof ApiRequest) {
                            return execute(endpoint, provider, (ApiRequest) args[0]);
                        }
                        // Only execute(ApiRequest) is served here; any other interface method
                        // throws. This differs from the SDK, whose handler also turns a generated
                        // client's @Operation methods into HTTP calls.
                        throw new UnsupportedOperationException(method.toString());
                    }
                });
    }

    /**
     * Runs on the caller's thread; getting credentials and the HTTP call both block. Any status,
     * errors included, comes back as a response; only a failed connection throws.
     */
    private static ApiResponse execute(String endpoint, AWSCredentialsProvider provider, ApiRequest request) {
        byte[] body = request.body != null ? request.body : new byte[0];
        DefaultRequest<Void> signed = new DefaultRequest<Void>(SERVICE_NAME);
        signed.setEndpoint(URI.create(endpoint));
        signed.setResourcePath(request.path);
        signed.setHttpMethod(request.httpMethod);
        signed.setHeaders(new LinkedHashMap<String, String>(request.headers));
        signed.setParameters(new LinkedHashMap<String, String>(request.parameters));
        signed.setContent(new ByteArrayInputStream(body));
        if (provider != null) {
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName(SERVICE_NAME);
            signer.sign(signed, provider.getCredentials());
        }

        String url = HttpUtils.appendUri(endpoint, request.path);
        String query = HttpUtils.encodeParameters(signed);
        if (query != null) {
            url += "?" + query;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(request.httpMethod.name());
            for (Map.Entry<String, String> header : signed.getHeaders().entrySet()) {
                // HttpURLConnection writes Host and Content-Length itself.
                if (!"Host".equalsIgnoreCase(header.getKey())
                        && !"Content-Length".equalsIgnoreCase(header.getKey())) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] content = in != null ? IOUtils.toByteArray(in) : null;
            return new ApiResponse(code, connection.getResponseMessage(), content);
        } catch (IOException e) {
            throw new AmazonClientException("Unable to execute HTTP request: " + e.getMessage(), e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
