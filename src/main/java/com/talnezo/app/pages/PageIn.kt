package com.talnezo.app.pages

/** One incoming page as the mesh or the server hands it over, before it is shown or rung. */
data class PageIn(
    val id: String,
    val conv: String,
    val label: String,
    val kind: String,
    val urgent: Boolean,
    val voiceMs: Int,
    val acct: String,
    val av: Int,
    val name: String,
    val sm: String,
    val wk: WrappedKey?,
)
