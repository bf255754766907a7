/*
 * Severity tags that BaseUtil.printLog writes in brackets into each log line.
 */
package tr.lormelix.enums;

public enum LogType {
    INFO, WARN, ERROR
}
