/*
 * True only while an update is available, downloading, failed downloading, or ready to install.
 */
package app.moneta.feature.update

internal fun UpdateState.hasUpdate(): Boolean =
    this is UpdateState.Available || this is UpdateState.Downloading ||
        this is UpdateState.DownloadFailed || this is UpdateState.ReadyToInstall
