/*
 * Enumerates two currency codes, IRT and USDT, as a closed set.
 */
package app.renrinor.widget

enum class Currency { IRT, USDT }
