package scheme.dispatch

import app.scheme.register.RegisterInfoDispatcher

/** mnyl://jpush/… */
class JpushScheme : PathRouter("jpush", RegisterInfoDispatcher())
