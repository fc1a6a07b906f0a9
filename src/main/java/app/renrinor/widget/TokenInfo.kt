package app.renrinor.widget

/** A catalogue entry of /api/v1/widget/tokens; [color] is the token's main colour (ARGB). */
data class TokenInfo(
    val token: String,
    val name: String,
    val nameFa: String,
    val icon: String?,
    val color: Int,
    val isFiat: Boolean,
)
