/*
 * Outcome of one operation: success, an I/O failure, or a service error.
 */
package cz.quadelia.tools.wmstester;

public enum OperationResult {
    OK,
    IOError,
    ServiceError
}
