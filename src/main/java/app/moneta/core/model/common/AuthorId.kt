/*
 * Wraps a Uuid so author ids get their own distinct type.
 */
package app.moneta.core.model.common

import kotlin.jvm.JvmInline
import kotlin.uuid.Uuid

@JvmInline
value class AuthorId(val value: Uuid)
