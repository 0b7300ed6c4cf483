package app.moneta.feature.operations.recurring

/** Страницы формы: основная и страницы пикеров. */
private enum class FormPage { Main, Categories, Payee }
