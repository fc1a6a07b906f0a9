/*
 * Identifies a market by coin code and quote currency, compared by value.
 */
package app.renrinor.widget

data class MarketKey(val code: String, val quote: Currency)
