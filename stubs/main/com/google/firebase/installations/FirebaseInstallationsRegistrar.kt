/*
 * Stand-in for Firebase's installations registrar, which no reachable registry serves: a(lookup)
 * builds the installation that unnamed.RegistrarCallbacks asks for, here one with a fresh id.
 */
package com.google.firebase.installations

import unnamed.DependencyLookup
import java.util.UUID

class Installation(val id: String)

object FirebaseInstallationsRegistrar {
    @JvmStatic
    fun a(lookup: DependencyLookup): Any = Installation(UUID.randomUUID().toString())
}
