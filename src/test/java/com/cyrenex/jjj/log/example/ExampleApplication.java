/*
 * Runnable demo. main starts a one-broker Kafka with the two example topics before Spring Boot
 * starts, so the broker is already listening when logging is set up. The hello endpoint logs one
 * line and returns the MDC request id, which lets the trace id test compare the id in the response
 * with the traceId that was logged.
 */
package com.cyrenex.jjj.log.example;

import com.cyrenex.jjj.log.constants.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example service: a Kafka broker on localhost:9092, then a web service on port 8080 whose log lines
 * go through both appenders (example-logback.xml).
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        // The broker is never stopped in this code, so it lives as long as the process.
        new EmbeddedKafkaBroker(1, true, 1, "example-async", "example-queued").kafkaPorts(9092).afterPropertiesSet();
        new SpringApplicationBuilder(ExampleApplication.class)
                .properties("logging.config=classpath:example-logback.xml")
                .run(args);
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        logger.info("hello {}", name);
        // Returns null when the MDC holds no request id for this thread.
        return MDC.get(Constants.REQUEST_ID);
    }
}
