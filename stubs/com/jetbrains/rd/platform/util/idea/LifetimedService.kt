// Stand-in for the rd library's platform services (not the library itself): the base of a service with a lifetime.
package com.jetbrains.rd.platform.util.idea

open class LifetimedService
