package scheme.dispatch

import app.scheme.tab.FitnessTestDispatcher
import app.scheme.tab.HomeTabDispatcher
import app.scheme.tab.MainTabDispatcher

/** mnyl://native/… */
class NativeScheme : PathRouter("native", MainTabDispatcher(), HomeTabDispatcher(), FitnessTestDispatcher())
