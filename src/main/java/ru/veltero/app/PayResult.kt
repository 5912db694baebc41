package ru.veltero.app

// Итог оплаты.
enum class PayResult { Ok, Fail, Closed, LoadFailed, LoadTimeout, HttpError, Unavailable }
