package com.solvono.yourtv.data

/** Remote request naming the source to remove. */
data class ReqSources(
    val id: String,
)
