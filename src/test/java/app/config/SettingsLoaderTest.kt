/*
 * SettingsLoader's rules: only set and non-default values, a cached map, a failure not cached.
 */
package app.config

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Test

import prefs.ConfigKey
import prefs.ConfigSource

/**
 * Tests SettingsLoader's cache through its shared state, so the order of the calls matters: the
 * failing source goes first, while nothing is cached yet. The second call then returns a full map,
 * which shows the failure left nothing behind.
 */
class SettingsLoaderTest {
  /**
   * Stands in for the settings storage: every read raises reads by one, and fail makes every read
   * throw.
   */
  private class Source(val values: Map<String, Any>, val fail: Boolean = false) : ConfigSource {
    var reads = 0
    override suspend fun readString(key: ConfigKey<String>): String = read(key)
    override suspend fun readInt(key: ConfigKey<Int>): Int = read(key)
    @Suppress("UNCHECKED_CAST")
    private fun <T> read(key: ConfigKey<T>): T {
      reads++
      if (fail) throw IllegalStateException("storage")
      // A name that is absent from values gives the key's own default.
      return values[key.name] as T? ?: key.defaultValue
    }
  }

  @Test
  fun keepsNonDefaultsCachesAndDoesNotCacheFailures() = runBlocking {
    assertEquals(emptyMap<String, String>(), SettingsLoader.loadSettings(Source(emptyMap(), fail = true)))

    // bind_host_sec is 30, the same as ConfigKeys' default, so it is left out of expected.
    // http_poll_sec is 5, which differs from its default, so it comes back as the string "5".
    val source = Source(mapOf("election_mode" to "auto", "bind_host_sec" to 30, "http_poll_sec" to 5))
    val expected = mapOf("election_mode" to "auto", "http_poll_sec" to "5")
    assertEquals(expected, SettingsLoader.loadSettings(source))

    val later = Source(emptyMap(), fail = true)
    assertEquals(expected, SettingsLoader.loadSettings(later))
    // A reads count of 0 shows the third call was answered from the cache, without touching the
    // source at all.
    assertEquals(0, later.reads)
  }
}
