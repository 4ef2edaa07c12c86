package com.pelsavio.tmmssuite.syslog;

/**
 * Writes one line to the system log.
 */
public interface SysLogWriter {
    void write(String line);
}
