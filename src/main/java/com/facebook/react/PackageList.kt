/*
 * The packages of the app's React host. In a device build autolinking generates this class from
 * each module's expo-module.config.json; here it is the project's own and registers the app's
 * Expo modules the same way.
 */
package com.facebook.react

import android.app.Application

import expo.modules.ExpoModulesPackage

import ru.quaberen.dsmedia.DsMediaModule
import ru.quaberen.dsuploader.DsUploaderModule
import ru.quaberen.rustorepush.DsRuStorePushModule

class PackageList(application: Application) {
  val packages: List<ReactPackage>
    get() = listOf(
      ExpoModulesPackage(
        listOf(DsMediaModule::class.java, DsUploaderModule::class.java, DsRuStorePushModule::class.java)
      )
    )
}
