package scheme.dispatch

import app.flutter.audio.AudioDispatcher
import app.flutter.audio.OpenDialogDispatcher
import app.flutter.audio.SaveDispatcher

/** mnyl://common/… */
class CommonScheme : PathRouter("common", OpenDialogDispatcher(), AudioDispatcher(), SaveDispatcher())
