package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.model.MappedRecurring

/** Recurring entries mapped from the selected reminders. */
class RecurringMappingResult(val recurring: List<MappedRecurring>)
