/*
 * Declares no methods, so any class can implement it as a marker type.
 */
package com.callenia.flomo.agent.acp

interface AcpFsHandler
