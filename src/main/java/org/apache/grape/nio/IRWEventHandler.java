/*
 * Combines read and write callbacks so one handler serves both events.
 */
package org.apache.grape.nio;

public interface IRWEventHandler extends IReadEventHandler, IWriteEventHandler {
}
