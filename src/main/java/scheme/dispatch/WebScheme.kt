package scheme.dispatch

import app.scheme.web.CallbackDispatcher
import app.scheme.web.CloseDispatcher
import app.scheme.web.LogoutDispatcher
import app.scheme.web.NetDispatcher
import app.scheme.web.OpenDispatcher
import app.scheme.web.PrivacyPolicyDispatcher
import app.scheme.web.TitleBarDispatcher
import app.scheme.web.UserPolicyDispatcher

/** mnyl://web/… */
class WebScheme : PathRouter(
    "web", OpenDispatcher(), CloseDispatcher(), TitleBarDispatcher(), CallbackDispatcher(),
    NetDispatcher(), LogoutDispatcher(), PrivacyPolicyDispatcher(), UserPolicyDispatcher()
)
