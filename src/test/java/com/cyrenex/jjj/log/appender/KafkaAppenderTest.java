/*
 * Tests both Kafka appenders end to end against the shared embedded broker. Each test reloads
 * kafka-logback.xml, logs through the "async" or "queued" logger, then reads async-logs or
 * queued-logs back and checks the JSON fields. The topics keep the records of earlier tests, so
 * each test filters on message text that only it writes and stops reading at a final message. The
 * MDC is cleared after each test so that trace ids do not carry over from one test to the next.
 */
package com.cyrenex.jjj.log.appender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.status.Status;

import com.cyrenex.jjj.log.KafkaTestSupport;
import com.cyrenex.jjj.log.config.LogIpConfig;
import com.cyrenex.jjj.log.constants.Constants;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

class KafkaAppenderTest {

    @AfterEach
    void clearMdc() {
        MDC.clear();
    }

    @Test
    void asyncAppenderSendsEachEventAsJson() throws Exception {
        Logger log = KafkaTestSupport.configure().getLogger("async");
        MDC.put(Constants.REQUEST_ID, "t-1");
        // The line number is read on the same source line as the log call, so it equals the line
        // the event must report.
        int line = new Throwable().getStackTrace()[0].getLineNumber(); log.info("json info {}", 1);
        // Cleared here so that the next event goes out with no traceId.
        MDC.clear();
        // This WARN event carries an exception, yet its messages field is expected to be just the
        // text; the ERROR event's messages is expected to start with the exception's toString
        // instead.
        log.warn("json warn", new IllegalStateException("x"));
        log.error("json error", new IllegalStateException("json cause"));

        // Reading stops at the ERROR record, whose messages holds "json cause". All three records
        // hold "json", so indexes 0 to 2 are the info, warn and error events.
        List<Map<String, Object>> records = KafkaTestSupport.records("async-logs", "json", "json cause");
        Map<String, Object> info = records.get(0);
        assertEquals("async", info.get("loggerName"));
        assertEquals("INFO", info.get("logLevel"));
        assertEquals(Thread.currentThread().getName(), info.get("method"));
        assertEquals("json info 1", info.get("messages"));
        assertEquals(LogIpConfig.hostName, info.get("serverIp"));
        assertEquals("demo", info.get("projectName"));
        // Both fields come out as the same epoch-millisecond number, so the JSON values are equal.
        assertEquals(info.get("timestamp"), info.get("dateTime"));
        assertEquals("t-1", info.get("traceId"));
        assertEquals(line, info.get("line"));
        assertEquals(((Number) info.get("seq")).longValue() + 1, ((Number) records.get(1).get("seq")).longValue());
        assertNull(records.get(1).get("traceId"));
        assertEquals("json warn", records.get(1).get("messages"));
        assertTrue(((String) records.get(2).get("messages")).startsWith("java.lang.IllegalStateException: json cause"));
    }

    @Test
    void queuedAppenderSendsThroughItsWorkerUntilStopped() throws Exception {
        LoggerContext context = KafkaTestSupport.configure();
        Logger log = context.getLogger("queued");
        // Here the INFO event's messages is expected to be only its text, though it has an
        // exception attached; for the WARN event the exception text is expected.
        log.info("worker info", new IllegalStateException("x"));
        log.warn("worker warn", new IllegalStateException("worker cause"));

        List<Map<String, Object>> records = KafkaTestSupport.records("queued-logs", "worker", "worker cause");
        assertEquals("worker info", records.get(0).get("messages"));
        assertEquals(Thread.currentThread().getName(), records.get(0).get("method"));
        assertEquals("demo", records.get(0).get("projectName"));
        assertTrue(((String) records.get(1).get("messages")).startsWith("java.lang.IllegalStateException: worker cause"));

        UnSynchronizedKafkaAppender appender = (UnSynchronizedKafkaAppender) log.getAppender("QUEUED");
        // The worker sleeps after sending this one, so the next two are still queued at stop.
        log.info("worker sent");
        // The pause gives the worker time to take "worker sent" off the queue, so the next two
        // events are the ones waiting when stop is called.
        Thread.sleep(100);
        log.info("worker queued a");
        log.info("worker queued b");
        // stop is expected to end the worker and still deliver the queued events, so both are read
        // from the topic afterwards.
        appender.stop();
        assertFalse(appender.worker.isAlive());
        assertEquals(2, KafkaTestSupport.records("queued-logs", "worker queued", "worker queued b").size());
    }

    @Test
    void queuedWorkerKeepsUpWithASteadyStream() throws Exception {
        LoggerContext context = KafkaTestSupport.configure();
        // The appender is built in code with a 64-entry queue and neverBlock on. The final check
        // that all 150 events arrive is what shows the worker keeps pace.
        UnSynchronizedKafkaAppender appender = new UnSynchronizedKafkaAppender();
        appender.setContext(context);
        appender.setServices(KafkaTestSupport.BROKER.getBrokersAsString());
        appender.setTopic("queued-logs");
        appender.setQueueSize(64);
        appender.setNeverBlock(true);
        appender.start();
        Logger log = context.getLogger("steady");
        // Not additive, so these events reach only this appender and not the appenders of parent
        // loggers.
        log.setAdditive(false);
        log.addAppender(appender);
        // About 60 events a second for over two seconds: more than the queue holds unless the
        // worker keeps up.
        for (int i = 0; i < 150; i++) {
            log.warn("steady {}", i);
            Thread.sleep(15);
        }
        assertEquals(150, KafkaTestSupport.records("queued-logs", "steady", "steady 149").size());
        appender.stop();
    }

    @Test
    void nearlyFullQueueDropsInfoButKeepsWarn() throws Exception {
        Logger log = KafkaTestSupport.configure().getLogger("queued");
        // Twenty INFO events arrive in a burst on the queued logger; fewer than 20 are expected to
        // reach the topic, while the WARN after them is expected to arrive.
        for (int i = 0; i < 20; i++) {
            log.info("drop info");
        }
        log.warn("drop warn");

        List<Map<String, Object>> records = KafkaTestSupport.records("queued-logs", "drop", "drop warn");
        // The WARN event is the last record, because the read stops at it.
        assertEquals("drop warn", records.get(records.size() - 1).get("messages"));
        // Fewer than 20 INFO records before the WARN means that at least one INFO event was
        // dropped.
        assertTrue(records.size() - 1 < 20, "INFO events were kept past the threshold");
    }

    @Test
    void startReportsMissingSettingsAndNeedsAQueueSize() throws Exception {
        // The shared client is created first with the broker's hosts, so these starts reuse it.
        String hosts = KafkaTestSupport.BROKER.getBrokersAsString();
        // A new LoggerContext, not the shared one, so its status list holds only what these two
        // starts report.
        LoggerContext context = new LoggerContext();
        AsyncKafkaAppender async = new AsyncKafkaAppender();
        async.setContext(context);
        // The async appender has neither a topic nor services; both ERROR statuses expected below
        // come from it, and its start does not throw.
        async.start();
        UnSynchronizedKafkaAppender queued = new UnSynchronizedKafkaAppender();
        queued.setContext(context);
        queued.setTopic("queued-logs");
        queued.setServices(hosts);
        // The queued appender has a topic and services but no queue size, and its start is
        // expected to throw rather than report a status.
        assertThrows(IllegalStateException.class, queued::start);

        List<String> errors = context.getStatusManager().getCopyOfStatusList().stream()
                .filter(status -> status.getLevel() == Status.ERROR)
                .map(status -> status.getMessage().substring(0, 12))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("No topic set", "No services "), errors);
        async.stop();
    }
}
