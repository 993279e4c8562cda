/*
 * Skill tag holding Chinese and English names and builtin and hidden flags, and picking a display
 * label by the current language.
 */
package com.rentetor.tracker.account

import com.rentetor.tracker.util.Lang

/** 技能标签。 */
data class SkillItem(
    val key: String,
    val zh: String,
    val en: String = "",
    val builtin: Boolean = false,
    val hidden: Boolean = false,
) {
    /** 中文环境优先 zh，英文环境优先 en；缺哪个用另一个兜底。 */
    val label: String
        get() = when {
            Lang.en && en.isNotBlank() -> en
            // Reached outside English mode or when en is blank; if zh is blank too, en is returned
            // even when empty.
            zh.isNotBlank() -> zh
            else -> en
        }
}
