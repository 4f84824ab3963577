/*
 * Resolves local media references to java.io.File objects.
 */
package ru.quaberen.dsmedia

import android.net.Uri

import java.io.File

/** Разрешает содержимое либо путь "file://…", либо абсолютный путь к ФС (doc://, https:// → null). */
private fun fileOf(uri: String): File? =
	when {
		uri.startsWith("file://") -> File(Uri.parse(uri).path ?: return null)
		uri.startsWith("/") -> File(uri)
		else -> null
	}
