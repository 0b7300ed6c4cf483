/*
 * Creates a payee from name and passes the result to onPick.
 */
package app.moneta.feature.operations.picker

internal class PayeeCreateAndPick(private val model: PayeePickerViewModel, private val name: String, private val onPick: (PayeePick) -> Unit) {
    /**
     * If create returns null, onPick is not called.
     */
    suspend fun run() { model.create(name)?.let(onPick) }
}
