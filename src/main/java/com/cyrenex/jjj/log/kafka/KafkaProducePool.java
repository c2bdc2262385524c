/*
 * Wraps a commons-pool2 pool of Kafka producers that KafkaProducerFactory builds for the given
 * hosts.
 */
package com.cyrenex.jjj.log.kafka;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducePool {

    private final static Logger logger = LoggerFactory.getLogger(KafkaProducePool.class);

    private GenericObjectPool<KafkaProducer<String, String>> pool;

    public KafkaProducePool(String hosts){
        GenericObjectPoolConfig<KafkaProducer<String, String>> poolConfig = new GenericObjectPoolConfig<>();
        // Idle producers range from one to five and ten exist at most; a borrow waits up to one
        // second when all ten are out.
        poolConfig.setMinIdle(1);
        poolConfig.setMaxIdle(5);
        poolConfig.setMaxTotal(10);
        poolConfig.setMaxWaitMillis(1000);
        pool = new GenericObjectPool<>(new KafkaProducerFactory(hosts), poolConfig);
    }

    public KafkaProducer<String, String> get() {
        try {
            // A borrow timeout or factory failure is logged and turned into null, which callers
            // treat as dropping the message.
            return pool.borrowObject();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    public void returnObject(KafkaProducer<String, String> producer) {
        pool.returnObject(producer);
    }
}
