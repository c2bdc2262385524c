/*
 * Shared test harness. Its static block starts one embedded broker with the three test topics,
 * publishes the broker's address as the kafka.bootstrap system property, and creates the client
 * singleton with that address. configure reloads the logback setup that reads the property, and
 * records reads back what the appenders sent. All of this runs in the class initializer, so any
 * test that touches BROKER, configure or records gets a running broker before logging is
 * configured.
 */
package com.cyrenex.jjj.log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.cyrenex.jjj.log.kafka.KafkaProduceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * One embedded broker for the whole test run, since KafkaProduceClient keeps the hosts of its first
 * call. kafka-logback.xml reads its address as ${kafka.bootstrap}.
 */
public final class KafkaTestSupport {

    /**
     * One broker with controlled shutdown on and one partition per topic, so the records of a
     * topic are read back in the order they were sent.
     */
    public static final EmbeddedKafkaBroker BROKER = new EmbeddedKafkaBroker(1, true, 1, "async-logs", "queued-logs", "client-logs");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Starts the broker; its address is only known after this call.
        BROKER.afterPropertiesSet();
        System.setProperty("kafka.bootstrap", BROKER.getBrokersAsString());
        // This runs before any test configures logback, so this first call fixes the hosts that
        // the shared client keeps.
        KafkaProduceClient.getInstance(BROKER.getBrokersAsString());
    }

    private KafkaTestSupport() {
    }

    /**
     * Loads kafka-logback.xml as logback loads a service's configuration, with fresh appenders.
     */
    public static LoggerContext configure() throws JoranException {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset stops and detaches the appenders of the previous configuration, so each test
        // starts with new appender instances and empty queues.
        context.reset();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(KafkaTestSupport.class.getResource("/kafka-logback.xml"));
        return context;
    }

    /**
     * Reads the topic from its start and keeps the JSON records whose messages hold marker, until
     * one holds last (or 30 seconds pass).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> records(String topic, String marker, String last) throws IOException {
        // A random group id with auto-commit off gives each call a fresh consumer with no
        // committed offsets. consumerProps also sets the earliest offset reset, so records from
        // earlier tests come back too, which is why callers pass markers that only their own test
        // writes.
        Map<String, Object> props = KafkaTestUtils.consumerProps(UUID.randomUUID().toString(), "false", BROKER);
        List<Map<String, Object>> found = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singleton(topic));
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    Map<String, Object> json = MAPPER.readValue(record.value(), Map.class);
                    String messages = (String) json.get("messages");
                    // One record can both hold marker and be last, as in the ttl test where both
                    // are "ttl task"; it is then kept before the method returns.
                    if (messages.contains(marker)) {
                        found.add(json);
                    }
                    if (messages.contains(last)) {
                        return found;
                    }
                }
            }
        }
        // On timeout the partial list is returned, so missing records show up as failed size or
        // index assertions in the caller.
        return found;
    }
}
