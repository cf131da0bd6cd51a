/*
 * The phase of one AI turn, as the chat components show it: Thinking and Acting are still
 * running; Done and Cancelled are finished.
 */
package com.callenia.flomo.ui.components

enum class RunState { Thinking, Acting, Done, Cancelled }
