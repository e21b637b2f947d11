package com.amazonaws.mobile.api.idfupmzmi3ib;

import com.amazonaws.mobileconnectors.apigateway.ApiRequest;
import com.amazonaws.mobileconnectors.apigateway.ApiResponse;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;

/**
 * Paths are not mapped to methods; every call goes through execute with its own ApiRequest.
 */
@Service(endpoint = "https://api-gateway.example/Development")
public interface CherishMobileHubClient {
    
    /**
     * A generic invoker to invoke any API Gateway endpoint.
     * @param request the request to send
     * @return ApiResponse
     */
    ApiResponse execute(ApiRequest request);
}
