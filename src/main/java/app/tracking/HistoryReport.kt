/*
 * Bundles readable store entries with the stores found damaged.
 */
package app.tracking

import org.json.JSONObject

internal data class HistoryReport(val entries: List<SecureStoreEntry>, val damaged: List<DamagedSecureStore>)
