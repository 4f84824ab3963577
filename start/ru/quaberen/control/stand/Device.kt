/*
 * The device's part, played under Robolectric for the start and the tests: boots the app as a
 * device does (application, the content providers the manifest declares, the launcher activity),
 * then runs what the app scheduled (JobScheduler's pending jobs through their JobService, which
 * also runs WorkManager's work) while a call's promise is open.
 */
package ru.quaberen.control.stand

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ContentProvider
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper

import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl

import expo.modules.ExpoReactHost
import expo.modules.JsPromise

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

class Device {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  lateinit var activity: ActivityController<MainActivity>
  val host: ExpoReactHost get() = app.reactHost as ExpoReactHost

  /** The services of the jobs started so far, by job id. */
  val jobs = LinkedHashMap<Int, JobService>()

  fun boot(): Device {
    // A new process has no WorkManager yet; Robolectric keeps a library's statics between tests.
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
      ReflectionHelpers.setStaticField(WorkManagerImpl::class.java, name, null)
    }
    val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
    for (provider in info.providers.orEmpty()) {
      @Suppress("UNCHECKED_CAST")
      Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
    }
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    return this
  }

  /** Installs an app on the device, enabled or disabled. */
  fun install(name: String, enabled: Boolean = true) {
    val info = ApplicationInfo().apply { packageName = name; this.enabled = enabled }
    shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name; applicationInfo = info })
  }

  /** Calls a module function as the JS bundle does, and plays the system until it settles. */
  fun call(module: String, function: String, vararg args: Any?): JsPromise {
    val promise = host.call(module, function, args.toList())
    val end = System.currentTimeMillis() + 30_000
    while (!promise.isSettled && System.currentTimeMillis() < end) {
      runJobs()
      shadowOf(Looper.getMainLooper()).idle()
      promise.await(20)
    }
    return promise
  }

  /** Starts each pending job not started yet, as the system does once its constraints hold. */
  private fun runJobs() {
    val scheduler = app.getSystemService(JobScheduler::class.java)!!
    for (job in scheduler.allPendingJobs) {
      if (job.id in jobs) continue
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(job.service.className) as Class<JobService>
      val service = Robolectric.buildService(type).create().get()
      jobs[job.id] = service
      service.onStartJob(
        JobParameters(
          null, null, job.id, job.extras, job.transientExtras, job.clipData, job.clipGrantFlags,
          false, job.isExpedited, job.isUserInitiated, null, null, null,
        )
      )
    }
  }
}
