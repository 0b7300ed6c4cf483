package app.moneta.feature.sync

import android.os.Build

/** Модель телефона как имя устройства по умолчанию. */
internal actual fun defaultDeviceName(): String =
    Build.MODEL?.takeIf { it.isNotBlank() } ?: "Телефон"
