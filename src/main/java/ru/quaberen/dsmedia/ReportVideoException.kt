/*
 * Expo error with code ERR_VIDEO, whose Russian message asks for a video of up to 20 minutes and
 * 500 MB.
 */
package ru.quaberen.dsmedia

import expo.modules.kotlin.exception.CodedException

class ReportVideoException : CodedException(
	"ERR_VIDEO",
	"Видео не удалось подготовить. Выберите ролик до 20 минут и 500 МБ.",
	null
)
