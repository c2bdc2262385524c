/*
 * Puts a request ID into the MDC for each incoming request, reusing the caller's traceId header or
 * generating a Snowflake ID, and clears the MDC after completion.
 */
package com.cyrenex.jjj.log.interceptor;

import com.cyrenex.jjj.log.constants.Constants;

import cn.hutool.core.lang.Snowflake;
import cn.hutool.core.util.IdUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public final class LogMDCInterceptor implements HandlerInterceptor{
    private static final long serialVersionUID = 1L;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        //请求头没有链路ID时生成新的ID，否则沿用上游的链路ID
        if(StringUtils.isEmpty(request.getHeader(Constants.TRACE_ID))) {
            // Worker 1, datacenter 3; a missing or empty header gets a fresh numeric ID, stored as
            // its decimal string.
            Snowflake snowflake = IdUtil.getSnowflake(1, 3);
            long id = snowflake.nextId();
            MDC.put(Constants.REQUEST_ID,id+"");
        }else {
            MDC.put(Constants.REQUEST_ID,request.getHeader(Constants.TRACE_ID));
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) throws Exception {
        // Clears every MDC key, not just the request ID, so a reused thread starts the next
        // request empty.
        MDC.clear();
    }

}
