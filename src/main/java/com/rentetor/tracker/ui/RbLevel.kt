/*
 * Three levels, each carrying a Chinese and an English label.
 */
package com.rentetor.tracker.ui

public enum class RbLevel(
    public val zh: String,
    public val en: String,
) {
    NOVICE("新手友好", "Beginner"),
    INTERMEDIATE("进阶", "Intermediate"),
    EXPERT("挑战", "Expert"),
}
