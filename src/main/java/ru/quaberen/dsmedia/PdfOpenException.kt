/*
 * Expo error with code ERR_PDF, whose Russian message says the PDF won't open.
 */
package ru.quaberen.dsmedia

import expo.modules.kotlin.exception.CodedException

class PdfOpenException : CodedException("ERR_PDF", "PDF не открывается", null)
