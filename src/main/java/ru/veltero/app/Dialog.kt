package ru.veltero.app

// Диалоги приложения.
enum class Dialog { Trial, Update, InstallPermission, Quit }
