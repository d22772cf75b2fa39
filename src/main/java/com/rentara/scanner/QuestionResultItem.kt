package com.rentara.scanner

/**
 * Holds one question's graded result; selected is null when the server sends it as null or omits
 * it.
 */
data class QuestionResultItem(
    val questionNumber: Int,
    val selected: String?,
    val correct: String,
    val isCorrect: Boolean,
    val ambiguous: Boolean,
)
