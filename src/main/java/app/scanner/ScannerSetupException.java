/*
 * Checked exception type with no members beyond Exception's.
 */
package app.scanner;

public final class ScannerSetupException extends Exception {
}
