/*
 * Holds either computed trend data or a not-enough-history report to return instead.
 */
package app.moneta.core.analytics.report

internal sealed interface TrendOutcome {
    class Calculated(val calc: TrendCalc) : TrendOutcome
    class Short(val report: TrendsReport.NotEnoughHistory) : TrendOutcome
}
