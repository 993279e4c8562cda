/*
 * Supplies in-app summaries of the terms, the privacy rules and the contact details. Each is a
 * getter that passes a Chinese text and then an English one to L on every read. Nothing is cached
 * here, so the result follows whatever L returns at the time of access.
 */
package com.rentetor.tracker.ui

import com.rentetor.tracker.util.L

/** 应用内法律文本要点。 */
object LegalText {
    /**
     * Terms summary: civil-use rules, local-first track storage with optional daily upload, map
     * and 3D data from open sources for reference only, and account sign-out or deletion.
     */
    val terms: String
        get() = L(
            """雪迹传说用户协议（要点）

1. 这是一个滑雪轨迹记录和雪友社交 App。你可以记录滑雪轨迹、看雪场地图、和雪友组队对讲。
2. 请文明使用：禁止发布违法、侮辱、骚扰、色情、广告等内容。我们对不良内容零容忍，违规账号会被限制或封禁。
3. 轨迹数据默认记录在你的手机本地；如果你登录了账号并开启上传，会把当天轨迹摘要上传到服务器，用于统计和改进产品。
4. 雪场雪道信息、3D 全景图来自 OpenStreetMap、Copernicus DEM 等公开数据，仅供参考，滑雪请以现场标识为准，注意安全。
5. 你可以随时退出登录或注销账号；注销后账号数据会按服务器规则删除。
6. 有疑问请在 App 内「帮助与联系」找我们。""",
            """Snowprint Legend — Terms (summary)

1. A ski tracking and social app for recording runs, resort maps and group walkie-talkie.
2. Be civil: no illegal, abusive, harassing, sexual or spam content. Zero tolerance; accounts may be limited or banned.
3. Tracks are stored on your phone. If you sign in and upload is on, daily track summaries are sent to our server to improve the product.
4. Resort and 3D data come from OpenStreetMap, Copernicus DEM and similar open data. For reference only — follow on-site signs and ski safely.
5. You can sign out or delete your account at any time.
6. Questions? Use Help & contact inside the app."""
        )

    /**
     * Privacy summary: what is collected, when location is used (including background recording),
     * what is uploaded, a promise not to sell phone numbers, contacts or photos, and where to
     * delete the account.
     */
    val privacy: String
        get() = L(
            """雪迹传说隐私政策（要点）

1. 我们收集：昵称、头像、你填写的资料、滑雪轨迹、定位（用于记录轨迹和显示雪场位置）、设备型号与崩溃日志。
2. 定位数据：只在你开始记录或地图定位时使用；记录过程中锁屏也会继续（需要「始终允许」定位权限）。
3. 轨迹数据默认只存在手机本地；开启上传后上传当天摘要（轨迹、趟数、落差、用时、设备诊断），用于改进产品。
4. 我们不会把你的手机号、通讯录或照片卖给第三方；照片只有你主动选择上传时才会传到服务器。
5. 你可以在「我 → 注销账号」删除账号数据。
6. 有问题请用 App 内「帮助与联系」。""",
            """Snowprint Legend — Privacy (summary)

1. We collect: nickname, avatar, profile you fill in, ski tracks, location (for recording and resort position), device model and crash logs.
2. Location: used only when you start recording or locate yourself on the map; with "Always allow" it keeps working while the screen is off.
3. Tracks stay on your phone by default. With upload on, daily summaries (track, runs, vertical, duration, diagnostics) go to our server to improve the product.
4. We do not sell your phone number, contacts or photos; photos are uploaded only when you choose to.
5. You can delete your account in Me → Delete account.
6. Questions? Use Help & contact inside the app."""
        )

    /**
     * The contact text tells users to copy the recording diagnostics report from settings and send
     * it along when writing to support.
     */
    val contact: String
        get() = L(
            """联系我们：

• 在 App 内「我 → 帮助与联系」可以看到常见问题和联系方式
• 邮箱：support@snowapp.example
• 反馈问题时，先到「我 → 设置 → 记录诊断 → 复制诊断信息」，把内容一起发给我们，我们能更快定位问题。""",
            """Contact us:

• Me → Help & contact inside the app
• Email: support@snowapp.example
• For recording/GPS issues, open Me → Settings → Recording diagnostics → Copy report and send it to us."""
        )
}
