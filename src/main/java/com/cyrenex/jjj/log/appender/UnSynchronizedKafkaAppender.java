/*
 * Buffers logging events as JSON strings in a bounded queue and sends them to Kafka from a
 * background daemon thread. append builds a LoggerMessageEvent, serializes it with Jackson and
 * puts it on the queue, dropping TRACE, DEBUG and INFO events when the queue is nearly full. The
 * Worker takes from the same queue and pushes to the configured topic through KafkaProduceClient.
 * start needs topic, services and queueSize set; it creates the queue, computes the discarding
 * threshold and starts the worker only after the started flag is on. stop clears the flag,
 * interrupts the worker and waits briefly for it to flush.
 */
package com.cyrenex.jjj.log.appender;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrenex.jjj.log.config.LogIpConfig;
import com.cyrenex.jjj.log.constants.Constants;
import com.cyrenex.jjj.log.entity.LoggerMessageEvent;
import com.cyrenex.jjj.log.kafka.KafkaProduceClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class UnSynchronizedKafkaAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    private String services = null;

    private String topic = null;

    private String projectName = null;

    private Integer partition = null;

    private boolean appendTimestamp = true;

    private boolean compressor = false;

    /**
     * When true, a full queue drops the event instead of blocking the logging thread.
     */
    private boolean neverBlock = false;

    /**
     * Created in start with capacity queueSize. Logging threads fill it and the worker drains it.
     */
    private BlockingQueue<String> blockingQueue;

    private KafkaProduceClient kafkaProduceClient;

    /**
     * -1 asks start to compute the value as queueSize / MaxThreshold.
     */
    private int discardingThreshold = -1;

    /**
     * Must be at least 1 before start. It is read only in start, so changing it later does not
     * resize the queue.
     */
    private int queueSize;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Static, so every instance of this class draws from one counter.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    @Override
    public void start() {
        if (!checkPrerequisites()) {
            return;
        }

        // The default of 0, or any negative size, stops start here, because the queue needs a
        // capacity of at least 1.
        if (queueSize < 1) {
            throw new IllegalStateException("Queue overflow");
        }

        blockingQueue = new ArrayBlockingQueue<String>(queueSize);
        if (discardingThreshold == -1) {
            // With queueSize 80 the threshold is 10. A queueSize below 8 gives 0, which turns
            // discarding off, since remainingCapacity is never below 0.
            discardingThreshold = queueSize / MaxThreshold;
        }

        if (kafkaProduceClient == null) {
            kafkaProduceClient = KafkaProduceClient.getInstance(services);
        }
        
        // Daemon, so a waiting worker does not keep the JVM alive.
        worker.setDaemon(true);
        worker.setName("UnSynchronizedKafkaAppender-Worker-" + getName());

        // The started flag must be set before the worker runs, because its loop exits at once
        // while isStarted is false.
        super.start();

        worker.start();
    }

    @Override
    public void stop() {
        if(isStarted()) {
            // Clearing the started flag first makes the worker loop end and send what is still
            // queued. The interrupt wakes it from take or sleep, and the join waits at most
            // maxFlushTime (1000 ms).
            super.stop();
            this.worker.interrupt();
            try {
                this.worker.join(maxFlushTime);
                // Still alive means the final drain and push did not finish within maxFlushTime.
                // The current queue size is only an estimate of what may be lost.
                if (this.worker.isAlive()) {
                    addWarn("Max queue flush timeout (" + maxFlushTime
                            + " ms) exceeded. Approximately " + blockingQueue.size()
                            + " queued events were possibly discarded.");
                } else {
                    addInfo("Queue flush finished successfully within timeout.");
                }
            } catch (InterruptedException ex) {
                addError("Failed to join worker thread. " + blockingQueue.size() + " queued events may be discarded.", ex);
            }
        }
    }

    @Override
    protected void append(ILoggingEvent iLoggingEvent) {
        // Low-priority events are dropped only when free space falls under discardingThreshold;
        // WARN and ERROR are always queued. Example: queueSize 80 gives threshold 10, and 72
        // queued leaves 8 free, so an INFO event is dropped.
        if(isQueueBelowDiscardingThreshold() && isDiscardable(iLoggingEvent)) {
            return;
        }
        preprocess(iLoggingEvent);
    }

    private boolean isQueueBelowDiscardingThreshold() {
        return (blockingQueue.remainingCapacity() < discardingThreshold);
    }

    private boolean isDiscardable(ILoggingEvent event) {
        Level level = event.getLevel();
        // TRACE, DEBUG and INFO have int values up to INFO_INT, so they count as discardable.
        return level.toInt() <= Level.INFO_INT;
    }

    private void preprocess(ILoggingEvent iLoggingEvent)  {
        LoggerMessageEvent loggerMessageEvent = new LoggerMessageEvent();
        loggerMessageEvent.setLoggerName(iLoggingEvent.getLoggerName());
        loggerMessageEvent.setLogLevel(iLoggingEvent.getLevel().toString());
        loggerMessageEvent.setMethod(iLoggingEvent.getThreadName());
        loggerMessageEvent.setMessages(processMessage(iLoggingEvent));
        loggerMessageEvent.setServerIp(LogIpConfig.hostName);
        loggerMessageEvent.setProjectName(projectName);
        loggerMessageEvent.setDateTime(new Date(iLoggingEvent.getTimeStamp()));
        loggerMessageEvent.setTimestamp(iLoggingEvent.getTimeStamp());
        Map<String,String> mdc = iLoggingEvent.getMDCPropertyMap();
        String traceId =  mdc.get(Constants.REQUEST_ID);
        if(null != traceId && traceId.length() > 0) {
            loggerMessageEvent.setTraceId(traceId);
        }
        // Numbers are taken on the logging thread before queueing. Events later lost to a full
        // queue or a serialization failure leave gaps in the sequence.
        loggerMessageEvent.setSeq(SEQUENCE.getAndIncrement());
        StackTraceElement[] stackTraceElement = iLoggingEvent.getCallerData();
        if(null != stackTraceElement && stackTraceElement.length > 0) {
            if(null != stackTraceElement[0]) {
                StackTraceElement element = stackTraceElement[0];
                loggerMessageEvent.setLine(element.getLineNumber());
            }
        }
        try {
            String msg = mapper.writeValueAsString(loggerMessageEvent);
            put(msg);
        }catch (Exception e) {
            // serialization failures are dropped silently
        }
    }

    private String processMessage(ILoggingEvent event) {
        // For ERROR and WARN events that carry a throwable, the printed stack trace is returned
        // instead of the formatted message. All other events use the formatted message.
        if(event.getLevel().equals(Level.ERROR) || event.getLevel().equals(Level.WARN)) {
            if(event.getThrowableProxy() != null) {
                ThrowableProxy proxy = (ThrowableProxy) event.getThrowableProxy();
                return getStackTrace(proxy.getThrowable());
            }
            return event.getFormattedMessage();
        }
        else {
            return event.getFormattedMessage();
        }
    }

    private String getStackTrace(Throwable throwable) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * With neverBlock the result of offer is ignored, so a full queue silently drops the event.
     * Otherwise put waits for space on the logging thread. If that wait is interrupted, the event
     * is dropped and the interrupt flag is restored for the caller.
     */
    private void put(String eventObject) {
        if (neverBlock) {
            blockingQueue.offer(eventObject);
        } else {
            try {
                blockingQueue.put(eventObject);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Each cycle sends everything queued as one batch when more than 8 are queued, then waits for
     * one more event and sends it, then sleeps 500 ms. An interrupt during take or sleep ends the
     * loop, and what is still queued is then sent as one batch.
     */
    class Worker extends Thread {
        
        @Override
        public void run() {
            while (isStarted()) {
                try {
                    int currentSize = blockingQueue.size();
                    // With MaxThreshold 8, nine or more queued messages are drained and sent as
                    // one list. drainTo can also take events added after size was read.
                    if (currentSize > MaxThreshold) {
                        List<String> logsList = new ArrayList<String>(32);
                        blockingQueue.drainTo(logsList);
                        kafkaProduceClient.push(topic, logsList);
                    }
                    // Blocks until an event arrives, so an idle worker waits here until the
                    // interrupt from stop breaks it out.
                    String msg = blockingQueue.take();
                    kafkaProduceClient.push(topic, msg);
                    // The pause limits single sends to about two per second. Bursts pile up in the
                    // queue and leave through the batch path above.
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    break;
                }
            }
            // Runs after the loop ends, whether through the cleared flag or an interrupt, so
            // events still queued at stop are pushed once as a final list, even when it is empty.
            List<String> rest = new ArrayList<String>();
            blockingQueue.drainTo(rest);
            kafkaProduceClient.push(topic, rest);
        }
    }

    /**
     * Checks both settings before returning, so one start reports every missing one. On failure
     * start returns without starting the appender or the worker.
     */
    private boolean checkPrerequisites() {
        boolean errorFree = true;
        if (topic == null) {
            addError("No topic set for the appender named [\"" + name + "\"].");
            errorFree = false;
        }

        if (services == null) {
            addError("No services set for the appender named [\"" + name + "\"].");
            errorFree = false;
        }
        return errorFree;
    }

    public String getServices() {
        return services;
    }

    public void setServices(String services) {
        this.services = services;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Integer getPartition() {
        return partition;
    }

    public void setPartition(Integer partition) {
        this.partition = partition;
    }

    public boolean isCompressor() {
        return compressor;
    }

    public void setCompressor(boolean compressor) {
        this.compressor = compressor;
    }

    public boolean isNeverBlock() {
        return neverBlock;
    }

    public void setNeverBlock(boolean neverBlock) {
        this.neverBlock = neverBlock;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * 停止时等待工作线程刷新队列的最长时间（毫秒）
     */
    private final int maxFlushTime = 1000;

    /**
     * Used both as the queue size above which a batch is sent and as the divisor for the default
     * discarding threshold.
     */
    private final int MaxThreshold = 8;
    
    /**
     * Created with the appender. start names and starts this one thread, and stop interrupts and
     * joins it.
     */
    Worker worker = new Worker();

}
