package com.caldazo.app.models

/**
 * Branching-rule payload: optional prompt, next and prerequisite stop ids, and a locked-visibility
 * setting.
 */
data class BranchingRuleRequest(
    val choicePrompt: String?,
    val nextStopIds: List<Int>,
    val prerequisiteStopIds: List<Int>,
    val lockedVisibility: String,
)
