package com.callenia.flomo.mesh

// ---------- 解析后的状态 ----------
data class MeshRoute(val virtualIp: String, val hostname: String, val version: Long)
