package ru.veltero.app

/** Состояние подписки. */
enum class SubKind { TrialAvailable, Trial, TrialEnded, None, Active }
