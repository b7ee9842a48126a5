/*
 * Gradle Logger extensions that log a LogEntry's message at debug or warn level.
 */
@file:JvmName("LoggerUtils")

package com.quatato.android.orchestration.util

import com.quatato.android.orchestration.logging.LogEntry
import org.gradle.api.logging.Logger

fun Logger.debug(logEntry: LogEntry) {
    // The level check skips reading the message when debug output is off.
    if (isDebugEnabled) {
        debug(logEntry.message)
    }
}

fun Logger.warn(logEntry: LogEntry) {
    if (isWarnEnabled) {
        warn(logEntry.message)
    }
}
