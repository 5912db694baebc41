package ru.veltero.app.core

/** Состояние туннеля из поля "tunnel" снимка ядра. */
enum class Tunnel { Off, Connecting, On, Error }
