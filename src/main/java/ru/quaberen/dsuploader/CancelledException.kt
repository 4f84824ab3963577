/*
 * Error with code ERR_CANCELLED that put rejects with when the upload outcome is Cancelled.
 */
package ru.quaberen.dsuploader

import expo.modules.kotlin.exception.CodedException

class CancelledException : CodedException("ERR_CANCELLED", "Передача отменена", null)
