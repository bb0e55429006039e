package app.data

/** Parsed EPG programmes are the same records the programme list shows. */
typealias EpgProgramme = com.solvono.yourtv.data.EPG
