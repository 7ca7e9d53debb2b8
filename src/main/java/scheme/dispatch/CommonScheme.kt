package scheme.dispatch

import app.flutter.audio.AudioDispatcher
import app.flutter.audio.OpenDialogDispatcher

/** mnyl://common/… */
class CommonScheme : PathRouter("common", OpenDialogDispatcher(), AudioDispatcher())
