/*
 * Plain bean for one log event: the appenders fill it through the setters, and Jackson turns the
 * getters into the JSON keys that the tests read back, such as messages, traceId and seq. Nothing
 * is checked here, so unset strings stay null and unset numbers stay zero. With Jackson's default
 * settings the Date field is written as epoch milliseconds, the same kind of number as timestamp.
 */
package com.cyrenex.jjj.log.entity;

import java.util.Date;

/**
 * One log event as it is sent to Kafka; Jackson writes it as JSON through its getters.
 */
public class LoggerMessageEvent {

    private String loggerName;

    private String logLevel;

    /**
     * The tests expect the name of the logging thread here, not the name of a Java method.
     */
    private String method;

    private String messages;

    /**
     * The tests expect LogIpConfig.hostName here, which is null when the local address lookup
     * failed.
     */
    private String serverIp;

    private String projectName;

    private Date dateTime;

    /**
     * Epoch milliseconds; the tests expect it to equal dateTime once both are written as JSON.
     */
    private long timestamp;

    /**
     * The tests expect the MDC value under Constants.REQUEST_ID here, and null when none was set
     * on the logging thread.
     */
    private String traceId;

    /**
     * The tests expect two events logged one after the other through the same appender to differ
     * by exactly one.
     */
    private long seq;

    private int line;

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMessages() {
        return messages;
    }

    public void setMessages(String messages) {
        this.messages = messages;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public int getLine() {
        return line;
    }

    public void setLine(int line) {
        this.line = line;
    }
}
