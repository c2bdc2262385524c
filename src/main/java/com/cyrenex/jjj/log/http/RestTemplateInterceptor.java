/*
 * Sets the current thread's MDC request ID as the traceId header on each RestTemplate request,
 * then passes the request on down the execution chain.
 */
package com.cyrenex.jjj.log.http;

import com.cyrenex.jjj.log.constants.Constants;

import java.io.IOException;

import org.slf4j.MDC;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public final class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest httpRequest, byte[] bytes, ClientHttpRequestExecution clientHttpRequestExecution) throws IOException {
        String reqId  = MDC.get(Constants.REQUEST_ID);
        httpRequest.getHeaders().set(Constants.TRACE_ID,reqId);
        // Returning the chain's response keeps later interceptors and the actual send running.
        return clientHttpRequestExecution.execute(httpRequest, bytes);
    }
}
