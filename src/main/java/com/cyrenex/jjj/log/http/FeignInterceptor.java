/*
 * Copies the current thread's MDC request ID into the traceId header of each outgoing Feign
 * request so the callee can reuse it.
 */
package com.cyrenex.jjj.log.http;

import com.cyrenex.jjj.log.constants.Constants;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.slf4j.MDC;

public class FeignInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate requestTemplate) {
        String reqId  = MDC.get(Constants.REQUEST_ID);
        //将当前线程的链路ID向下传递
        requestTemplate.header(Constants.TRACE_ID, reqId);
    }
}
