/*
 * Message whose id defaults to a random UUID and whose timestamp defaults to its creation time.
 */
package com.example.pezekatrack.ui

import java.util.UUID

data class Message(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val isFromUser: Boolean,
    val timestamp: Long = System.currentTimeMillis()
)
