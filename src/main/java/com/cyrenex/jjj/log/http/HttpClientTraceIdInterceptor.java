/*
 * Adds the MDC request ID as the traceId header on Apache HttpClient requests, letting the
 * downstream LogMDCInterceptor adopt it.
 */
package com.cyrenex.jjj.log.http;

import com.cyrenex.jjj.log.constants.Constants;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;
import org.slf4j.MDC;

public final class HttpClientTraceIdInterceptor implements HttpRequestInterceptor {


    @Override
    public void process(HttpRequest httpRequest, HttpContext httpContext) throws HttpException, IOException {
        String reqId  = MDC.get(Constants.REQUEST_ID);
        // A thread with no ID in its MDC sends the request without the header.
        if (reqId != null) {
            httpRequest.setHeader(Constants.TRACE_ID,reqId);
        }
    }
}
