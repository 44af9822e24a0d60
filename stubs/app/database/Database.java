// Stand-in for the Room database type this holder stores (not in the served room-runtime 2.6.1): only the members this code calls.
package app.database;

public class Database {}
