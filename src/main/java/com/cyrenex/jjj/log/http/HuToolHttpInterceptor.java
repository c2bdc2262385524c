/*
 * Adds the MDC request ID as the traceId header on Hutool HTTP requests; nothing is added when the
 * current thread has no ID.
 */
package com.cyrenex.jjj.log.http;

import com.cyrenex.jjj.log.constants.Constants;

import cn.hutool.http.HttpBase;
import cn.hutool.http.HttpInterceptor;

import org.slf4j.MDC;

public final class HuToolHttpInterceptor implements HttpInterceptor {

    @Override
    public void process(HttpBase httpbase) {
        String reqId  = MDC.get(Constants.REQUEST_ID);
        if (reqId != null) {
            httpbase.header(Constants.TRACE_ID, reqId);
        }
    }
}
