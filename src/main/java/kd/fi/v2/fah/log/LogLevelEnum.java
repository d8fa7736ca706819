/*
 * Two levels; the migration log handler sends Error lines to the error log.
 */
package kd.fi.v2.fah.log;

/**
 * 日志级别
 */
public enum LogLevelEnum {
    Info,
    Error
}
