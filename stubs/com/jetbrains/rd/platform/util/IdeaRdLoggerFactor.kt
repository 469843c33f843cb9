// Stand-in for the rd library's platform logger factory (not the library itself): the type that routes rd's logs to the host's.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory

object IdeaRdLoggerFactor : ILoggerFactory
