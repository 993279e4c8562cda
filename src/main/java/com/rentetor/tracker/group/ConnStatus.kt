package com.rentetor.tracker.group

/** 客户端连接状态 */
enum class ConnStatus { IDLE, CONNECTING, CONNECTED, RECONNECTING }
