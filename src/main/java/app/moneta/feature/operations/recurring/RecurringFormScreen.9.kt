package app.moneta.feature.operations.recurring
