package com.cyrenex.jjj.log.kafka;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyrenex.jjj.log.KafkaTestSupport;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KafkaProduceClientTest {

    @Test
    void everyPushReachesTheTopicThroughPooledProducers() throws Exception {
        KafkaProduceClient client = KafkaProduceClient.getInstance(KafkaTestSupport.BROKER.getBrokersAsString());
        // More pushes than the pool's 10 producers: each one must be given back for the next.
        for (int i = 0; i < 12; i++) {
            client.push("client-logs", "{\"messages\":\"push " + i + "\"}");
        }
        client.push("client-logs", Arrays.asList("{\"messages\":\"push list a\"}", "{\"messages\":\"push list b\"}"));

        assertEquals(14, KafkaTestSupport.records("client-logs", "push", "push list b").size());
    }

    @Test
    void pushWithoutAProducerDoesNotThrow() throws Exception {
        // No producer can be made for empty hosts, so the pool hands out none.
        Constructor<KafkaProduceClient> constructor = KafkaProduceClient.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        KafkaProduceClient client = constructor.newInstance("");
        assertDoesNotThrow(() -> client.push("client-logs", "{\"messages\":\"lost\"}"));
        assertDoesNotThrow(() -> client.push("client-logs", Arrays.asList("{\"messages\":\"lost\"}")));
    }
}
