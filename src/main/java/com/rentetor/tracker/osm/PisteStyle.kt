/*
 * Turns country codes and OSM piste tags into display colours and bilingual labels. schemeFor
 * picks a regional scheme, and colorFor resolves a line: lifts get one fixed colour, non-downhill
 * pistes purple for nordic or grey otherwise, and downhill pistes a difficulty colour that depends
 * on the scheme.
 */
package com.rentetor.tracker.osm

import com.rentetor.tracker.util.L

/** 根据国家选配色，将 OSM 难度映射为各国通用配色 */
object PisteStyle {

    // ARGB（含 alpha）
    private const val GREEN   = 0xFF2E9E44.toInt()
    private const val BLUE    = 0xFF1565C0.toInt()
    private const val RED     = 0xFFD32F2F.toInt()
    private const val BLACK   = 0xFF111111.toInt()
    private const val ORANGE  = 0xFFFF8F00.toInt()
    private const val GREY    = 0xFF8A8A8A.toInt()
    private const val PURPLE  = 0xFF7B1FA2.toInt()
    const val LIFT = 0xFF37474F.toInt()

    /**
     * Matching ignores case; null or any unlisted code falls back to EUROPE.
     */
    fun schemeFor(countryCode: String?): PisteScheme = when (countryCode?.uppercase()) {
        "JP" -> PisteScheme.JAPAN
        "US", "CA", "CN", "KR", "AU", "NZ", "CL", "AR" -> PisteScheme.NORTH_AMERICA
        else -> PisteScheme.EUROPE
    }

    fun colorFor(line: OsmLine, scheme: PisteScheme): Int {
        if (line.kind == OsmKind.LIFT) return LIFT
        if (!line.isDownhill) return if (line.pisteType == "nordic") PURPLE else GREY
        return colorFor(line.difficulty, scheme)
    }

    /**
     * Only easy and intermediate vary by scheme: easy is blue in EUROPE but green elsewhere, and
     * intermediate is blue only in NORTH_AMERICA. A null or unknown difficulty, such as a downhill
     * line without a difficulty tag, is grey.
     */
    fun colorFor(difficulty: String?, scheme: PisteScheme): Int = when (difficulty) {
        "freeride"     -> ORANGE
        "extreme"      -> BLACK
        "novice"       -> GREEN
        "easy"         -> if (scheme == PisteScheme.EUROPE) BLUE else GREEN
        "intermediate" -> when (scheme) {
            PisteScheme.EUROPE        -> RED
            PisteScheme.NORTH_AMERICA -> BLUE
            PisteScheme.JAPAN         -> RED
        }
        "advanced", "expert" -> BLACK
        else           -> GREY
    }

    /**
     * Unlisted or null difficulties get the generic piste label.
     */
    fun difficultyLabel(difficulty: String?): String = when (difficulty) {
        "novice"       -> L("新手道", "Novice")
        "easy"         -> L("初级道", "Easy")
        "intermediate" -> L("中级道", "Intermediate")
        "advanced"     -> L("高级道", "Advanced")
        "expert"       -> L("专家道", "Expert")
        "freeride"     -> L("野雪", "Freeride")
        "extreme"      -> L("极限道", "Extreme")
        else           -> L("雪道", "Piste")
    }

    /**
     * Several drag-type values share one label; anything unlisted, null included, gets the generic
     * lift label.
     */
    fun liftLabel(aerialway: String?): String = when (aerialway) {
        "chair_lift"    -> L("吊椅", "Chairlift")
        "gondola"       -> L("吊厢", "Gondola")
        "cable_car"     -> L("索道缆车", "Cable car")
        "drag_lift", "t-bar", "j-bar", "platter" -> L("拖牵", "Drag lift")
        "mixed_lift"    -> L("混合缆车", "Mixed lift")
        "magic_carpet"  -> L("魔毯", "Magic carpet")
        "rope_tow"      -> L("拉绳", "Rope tow")
        else            -> L("缆车", "Lift")
    }
}
