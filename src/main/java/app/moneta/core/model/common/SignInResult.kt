package app.moneta.core.model.common

/** Outcome of entering a sign-in code. */
public enum class SignInResult { Approved, NotFound, NotInFamily, RateLimited, ServerError, Offline }
