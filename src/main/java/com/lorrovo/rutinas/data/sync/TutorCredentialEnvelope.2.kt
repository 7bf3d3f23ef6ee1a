package com.lorrovo.rutinas.data.sync

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Expects X.509 DER, standard Base64 with no line breaks.
 */
fun decodeTutorCredentialPublicKey(encoded: String): PublicKey =
    KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(Base64.getDecoder().decode(encoded)),
    )
