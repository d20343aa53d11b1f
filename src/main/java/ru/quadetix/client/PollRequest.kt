package ru.quadetix.client

import ru.quadetix.client.enroll.PollResult

/**
 * Poll server for enrollment status.
 */
internal suspend fun ClientController.pollRequest(): PollResult = api().poll()
