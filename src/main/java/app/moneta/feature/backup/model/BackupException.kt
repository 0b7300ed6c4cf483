/*
 * Carries a BackupError as a throwable, with the error's toString as the message.
 */
package app.moneta.feature.backup.model

class BackupException(val error: BackupError, cause: Throwable? = null) :
    Exception(error.toString(), cause)
