/*
 * Reads three settings from a ConfigSource once, keeps only those that are set or differ from
 * their defaults, and caches the map so later calls skip the source.
 */
package app.config

import prefs.ConfigKeys
import prefs.ConfigSource

object SettingsLoader {
    
    /**
     * Null means not loaded yet; volatile makes a cached map written on one thread visible to
     * callers on others.
     */
    @Volatile
    private var cachedSettings: Map<String, String>? = null
    
    suspend fun loadSettings(source: ConfigSource): Map<String, String> {
        // One read into a local keeps the check and the return on the same value.
        val cached = cachedSettings
        if (cached != null) return cached
        
        // A failure returns an empty map without caching it, so the next call reads the source
        // again.
        return try {
            val settings = mutableMapOf<String, String>()
            
            // Only values that differ from their defaults are stored
            val electionMode = source.readString(ConfigKeys.electionMode())
            if (electionMode.isNotEmpty()) {
                settings["election_mode"] = electionMode
            }
            
            val bindHost = source.readInt(ConfigKeys.bindHostSec())
            if (bindHost != ConfigKeys.bindHostSec().defaultValue) {
                settings["bind_host_sec"] = bindHost.toString()
            }
            
            val httpPoll = source.readInt(ConfigKeys.httpPollSec())
            if (httpPoll != ConfigKeys.httpPollSec().defaultValue) {
                settings["http_poll_sec"] = httpPoll.toString()
            }
            
            val result = settings.toMap()
            cachedSettings = result
            result
        } catch (t: Throwable) {
            // Return empty map on failure
            emptyMap()
        }
    }
}
