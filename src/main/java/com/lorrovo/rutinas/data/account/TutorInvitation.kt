package com.lorrovo.rutinas.data.account

/**
 * An invitation parsed from a link by TutorLinkTokenRepository; token is 48 lowercase hex characters.
 */
data class TutorInvitation(val token: String)
