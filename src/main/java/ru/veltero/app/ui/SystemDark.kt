/*
 * Asks the model's platform whether the system uses dark mode.
 */
package ru.veltero.app.ui

import ru.veltero.app.AppModel

internal suspend fun isSystemDark(model: AppModel): Boolean = model.platform.systemDark()
