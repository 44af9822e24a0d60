// Stand-in for a WorkManager shared-network-callback listener (not in the served 2.10): only the members this code calls.
package app.callbacks;

public class ConnectivityCallback {}
