// Stand-in for DataStore's State family (UnInitialized, ReadException, Data, Final; not served): only the members this code calls.
package app.state

abstract class TableState(val version: Int)

object ServiceState : TableState(-1)

class StaleState(version: Int) : TableState(version)

class VersionedState(version: Int) : TableState(version)

class FinalState(version: Int) : TableState(version)
