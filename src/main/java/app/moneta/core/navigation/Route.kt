/*
 * Marker interface with no members, implemented by every destination class and object shown here.
 */
package app.moneta.core.navigation

interface Route
