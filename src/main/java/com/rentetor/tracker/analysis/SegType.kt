/*
 * Labels RideAnalyzer gives to each fix and segment.
 */
package com.rentetor.tracker.analysis

enum class SegType { RUN, LIFT, IDLE }
