/*
 * The keys of the settings that SettingsLoader reads, and the source a caller hands in to read them.
 */
package prefs

/** A setting's key: its name and the value it has when nothing is set. */
class ConfigKey<T>(val name: String, val defaultValue: T)

object ConfigKeys {
  fun electionMode() = ConfigKey("election_mode", "")
  fun bindHostSec() = ConfigKey("bind_host_sec", 30)
  fun httpPollSec() = ConfigKey("http_poll_sec", 10)
}

/** Where settings are stored; each read gives the key's default when the value is not set. */
interface ConfigSource {
  suspend fun readString(key: ConfigKey<String>): String
  suspend fun readInt(key: ConfigKey<Int>): Int
}
