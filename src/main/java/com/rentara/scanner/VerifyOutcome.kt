package com.rentara.scanner

/**
 * Result of verifying one scanned blank: either per-question results or an error message.
 */
sealed class VerifyOutcome {
    data class Success(
        val blankUuid: String,
        val questionsTotal: Int,
        val correctCount: Int,
        val results: List<QuestionResultItem>,
        val message: String,
        /** Null when the server gives no score. */
        val score: Int?,
        val letters: String?,
    ) : VerifyOutcome()

    /**
     * httpCode stays null when the failure did not come from an HTTP response.
     */
    data class Failure(
        val message: String,
        /** HTTP status when available. */
        val httpCode: Int? = null,
    ) : VerifyOutcome()
}
