package com.obvitor.pmix.inbound.util;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The Rx log: one line a request and one a response, written while this logger's INFO level is on.
 */
@Component
public class RxLogger {

	private static final Logger logger = LoggerFactory.getLogger(RxLogger.class);

	public boolean isEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * The supplier runs only while INFO is on. With this logger at WARN, no log string is built at
	 * all.
	 */
	public void logRequest(Supplier<String> message) {
		if (isEnabled()) {
			logger.info(message.get());
		}
	}

	public void logResponse(Supplier<String> message) {
		if (isEnabled()) {
			logger.info(message.get());
		}
	}
}
