package app.data

/** Parsed EPG programmes are the same records the programme list shows. */
typealias EpgProgramme2 = com.solvono.yourtv.data.EPG
