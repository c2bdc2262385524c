/*
 * Boots the example service with kafka-logback.xml and follows trace ids end to end. MockMvc sends
 * requests through the web layer, the handler logs and returns its MDC request id, and the records
 * read back from async-logs must carry that same id. The second test checks that the MDC adapter
 * is the TTL one, and that a value put on the calling thread reaches both a task in a TTL-wrapped
 * pool and the event that task logs.
 */
package com.cyrenex.jjj.log.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.alibaba.ttl.threadpool.TtlExecutors;
import com.cyrenex.jjj.log.KafkaTestSupport;
import com.cyrenex.jjj.log.constants.Constants;
import com.cyrenex.jjj.log.example.ExampleApplication;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.TtlMDCAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The example service with the test broker's logback configuration: this jar's spring.factories is
 * all that joins the library in.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "logging.config=classpath:kafka-logback.xml")
@AutoConfigureMockMvc
class SpringBootTraceIdTest {

    // Starts the broker before the context reads ${kafka.bootstrap}.
    private static final String HOSTS = KafkaTestSupport.BROKER.getBrokersAsString();

    @Autowired
    private MockMvc mvc;

    @Test
    void eachRequestGetsATraceIdThatItsLogEventsCarry() throws Exception {
        // A traceId header sent with the request is expected to become the request id.
        String given = mvc.perform(get("/hello").param("name", "request a").header(Constants.TRACE_ID, "abc"))
                .andReturn().getResponse().getContentAsString();
        // MockMvc runs the request on the test thread, so the id must be removed once the request
        // ends, or it would carry into the next request.
        assertNull(MDC.get(Constants.REQUEST_ID));
        String generated = mvc.perform(get("/hello").param("name", "request b"))
                .andReturn().getResponse().getContentAsString();
        assertNull(MDC.get(Constants.REQUEST_ID));

        assertEquals("abc", given);
        // With no header, a generated id made only of digits is expected.
        assertTrue(generated.matches("\\d+"), generated);
        // The topic has one partition and the requests ran in order, so record 0 comes from
        // request a and record 1 from request b.
        List<Map<String, Object>> records = KafkaTestSupport.records("async-logs", "hello request", "hello request b");
        assertEquals("abc", records.get(0).get("traceId"));
        assertEquals(generated, records.get(1).get("traceId"));
    }

    @Test
    void mdcFollowsTasksIntoTtlWrappedPools() throws Exception {
        assertTrue(MDC.getMDCAdapter() instanceof TtlMDCAdapter);
        ExecutorService pool = TtlExecutors.getTtlExecutorService(Executors.newSingleThreadExecutor());
        // The pool's thread exists before the value is put, so only TTL can carry it there.
        pool.submit(() -> { }).get();
        MDC.put(Constants.REQUEST_ID, "ttl-1");
        String seen = pool.submit(() -> {
            // The event is logged inside the task, so its traceId shows what the appender sees on
            // the pool thread, not only what MDC.get returns there.
            LoggerFactory.getLogger("async").info("ttl task");
            return MDC.get(Constants.REQUEST_ID);
        }).get();
        MDC.clear();
        pool.shutdown();

        assertEquals("ttl-1", seen);
        assertEquals("ttl-1", KafkaTestSupport.records("async-logs", "ttl task", "ttl task").get(0).get("traceId"));
    }
}
