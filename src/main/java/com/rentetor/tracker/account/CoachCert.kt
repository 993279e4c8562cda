/*
 * One coaching certificate: issuing organisation, level and a list of image strings.
 */
package com.rentetor.tracker.account

data class CoachCert(                              // 资质证书
    val org: String = "",                          // 机构
    val level: String = "",                        // 等级
    val images: List<String> = emptyList()
)
