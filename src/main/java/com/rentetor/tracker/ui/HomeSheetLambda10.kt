/*
 * Stores sixteen captured values and, when called with a Composer and change flags, passes them
 * unchanged and in the same order to homeSheetContent, followed by that composer and the flags.
 */
package com.rentetor.tracker.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Recomposition callback that re-runs the home sheet with its captured arguments.
class HomeSheetLambda10(
    private val `$totalSessionCount`: Float,
    private val `$resortRotDeg`: Float,
    private val `$todayMain`: String,
    private val `$avgSpeedKmh`: String,
    private val `$maxSpeedKmh`: Int,
    private val `$daysSinceStr`: Double,
    private val `$summaryExpanded`: Function0<*>,
    private val `$migrationSummary`: Boolean,
    private val `$onToggleSummary`: Function1<*, *>,
    private val `$winterTotal`: Function1<*, *>,
    private val `$fredagCount`: Int,
    private val `$eq`: Modifier,
    private val `$recentSessions`: Function1<*, *>,
    private val `$globalSessionSeq`: Int,
    private val `$selectedYear`: Int,
    private val `$density`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Arguments go to homeSheetContent by position. Neighbouring fields share types (Float, Int,
   * Function1), so a swapped pair would still compile and silently feed the wrong values. The
   * changed bits are passed through untouched.
   */
  public override fun invoke(composer: Composer, changed: Int): Unit {
    homeSheetContent(
       `$totalSessionCount`,
       `$resortRotDeg`,
       `$todayMain`,
       `$avgSpeedKmh`,
       `$maxSpeedKmh`,
       `$daysSinceStr`,
       `$summaryExpanded`,
       `$migrationSummary`,
       `$onToggleSummary`,
       `$winterTotal`,
       `$fredagCount`,
       `$eq`,
       `$recentSessions`,
       `$globalSessionSeq`,
       `$selectedYear`,
       `$density`,
      composer,
      changed
    )
  }
}
