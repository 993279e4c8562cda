package com.rentetor.tracker.osm

/** 国家传统的难度配色方案 */
enum class PisteScheme { EUROPE, NORTH_AMERICA, JAPAN }
