package id.web.xzm.gardadipa

/**
 * File-private holder for dialog text; downloadUrl may be null.
 */
private data class UpdateDialogState(
    val title: String,
    val message: String,
    val downloadUrl: String?,
    val primaryLabel: String
)
