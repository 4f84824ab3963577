/*
 * Error with code ERR_NETWORK that embeds the failed outcome's message in its text.
 */
package ru.quaberen.dsuploader

import expo.modules.kotlin.exception.CodedException

class NetworkException(message: String) : CodedException("ERR_NETWORK", "Передача прервана: $message", null)
