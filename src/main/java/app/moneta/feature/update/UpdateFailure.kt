package app.moneta.feature.update

/** Why an update check or download failed. */
enum class UpdateFailure { NoServer, Network, BadManifest, HashMismatch, Storage }
