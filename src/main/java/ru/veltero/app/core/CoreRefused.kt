package ru.veltero.app.core

/** Ядро отклонило запрос ({"ok":false,"error":code,"message":...}); message — текст для UI. */
class CoreRefused(val code: String, message: String) : Exception(message)
