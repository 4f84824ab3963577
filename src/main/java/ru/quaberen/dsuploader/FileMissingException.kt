/*
 * Error with code ERR_FILE_MISSING for a local file that cannot be opened.
 */
package ru.quaberen.dsuploader

import expo.modules.kotlin.exception.CodedException

class FileMissingException : CodedException("ERR_FILE_MISSING", "Файл на устройстве не найден", null)
