package app.moneta.feature.sync

import android.os.Build

/** Модель телефона как имя устройства по умолчанию. */
internal fun defaultDeviceName(): String =
    Build.MODEL?.takeIf { it.isNotBlank() } ?: "Телефон"
