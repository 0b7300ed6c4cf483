package app.moneta.feature.operations.entry.debt

/** A named top-level click action for a person chip. */
internal class SelectPersonAction(
    private val viewModel: DebtEntryViewModel,
    private val person: PersonChipUi,
) : () -> Unit {
    /**
     * Hands the view model only the person's id; the chip's name and selected flag are not passed.
     */
    override fun invoke() = viewModel.selectPerson(person.id)
}
