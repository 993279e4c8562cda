package com.rentetor.tracker.ui

/**
 * A pisteIndex of -1 means the step has no piste. diff and note default to empty; drop (m) is
 * set on runs.
 */
data class RbStep(val time: String, val kind: RbStepKind, val title: String, val diff: String = "", val note: String = "", val pisteIndex: Int = -1, val drop: Int = 0)
