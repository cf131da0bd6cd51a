/*
 * Stand-in for the EasyTier Android SDK's EtConfig (com.easytier.sdk; no registry serves the SDK).
 * Holds what MeshConfig.toEtConfig() hands over: network name, secret, own virtual IP (CIDR),
 * hostname, peer URLs, flags and proxy networks. EtClient (the stand-in engine) reads it back.
 */
package com.easytier.sdk

class EtConfig(val networkName: String, val secret: String, val virtualIp: String) {
    // Names unlike MeshConfig's: toEtConfig() reads its own values inside apply { }.
    internal var hostName: String = ""
    internal val peerUrls = mutableListOf<String>()
    internal val flagMap = linkedMapOf<String, String>()
    internal val proxyCidrs = mutableListOf<String>()

    fun hostname(name: String) = apply { hostName = name }
    fun addPeer(url: String) = apply { peerUrls += url }
    fun flag(key: String, value: String) = apply { flagMap[key] = value }
    fun addProxyNetwork(cidr: String) = apply { proxyCidrs += cidr }
}
