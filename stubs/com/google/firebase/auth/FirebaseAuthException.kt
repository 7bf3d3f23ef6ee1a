// Stand-in for the exceptions of Firebase Authentication (firebase-auth, not served here) that the app catches,
// with the error codes Firebase gives them.
package com.google.firebase.auth

import com.google.firebase.FirebaseException

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

/** Wrong password, badly formatted e-mail, invalid or used e-mail link. */
open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** Unknown, deleted or mismatched user. */
open class FirebaseAuthInvalidUserException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** The e-mail address already belongs to another account. */
class FirebaseAuthUserCollisionException(errorCode: String, message: String) :
    FirebaseAuthException(errorCode, message)

/** A sensitive change needs a sign-in of the last five minutes; as in Firebase, an invalid-user kind. */
class FirebaseAuthRecentLoginRequiredException(errorCode: String, message: String) :
    FirebaseAuthInvalidUserException(errorCode, message)
