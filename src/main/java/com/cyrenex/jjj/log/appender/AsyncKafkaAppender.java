/*
 * Turns each logging event into a LoggerMessageEvent, serializes it to JSON with Jackson and
 * pushes it to the configured topic through KafkaProduceClient, all on the thread that logged.
 * start checks that topic and services are set, then obtains the client for services. If either
 * setting is missing, the appender stays stopped and append ignores every event. The first
 * exception while building or sending an event stops the appender and records it as an error
 * status.
 */
package com.cyrenex.jjj.log.appender;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.status.ErrorStatus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyrenex.jjj.log.config.LogIpConfig;
import com.cyrenex.jjj.log.constants.Constants;
import com.cyrenex.jjj.log.entity.LoggerMessageEvent;
import com.cyrenex.jjj.log.kafka.KafkaProduceClient;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncKafkaAppender extends UnsynchronizedAppenderBase<ILoggingEvent>{
	
	private static final Logger logger = LoggerFactory.getLogger(AsyncKafkaAppender.class);
	
	private String services;
	
	private String topic;
	
	private String projectName;
	
	/**
	 * Null until start obtains it for services. append only reaches preprocess after that has
	 * happened.
	 */
	private KafkaProduceClient kafkaProduceClient;
	
	private final ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Static, so one counter is shared by every instance of this class. Each event that gets
	 * serialized takes the next value, starting at 0.
	 */
	private static final AtomicLong SEQUENCE = new AtomicLong();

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

	@Override
	public void start() {
		// On failure super.start is skipped, so isStarted stays false and append drops every
		// event.
		if (!checkPrerequisites()) {
			return;
		}
		if(kafkaProduceClient == null) {
			kafkaProduceClient = KafkaProduceClient.getInstance(services);
		}
		super.start();
	}
	
	@Override
	public void stop() {
		super.stop();
	}
	
	@Override
	protected void append(ILoggingEvent eventObject) {
		if (!isStarted()) {
            return;
        }
        try {
        	preprocess(eventObject);
        } catch (Exception ioe) {
            // Clearing started makes append return early from now on, so one failure in
            // serializing or pushing disables the appender until it is started again.
            started = false;
            logger.error(ioe.getMessage(),ioe);
            addStatus(new ErrorStatus("kafka failure in appender", this, ioe));
        } 
	}
	
	protected  void preprocess(ILoggingEvent iLoggingEvent) throws JsonProcessingException {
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
		// The MDC value under Constants.REQUEST_ID becomes the trace id only when it is non-empty;
		// otherwise the field is left unset.
		String traceId =  mdc.get(Constants.REQUEST_ID);
		if(null != traceId && traceId.length() > 0) {
			loggerMessageEvent.setTraceId(traceId);
		}
		loggerMessageEvent.setSeq(SEQUENCE.getAndIncrement());
		// The first caller frame is the logging call site. Its line number is recorded only when
		// caller data is present.
		StackTraceElement[] stackTraceElement = iLoggingEvent.getCallerData();
		if(null != stackTraceElement && stackTraceElement.length > 0) {
			if(null != stackTraceElement[0]) {
				StackTraceElement element = stackTraceElement[0];
				loggerMessageEvent.setLine(element.getLineNumber());
			}
		}
		String msg = mapper.writeValueAsString(loggerMessageEvent);
		if (msg == null || msg == "") {
			return;
		}
		kafkaProduceClient.push(topic, msg);
	}
	
	/**
	 * For ERROR events that carry a throwable, the printed stack trace is returned in place of the
	 * formatted message. Other levels, and ERROR without a throwable, use the formatted message.
	 * The cast assumes the proxy is a ThrowableProxy.
	 */
	private String processMessage(ILoggingEvent event) {
        if(event.getLevel().equals(Level.ERROR)) {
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

    /**
     * Prints the whole trace, including causes, into an in-memory buffer and returns it as text.
     */
    private String getStackTrace(Throwable throwable){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }
    
    
	/**
	 * Checks both settings before returning, so a configuration missing both reports two errors
	 * from one start call.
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
}
