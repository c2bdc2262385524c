/*
 * Checks four outgoing-request interceptors, for Feign, RestTemplate, Apache HttpClient and
 * Hutool, by sending one request through each client to a JDK HttpServer on loopback. The server's
 * handler stores the traceId header it receives in a static field. Each test sets or leaves out
 * the MDC request id, then compares it with what arrived. After each test both the MDC and that
 * field are cleared, so one test's value cannot satisfy the next.
 */
package com.cyrenex.jjj.log.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.hutool.http.HttpRequest;

import com.cyrenex.jjj.log.constants.Constants;
import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.RequestLine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.web.client.RestTemplate;

/**
 * Each client calls a loopback server that records the traceId header it received.
 */
class TraceIdInterceptorsTest {

    private static HttpServer server;

    private static String url;

    /**
     * volatile because the server's handler thread writes it and the test thread reads it after
     * the call returns.
     */
    private static volatile String received;

    interface Hello {
        @RequestLine("GET /")
        String hello();
    }

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and the URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders().getFirst(Constants.TRACE_ID);
            // A length of 2 matches the "ok" body exactly, so the client can read the whole
            // response and return.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void clearMdc() {
        MDC.clear();
        // Reset so that a test expecting no header is not fooled by the previous test's value.
        received = null;
    }

    @Test
    void feignSendsTheTraceId() {
        MDC.put(Constants.REQUEST_ID, "feign-1");
        // Hello maps hello() to a GET on the server's root path, so this sends exactly one request
        // through the interceptor.
        Feign.builder().requestInterceptor(new FeignInterceptor()).target(Hello.class, url).hello();
        assertEquals("feign-1", received);
    }

    @Test
    void restTemplateSendsTheTraceId() {
        MDC.put(Constants.REQUEST_ID, "rest-1");
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getInterceptors().add(new RestTemplateInterceptor());
        restTemplate.getForObject(url, String.class);
        assertEquals("rest-1", received);
    }

    @Test
    void httpClientSendsTheTraceIdOnlyWhenSet() throws IOException {
        try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorFirst(new HttpClientTraceIdInterceptor()).build()) {
            // This first request has no MDC value, so the header is expected to be absent
            // altogether rather than sent empty.
            EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
            assertNull(received);
            MDC.put(Constants.REQUEST_ID, "apache-1");
            EntityUtils.consume(client.execute(new HttpGet(url)).getEntity());
            assertEquals("apache-1", received);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void hutoolSendsTheTraceIdOnlyWhenSet() {
        // A new interceptor is added to each request, and with no request id set no header may
        // arrive.
        HttpRequest.get(url).addInterceptor(new HuToolHttpInterceptor()).execute().close();
        assertNull(received);
        MDC.put(Constants.REQUEST_ID, "hutool-1");
        HttpRequest.get(url).addInterceptor(new HuToolHttpInterceptor()).execute().close();
        assertEquals("hutool-1", received);
    }
}
