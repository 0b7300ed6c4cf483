package app.moneta.feature.update

/** The manifest is not JSON, or a required field is missing or invalid. */
public class UpdateManifestException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
