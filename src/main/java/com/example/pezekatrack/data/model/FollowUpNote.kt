/*
 * Holds one staff member's note, with author name, author ID and an optional timestamp.
 */
package com.example.pezekatrack.data.model

import com.google.firebase.Timestamp

data class FollowUpNote(
    val noteId: String = "",
    val date: Timestamp? = null,
    val staffName: String = "",
    val staffId: String = "",
    val content: String = "",
)
