package ru.quadetix.client

import ru.quadetix.client.enroll.ClaimResult

/**
 * Claims the enroll code at the API, passing the previous key along.
 */
internal suspend fun ClientController.enrollClaimStep(code: String, previousKey: String): ClaimResult =
    api().claim(code, previousKey)
