/*
 * Expo error with code ERR_RUSTORE_TOKEN that getToken rejects with; the message names the cause.
 */
package ru.quaberen.rustorepush

import expo.modules.kotlin.exception.CodedException

class RuStoreTokenException(message: String) : CodedException("ERR_RUSTORE_TOKEN", message, null)
