/*
 * Sets up Log4j 2 logging under a given directory. If config/log4j2.xml is missing there, it
 * writes a built-in default configuration. It then points Log4j at that file through system
 * properties and obtains a logger. An existing file is never overwritten, so local edits to it
 * survive restarts. initialize has to run before other code obtains loggers, so the configuration
 * is picked up when Log4j first starts.
 */
package com.nordara.storm.logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WALogger {	
	
	/**
	 * Default configuration, written out verbatim. The root level is info, so debug and trace
	 * events are dropped. Each warnLog and errorLog filter accepts exactly one level, so warnings
	 * and errors also appear in log-all.log. Every rolling file rolls at 10 MB, and
	 * DefaultRolloverStrategy max="100" caps the %i counter. APP_LOG_ROOT resolves from the
	 * storm.defaultDirectory system property that initialize sets.
	 */
	private static String defaultLog4j = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Configuration status=\"WARN\" monitorInterval=\"30\">\n"
			+ " \n"
			+ "    <!-- Logging Properties -->\n"
			+ "    <Properties>\n"
			+ "        <Property name=\"LOG_PATTERN\">%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1} - %m%n</Property>\n"
			+ "        <Property name=\"APP_LOG_ROOT\">${sys:storm.defaultDirectory}/logs</Property>\n"
			+ "    </Properties>\n"
			+ "     \n"
			+ "    <Appenders>\n"
			+ "     \n"
			+ "        <!-- Console Appender -->\n"
			+ "        <Console name=\"Console\" target=\"SYSTEM_OUT\" follow=\"true\">\n"
			+ "             <PatternLayout disableAnsi=\"false\"  pattern=\"%highlight{%d{HH:mm:ss} %-5p %c{1} - %m%n}{FATAL=red blink, ERROR=red, WARN=yellow bold, INFO=white, DEBUG=bright_white bold, TRACE=blue}\"/>\n"
			+ "        </Console>\n"
			+ "        \n"
			+ "        <RollingFile name=\"allLog\" fileName=\"${APP_LOG_ROOT}/log-all.log\""
			+ " filePattern=\"${APP_LOG_ROOT}/log-all-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n"
			+ "         \n"
			+ "        <RollingFile name=\"warnLog\" fileName=\"${APP_LOG_ROOT}/log-warn.log\""
			+ " filePattern=\"${APP_LOG_ROOT}/log-warn-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <LevelRangeFilter minLevel=\"WARN\" maxLevel=\"WARN\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n"
			+ "         \n"
			+ "        <RollingFile name=\"errorLog\" fileName=\"${APP_LOG_ROOT}/log-error.log\""
			+ " filePattern=\"${APP_LOG_ROOT}/log-error-%d{yyyy-MM-dd}-%i.log\" >\n"
			+ "            <LevelRangeFilter minLevel=\"ERROR\" maxLevel=\"ERROR\" onMatch=\"ACCEPT\" onMismatch=\"DENY\"/>\n"
			+ "            <PatternLayout pattern=\"${LOG_PATTERN}\"/>\n"
			+ "            <Policies>\n"
			+ "                <SizeBasedTriggeringPolicy size=\"10MB\" />\n"
			+ "            </Policies>\n"
			+ "            <DefaultRolloverStrategy max=\"100\"/>\n"
			+ "        </RollingFile>\n"
			+ "         \n"
			+ "    </Appenders>\n"
			+ " \n"
			+ "    <Loggers>\n"
			+ "     \n"
			+ "        <Root level=\"info\">\n"
			+ "            <AppenderRef ref=\"Console\"/>\n"
			+ "            <AppenderRef ref=\"allLog\"/>\n"
			+ "            <AppenderRef ref=\"warnLog\"/>\n"
			+ "            <AppenderRef ref=\"errorLog\"/>\n"
			+ "        </Root>\n"
			+ " \n"
			+ "    </Loggers>\n"
			+ " \n"
			+ "</Configuration>";

	
	/**
	 * Stays null until initialize has run.
	 */
	private static Logger logger = null;
	
	
	/**
	 * The order matters. The file is written first, and both properties are set before
	 * LogManager.getLogger is called here, so Log4j's configuration lookup finds the file and
	 * ${sys:storm.defaultDirectory} resolves.
	 */
	public static void initialize(String configDirectory) {
		WALogger.prepareConfig(configDirectory);
		// A trailing separator is appended, so the template's "${sys:storm.defaultDirectory}/logs"
		// becomes a path inside configDirectory.
		System.setProperty("storm.defaultDirectory", configDirectory + File.separator);
		System.setProperty("log4j.configurationFile", 
						    configDirectory + File.separator + "config" + File.separator + "log4j2.xml");
		
		logger = LogManager.getLogger(WALogger.class);
	}
	
	
	/**
	 * Log4j potrebuje log4j2.xml v {configDirectory}/config/log4j2.xml
	 */
	private static void prepareConfig(String configDirectory) {
		File log4jConfig = new File(configDirectory + File.separator + "config", 
									"log4j2.xml");
		
		// Nothing is created or written when the file already exists, whatever its content.
		if(!log4jConfig.exists()) {
			defaultLog4j = defaultLog4j.replace("$configDirectory", 
												configDirectory);
			File configFolderDir = new File(configDirectory + File.separator + "config");
			
			//zajisti existenci config slozky v *configDirectory*
			if(!configFolderDir.exists()) {
				// mkdirs also creates missing parent directories, and its boolean result is not
				// checked.
				configFolderDir.mkdirs();
			}
			
			//zajisti existenci slozky log
			File logFolderDir = new File(configDirectory + File.separator + "log");
			if(!logFolderDir.exists()) {
				logFolderDir.mkdirs();
			}
			
			//zapise vychozi log4j2 config
			try {
				// Opened only after the config folder was ensured above; otherwise FileWriter
				// would throw IOException for the missing parent directory.
				FileWriter writer = new FileWriter(configDirectory + File.separator 
													+ "config" + File.separator 
													+ "log4j2.xml");
				writer.write(defaultLog4j);
				writer.close();
			} catch (IOException e) {
				// Errors go to standard output because logging is not configured yet. initialize
				// still sets log4j.configurationFile to the path that failed to be written.
				System.out.println("An error occurred while writing log4j2.xml file: "  
									+ e.getMessage());
			}
		}
	}
}
