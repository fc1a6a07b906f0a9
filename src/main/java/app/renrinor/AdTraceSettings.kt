package app.renrinor

// Placeholders, like ADTRACE_APP_TOKEN: the AdTraceConfig environment ("sandbox" or "production")
// and the app secret from the AdTrace panel (secret id, then its four info parts).
val adtraceEnv = "sandbox"
val adTraceSignature = listOf("0", "0", "0", "0", "0")
