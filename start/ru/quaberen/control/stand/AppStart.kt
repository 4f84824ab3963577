/*
 * The app's start on this machine: boots it under Robolectric as a device does, lists each
 * registered module with its functions, and, given -Dcall=Module.function and -Dargs=<JSON array>,
 * calls that function once as the JS bundle does, then prints how its promise settled and every
 * event the modules sent. The device's state for the call: -Dinstall=package[,package] installs
 * apps (the RuStore app, Google services), -DnewToken=token has the push service hand the app a
 * token first, -DrefuseJob=true has JobScheduler refuse the upload job of a put's task, so that
 * WorkManager delivers it. The README has the command.
 */
package ru.quaberen.control.stand

import android.app.job.JobScheduler

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import ru.quaberen.dsuploader.UploadScheduler
import ru.quaberen.rustorepush.DsRuStoreMessagingService

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val device = Device().boot()
    println("started: MainActivity resumed=${device.activity.get().isResumed}")
    for ((name, definition) in device.host.modules) {
      println("$name: ${definition.functions.keys.joinToString(", ")}; events: ${definition.events.joinToString(", ")}")
    }
    System.getProperty("install").orEmpty().split(',').filter { it.isNotBlank() }.forEach { device.install(it) }
    System.getProperty("newToken")?.takeIf { it.isNotEmpty() }?.let {
      Robolectric.buildService(DsRuStoreMessagingService::class.java).create().get().onNewToken(it)
    }
    val call = System.getProperty("call")?.takeIf { it.isNotEmpty() } ?: return
    val (module, function) = call.split('.', limit = 2)
    val args = fromJson(JSONArray(System.getProperty("args")?.ifEmpty { null } ?: "[]")) as List<*>
    val task = (args.firstOrNull() as? Map<*, *>)?.get("task_id") as? String
    if (task != null && System.getProperty("refuseJob") == "true") {
      shadowOf(device.app.getSystemService(JobScheduler::class.java)).failOnJob(UploadScheduler.jobIdOf(task))
    }
    val promise = device.call(module, function, *args.toTypedArray())
    val error = promise.error
    when {
      !promise.isSettled -> println("$call: not settled")
      error != null -> println("$call rejected: ${error.code}: ${error.message}")
      else -> println("$call resolved: ${JSONObject.wrap(promise.value) ?: "null"}")
    }
    for ((id, service) in device.jobs) println("job $id ran in ${service.javaClass.name}")
    for ((event, body) in device.host.events) println("event $event: ${JSONObject.wrap(body)}")
  }

  /** JSON as the JS bundle hands it over: objects as maps, numbers as Double. */
  private fun fromJson(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
    is JSONArray -> List(value.length()) { fromJson(value.get(it)) }
    is Number -> value.toDouble()
    JSONObject.NULL -> null
    else -> value
  }
}
