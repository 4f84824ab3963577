/*
 * Expo error with code ERR_DIR, whose Russian message says the folder cannot be created.
 */
package ru.quaberen.dsmedia

import expo.modules.kotlin.exception.CodedException

class DirException : CodedException("ERR_DIR", "Не удалось создать папку", null)
