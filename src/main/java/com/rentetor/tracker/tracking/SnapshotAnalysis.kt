package com.rentetor.tracker.tracking

import com.rentetor.tracker.analysis.Analysis
import com.rentetor.tracker.analysis.Fix
import com.rentetor.tracker.analysis.RideAnalyzer

/**
 * Runs [RideAnalyzer.analyze] on an already-taken [snapshot] and returns the
 * resulting [Analysis].
 */
internal class SnapshotAnalysis(private val snapshot: ArrayList<Fix>) {

    /**
     * No copy is made here. The list passed in is analysed as it stands.
     */
    operator fun invoke(): Analysis = RideAnalyzer.analyze(snapshot)
}
