/*
 * Empty final class with no members or behaviour.
 */
package app.scanner;

public final class MobileScannerPlaceholder {
}
