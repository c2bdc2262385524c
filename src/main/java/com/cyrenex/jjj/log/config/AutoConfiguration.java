/*
 * Registers the request-ID interceptor for every Spring MVC path, so each incoming request gets an
 * MDC request ID before its handler runs.
 */
package com.cyrenex.jjj.log.config;

import com.cyrenex.jjj.log.interceptor.LogMDCInterceptor;

import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public class AutoConfiguration implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        //添加链路ID拦截器，拦截所有路径
        registry.addInterceptor(new LogMDCInterceptor()).addPathPatterns("/**");
    }
}
