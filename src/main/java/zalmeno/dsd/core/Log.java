package zalmeno.dsd.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The logger of the whole client. It is created on first use, so logging settings made before
 * that use take effect; an application may hand in its own.
 */
public final class Log {

	private static Logger logger;

	private Log() {
	}

	public static synchronized Logger logger() {
		if (logger == null) logger = LoggerFactory.getLogger("DSD");
		return logger;
	}

	public static synchronized void setLogger(Logger newLogger) {
		logger = newLogger;
	}
}
