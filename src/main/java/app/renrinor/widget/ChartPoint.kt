package app.renrinor.widget

/** A chart sample: [x] is a timestamp in milliseconds, [y] the value at that time. */
data class ChartPoint(val x: Long, val y: Double)
