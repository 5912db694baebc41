/*
 * Names the app's secondary screens as a closed set, one enum constant per screen.
 */
package ru.veltero.app

enum class Screen { Chat, Subscription, Transfer, About, Logs, Licenses }
