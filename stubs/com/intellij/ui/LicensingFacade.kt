// Stand-in for the host platform's licensing facade (not the platform itself): the type alone, as its members are
// reached only through ids that nothing here resolves.
package com.intellij.ui

class LicensingFacade private constructor()
