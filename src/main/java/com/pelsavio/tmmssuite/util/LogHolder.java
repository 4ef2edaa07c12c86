/*
 * Shares one SLF4J logger, named "tmmsmdm", through a static getter.
 */
package com.pelsavio.tmmssuite.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogHolder {

    private static final Logger logger = LoggerFactory.getLogger("tmmsmdm");

    public static Logger getLogger() { return logger; }
}
