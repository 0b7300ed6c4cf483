package app.moneta.feature.update

/** Which page the update sheet shows. */
public enum class UpdateSheetPage {
    Available,
    Downloading,
    HashMismatch,
    DownloadError,
    Permission,
}
