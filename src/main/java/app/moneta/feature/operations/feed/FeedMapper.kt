package app.moneta.feature.operations.feed
