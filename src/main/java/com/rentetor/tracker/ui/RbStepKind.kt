/*
 * Labels each plan step as a lift ride, run, rest or end.
 */
package com.rentetor.tracker.ui

enum class RbStepKind { LIFT, RUN, REST, END }
