package ru.veltero.app

/** Корневые вкладки нижней навигации. */
enum class Tab { Home, Mode, Support, Settings }
