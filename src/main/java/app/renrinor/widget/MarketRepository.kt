/*
 * Loads live market figures over HTTP and turns them into MarketRow lists, and converts rows and
 * configured coin lines to and from compact JSON. In load, the token catalogue decides for each
 * requested line whether it is read from the coins endpoint, with one request per quote currency,
 * or from the shared fiat quotes. The rows are then put back together in request order. Both
 * endpoints go through httpGet, which throws on any non-200 status. toJson and parseRows share one
 * set of short keys, and linesToJson and parseLines share another.
 */
package app.renrinor.widget

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

object MarketRepository {

    private const val TAG = "MARKET_WIDGET"

    /**
     * Fetch live market figures for the given tokens in a single quote currency.
     * Throws if nothing could be loaded, so callers can treat that as a refresh failure.
     */
    suspend fun load(context: Context, codes: List<String>, quote: Currency): List<MarketRow> =
        load(context, codes.map { MarketKey(it, quote) })

    /**
     * Fetch live figures for a mixed set of coin lines. Non-fiat tokens, and fiat tokens when a
     * chart is requested, are read from `/api/v1/widget/coins`; the remaining fiat lines use the
     * shared `/api/v1/market/extra-prices` quotes.
     */
    suspend fun load(
        context: Context,
        keys: List<MarketKey>,
        range: String = "DAY",
        withChart: Boolean = false,
    ): List<MarketRow> = coroutineScope {
        // An empty request fails at once, before any catalogue lookup or network call.
        if (keys.isEmpty()) throw IllegalStateException("no coins requested")
        // When the catalogue cannot be loaded, the map is empty, so isFiat is false for every code
        // and every line is routed to the coins endpoint.
        val catalog = catalogue(context)
        // Example: with withChart false, the lines BTC/USDT and a fiat EUR/IRT split so that only
        // BTC goes to the coins call. With withChart true, both go there.
        val toCoins = keys.filter { viaCoins(withChart, catalog, it.code) }
        // Example: BTC/USDT, ETH/USDT and BTC/IRT give two groups, so two coins requests are made,
        // and BTC is fetched once per quote.
        val byQuote = toCoins.groupBy { it.quote }

        // One coins call per distinct quote.
        val fetchedByQuote: Map<Currency, Map<String, CoinData>> = byQuote.mapValues { (quote, ks) ->
            val tokens = ks.map { it.code }.distinct()
            // The quote groups are fetched one after another, and an exception from any one of
            // them propagates out of load and fails the whole refresh.
            fetchCoins(context, tokens, quote, range, withChart)
        }
        // Shared fiat quotes: fetched only when some fiat line is not served by the coins source.
        val fiatPrices = if (keys.any { isFiat(catalog, it.code) && !viaCoins(withChart, catalog, it.code) }) {
            // A failure here also aborts load, even if the coins calls succeeded.
            fetchExtraPrices(context)
        } else {
            emptyMap()
        }

        // Rows keep the order of the requested keys.
        val rows = keys.mapNotNull { key ->
            val info = catalog[key.code]
            // This test matches the routing filter above, so each line is read from the same
            // source it was fetched from.
            if (info != null && info.isFiat && !viaCoins(withChart, catalog, key.code)) {
                fiatRow(key.code, info, fiatPrices, key.quote)
            } else {
                // Yields null when the response lacked the token or its quote leg, and mapNotNull
                // then drops the line.
                fetchedByQuote[key.quote]?.get(key.code)?.toRow()
            }
        }

        // This is thrown only when every requested line was dropped; partial results are returned
        // as they are.
        if (rows.isEmpty()) throw IllegalStateException("no data")
        rows
    }

    /**
     * Codes missing from the catalogue count as non-fiat.
     */
    private fun isFiat(catalog: Map<String, TokenInfo>, code: String) = catalog[code]?.isFiat == true

    // Chart-bearing fetches read history from the coins (dataRange) source for fiat too,
    // instead of the shared quote path.
    private fun viaCoins(withChart: Boolean, catalog: Map<String, TokenInfo>, code: String) =
        !isFiat(catalog, code) || withChart

    /** Token catalogue, from cache when available, otherwise a live fetch. Empty on failure. */
    private fun catalogue(context: Context): Map<String, TokenInfo> {
        // An empty cache triggers a live fetch, and a failure of that fetch is swallowed into an
        // empty list.
        val tokens = TokenRepository.cached(context).ifEmpty {
            runCatching { TokenRepository.fetch(context) }.getOrDefault(emptyList())
        }
        // If the list holds duplicate tokens, associateBy keeps the last one.
        return tokens.associateBy { it.token }
    }

    /**
     * The shared per-pair fiat quotes (`GET /market/extra-prices`), keyed by `code/quote`.
     * Throws on transport failure.
     */
    private fun fetchExtraPrices(context: Context): Map<String, String> {
        val raw = httpGet("https://widget-api.example/api/v1/market/extra-prices".withAndroidId(context))
        val result = JSONObject(raw).getJSONObject("result")
        // Values are kept as strings; fiatRow parses them later and skips pairs whose value is not
        // numeric.
        return result.keys().asSequence().associateWith { result.optString(it) }
    }

    /**
     * Build a row for a fiat asset from the shared quotes.
     * Returns null when no price is known for the pair.
     */
    private fun fiatRow(
        code: String,
        info: TokenInfo,
        fiatPrices: Map<String, String>,
        quote: Currency,
    ): MarketRow? {
        // Any quote other than IRT reads the USD pair, so a USDT line for EUR looks up "EUR/USD".
        val sym = if (quote == Currency.IRT) "IRT" else "USD"
        val price = fiatPrices["$code/$sym"]?.toDoubleOrNull() ?: return null
        // Change, change text and chart stay null because the shared quotes carry no opening price
        // or history.
        return MarketRow(code, info.name, info.nameFa, price, abbreviate(price), null, null, info.icon)
    }

    private fun fetchCoins(
        context: Context,
        codes: List<String>,
        quote: Currency,
        range: String = "DAY",
        withChart: Boolean = false,
    ): Map<String, CoinData> {
        // A single request covers all tokens that share this quote, listed comma-separated
        // together with the requested data range.
        val url = "https://widget-api.example/api/v1/widget/coins?coins=${codes.joinToString(",")}&dataRange=$range".withAndroidId(context)
        val raw = httpGet(url)
        val result = JSONObject(raw).getJSONArray("result")
        val out = HashMap<String, CoinData>(result.length())
        for (i in 0 until result.length()) {
            // Entries that are not objects, have no token, have no matching currency leg or have a
            // non-numeric price are skipped rather than failing the batch.
            val node = result.optJSONObject(i) ?: continue
            val token = node.optString("token")
            if (token.isEmpty()) continue
            val currencies = node.optJSONArray("currencies")
            // USDT requests fall back to the USD leg.
            val cur = findCurrency(currencies, quote.name)
                ?: (if (quote == Currency.USDT) findCurrency(currencies, "USD") else null)
                ?: continue
            val price = cur.optString("currentPrice").toDoubleOrNull() ?: continue
            val chartArr = cur.optJSONArray("chart")
            // The opening value is the y of the first chart point. It is read whether or not a
            // chart was requested, and toRow uses it to compute the change.
            val open = chartArr?.optJSONObject(0)?.optString("y")?.toDoubleOrNull()
            val name = node.optJSONObject("name")
            // If a token appears more than once in the response, the later entry overwrites the
            // earlier one.
            out[token] = CoinData(
                token = token,
                name = name?.optString("EN")?.ifEmpty { token } ?: token,
                nameFa = name?.optString("FA")?.ifEmpty { null },
                icon = node.optString("icon").ifEmpty { null },
                price = price,
                open = open,
                changePercent = cur.optString("changePercentage").toDoubleOrNull(),
                chart = if (withChart) parseChart(chartArr) else null,
            )
        }
        return out
    }

    /** The endpoint's `chart` array of `{x, y}` string points -> ChartPoints; null if empty. */
    private fun parseChart(arr: JSONArray?): List<ChartPoint>? {
        // A missing or empty array returns null, not an empty list.
        if (arr == null || arr.length() == 0) return null
        val points = (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            val x = p.optString("x").toLongOrNull() ?: return@mapNotNull null
            val y = p.optString("y").toDoubleOrNull() ?: return@mapNotNull null
            ChartPoint(x, y)
        }
        // If every point was malformed, the result is null as well.
        return points.ifEmpty { null }
    }

    private fun findCurrency(currencies: JSONArray?, code: String): JSONObject? {
        if (currencies == null) return null
        for (i in 0 until currencies.length()) {
            val c = currencies.optJSONObject(i) ?: continue
            // The first entry whose currency matches wins.
            if (c.optString("currency") == code) return c
        }
        return null
    }

    private fun httpGet(urlStr: String): String {
        // Connecting and reading each time out after 8 seconds.
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Reading responseCode sends the request. A non-200 status becomes an exception naming
            // the status and URL, which is logged and rethrown like any transport error, and the
            // connection is disconnected in every case.
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code for $urlStr")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.w(TAG, "GET failed: $urlStr", e)
            throw e
        } finally {
            conn.disconnect()
        }
    }

    // ---- MarketRow <-> JSON ----

    fun toJson(rows: List<MarketRow>): String {
        // Optional fields are written only when non-null, so parseRows can use has() to tell
        // absent from present. Chart points are written as two-element [x, y] arrays.
        val arr = JSONArray()
        for (row in rows) {
            arr.put(JSONObject().apply {
                put("c", row.code)
                put("n", row.name)
                put("p", row.price)
                put("pt", row.priceText)
                row.nameFa?.let { put("nf", it) }
                row.change?.let { put("ch", it) }
                row.changeText?.let { put("cht", it) }
                row.iconUrl?.let { put("ic", it) }
                row.changePercent?.let { put("chp", it) }
                row.chart?.let { chart ->
                    put("chart", JSONArray().apply {
                        chart.forEach { point -> put(JSONArray().apply { put(point.x); put(point.y) }) }
                    })
                }
            })
        }
        return arr.toString()
    }

    fun parseRows(json: String?): List<MarketRow> {
        // Null or empty input gives an empty list. Any parse error also yields an empty list
        // rather than the rows read before it.
        if (json.isNullOrEmpty()) return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                MarketRow(
                    code = o.optString("c"),
                    name = o.optString("n"),
                    nameFa = if (o.has("nf")) o.optString("nf") else null,
                    price = o.optDouble("p"),
                    priceText = o.optString("pt"),
                    change = if (o.has("ch")) o.optDouble("ch") else null,
                    changeText = if (o.has("cht")) o.optString("cht") else null,
                    iconUrl = if (o.has("ic")) o.optString("ic") else null,
                    changePercent = if (o.has("chp")) o.optDouble("chp") else null,
                    chart = o.optJSONArray("chart")?.let { arr ->
                        (0 until arr.length()).mapNotNull { j ->
                            val p = arr.optJSONArray(j) ?: return@mapNotNull null
                            // A short pair falls back to optLong's 0 and optDouble's NaN instead
                            // of being dropped.
                            ChartPoint(p.optLong(0), p.optDouble(1))
                        }.ifEmpty { null }
                    },
                )
            }
        }.getOrDefault(emptyList())
    }

    // ---- configured lines (code + quote) <-> JSON ----

    fun linesToJson(lines: List<MarketKey>): String = JSONArray().apply {
        // Inside apply, a bare this is the JSONArray being built; the lines come from the parameter.
        for (key in lines) {
            // The quote is stored by its enum name, which parseLines reads back with valueOf.
            put(JSONObject().apply { put("c", key.code); put("q", key.quote.name) })
        }
    }.toString()

    fun parseLines(json: String?): List<MarketKey> {
        if (json.isNullOrEmpty()) return emptyList()
        return runCatching {
            val arr = JSONArray(json)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries without a code are skipped.
                val code = o.optString("c").ifEmpty { return@mapNotNull null }
                // An unknown or missing quote name falls back to USDT instead of dropping the
                // line.
                val quote = runCatching { Currency.valueOf(o.optString("q")) }.getOrDefault(Currency.USDT)
                MarketKey(code, quote)
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Holds one coin parsed from a coins response for a single quote currency, before it is turned
     * into a display row.
     */
    private data class CoinData(
        val token: String,
        val name: String,
        val nameFa: String?,
        val icon: String?,
        val price: Double,
        val open: Double?,
        val changePercent: Double?,
        val chart: List<ChartPoint>?,
    ) {
        fun toRow(): MarketRow {
            // Example: price 105 with open 100 gives change 5, and price 95 gives change -5. In
            // both cases changeText is built from 5, because abs drops the sign and only change
            // keeps it. With no open value, both stay null.
            val change = open?.let { price - it }
            return MarketRow(
                code = token,
                name = name,
                nameFa = nameFa,
                price = price,
                priceText = abbreviate(price),
                change = change,
                changeText = change?.let { abbreviate(abs(it)) },
                iconUrl = icon,
                changePercent = changePercent,
                chart = chart,
            )
        }
    }
}
