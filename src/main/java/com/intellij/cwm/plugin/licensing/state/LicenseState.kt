package com.intellij.cwm.plugin.licensing.state

// The holder of the licence state; its members are reached only through MemberResolver
class LicenseState
