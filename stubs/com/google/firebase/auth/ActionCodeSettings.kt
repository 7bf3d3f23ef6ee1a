// Stand-in for com.google.firebase.auth.ActionCodeSettings (firebase-auth, not served here): the settings of an
// e-mail sign-in link; only the builder calls the app makes.
package com.google.firebase.auth

class ActionCodeSettings private constructor(val url: String?) {
    class Builder internal constructor() {
        private var url: String? = null

        fun setUrl(url: String): Builder = apply { this.url = url }

        fun setHandleCodeInApp(status: Boolean): Builder = this

        fun setAndroidPackageName(packageName: String, installIfNotAvailable: Boolean, minimumVersion: String?): Builder = this

        fun build(): ActionCodeSettings = ActionCodeSettings(url)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
