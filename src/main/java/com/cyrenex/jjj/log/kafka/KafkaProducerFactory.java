/*
 * Builds the Kafka producers that a Commons Pool hands out. create gives each new producer the
 * bootstrap hosts and String serializers for both key and value, wrap gives the pool a default
 * holder for it, and destroyObject closes it when the pool discards it.
 */
package com.cyrenex.jjj.log.kafka;

import java.util.Properties;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Creates the producers of KafkaProducePool, each sending String records to hosts.
 */
public class KafkaProducerFactory extends BasePooledObjectFactory<KafkaProducer<String, String>> {

    /**
     * Passed unchanged to every producer and not checked here, so empty hosts make create throw,
     * which the client test relies on.
     */
    private final String hosts;

    public KafkaProducerFactory(String hosts) {
        this.hosts = hosts;
    }

    @Override
    public KafkaProducer<String, String> create() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, hosts);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        return new KafkaProducer<>(props);
    }

    @Override
    public PooledObject<KafkaProducer<String, String>> wrap(KafkaProducer<String, String> producer) {
        return new DefaultPooledObject<>(producer);
    }

    @Override
    public void destroyObject(PooledObject<KafkaProducer<String, String>> pooled) {
        // Closing flushes any records the producer still buffers and stops its network thread.
        pooled.getObject().close();
    }
}
