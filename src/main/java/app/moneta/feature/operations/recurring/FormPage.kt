package app.moneta.feature.operations.recurring

/** Страницы формы: основная и страницы пикеров. */
internal enum class FormPage { Main, Categories, Payee }
