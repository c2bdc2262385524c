/*
 * Process-wide singleton that sends string messages to Kafka topics through pooled producers. Each
 * push borrows a producer, sends, and returns it in a finally block, so an exception from send
 * still gives the producer back to the pool.
 */
package com.cyrenex.jjj.log.kafka;

import java.util.List;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaProduceClient {

    private static volatile KafkaProduceClient instance;

    private KafkaProducePool pool;

    /**
     * Double-checked locking on the volatile field; the hosts from the first call build the pool
     * and later arguments are ignored.
     */
    public static KafkaProduceClient getInstance(String hosts){
        if(null == instance){
            synchronized (KafkaProduceClient.class){
                if(null == instance){
                    instance = new KafkaProduceClient(hosts);
                }
            }
        }
        return instance;
    }

    private KafkaProduceClient(String hosts){
        pool = new KafkaProducePool(hosts);
    }

    public void push(String topic, String message){
        ProducerRecord<String, String> record = new ProducerRecord<>(topic, message);
        KafkaProducer<String, String> producer = pool.get();
        // The pool has logged why it had no producer to give; the message is dropped.
        if(null == producer) {
            return;
        }
        try{
            producer.send(record);
        }finally {
            pool.returnObject(producer);
        }
    }

    /**
     * Sends the whole list on one borrowed producer; an empty list borrows and returns it without
     * sending.
     */
    public void push(String topic, List<String> message) {
        KafkaProducer<String, String> kafkaProducer = pool.get();
        if (kafkaProducer == null) {
            return;
        }
        try {
            for (String msg : message) {
                kafkaProducer.send(new ProducerRecord<String, String>(topic, msg));
            }
        } finally {
            pool.returnObject(kafkaProducer);
        }
    }



}
