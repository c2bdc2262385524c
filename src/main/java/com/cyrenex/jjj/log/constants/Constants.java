/*
 * Header name and MDC key that carry the request ID.
 */
package com.cyrenex.jjj.log.constants;

public interface Constants {

    String TRACE_ID = "traceId";

    String REQUEST_ID = "REQUEST-ID";
}
