/*
 * Reuses the market picker screen with a title taken from the launching intent, then returns the
 * picked coin code and quote currency to the caller.
 */
package app.renrinor.widget

import android.content.Intent

/**
 * Standalone [MarketPickerActivity] with a configurable title; returns [EXTRA_CODE] + [EXTRA_QUOTE]
 * as the result.
 */
class LineMarketPickerActivity : MarketPickerActivity() {
    override fun getTitleText(): String = intent.getStringExtra(EXTRA_TITLE) ?: "انتخاب ارز"

    override fun onPicked(code: String, quote: Currency) {
        // The quote travels as its enum name.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_CODE, code).putExtra(EXTRA_QUOTE, quote.name))
        finish()
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_CODE = "code"
        const val EXTRA_QUOTE = "quote"
    }
}
