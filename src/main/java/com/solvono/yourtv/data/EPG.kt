package com.solvono.yourtv.data

/** One programme; beginTime and endTime are Unix seconds. */
data class EPG(
    val title: String,
    val beginTime: Int,
    val endTime: Int,
)
