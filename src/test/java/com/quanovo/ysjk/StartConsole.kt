/*
 * Runs the app as an interactive session inside one Robolectric test. run grants the install-time
 * permissions, runs the startup provider, hooks the Dart side of the cached Flutter engine,
 * launches the launcher activity, then reads a line, dispatches it through command and calls
 * settle, over and over. settle is what moves the app: it drains the main looper and turns
 * Robolectric's recorded starts, stops, finishes and results into lifecycle calls on stack,
 * printing page loads, evaluated scripts and device writes on the way. Dart replies, a result
 * pending from outside the app and the last answered permission request persist between lines, so
 * a later command can finish what an earlier one began.
 */
package com.quanovo.ysjk

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.startup.InitializationProvider
import app.AppTestRunner
import app.webview.bridge.HybridJsInjector
import cn.jpush.android.service.JPushMessageReceiver
import io.flutter.embedding.android.FlutterView
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.shadows.ShadowToast

/**
 * The start console: starts the app as Android does (Application, startup provider, launcher
 * activity), then reads one command a line from standard input and plays the host: the screen,
 * the activity stack, intents, the Dart side of the Flutter channels and permissions.
 * Run by scripts/start.sh (README).
 */
@RunWith(StartConsole.Runner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ConsoleBluetoothDevice::class, ConsoleBluetoothGatt::class])
class StartConsole {
    /** The app starts on a phone with Bluetooth LE, as its devices need. */
    class Runner(testClass: Class<*>) : AppTestRunner(testClass) {
        /**
         * Marks Bluetooth LE as present in ShadowPackageManager's static feature list before the
         * test starts; the field is reached through the sandbox's bootstrapped class because that
         * copy is the one the app sees.
         */
        override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
            @Suppress("UNCHECKED_CAST")
            (sandbox.bootstrappedClass<Any>(ShadowPackageManager::class.java).getDeclaredField("systemFeatureList")
                .apply { isAccessible = true }.get(null) as MutableMap<String, Boolean>)[PackageManager.FEATURE_BLUETOOTH_LE] = true
            super.beforeTest(sandbox, method, bootstrappedMethod)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity stack, bottom first; each entry pairs a controller with the request code it was
     * started with, -1 when no result is wanted.
     */
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    /**
     * Canned Dart replies keyed by channel and method separated by a space, set by the dart
     * command.
     */
    private val dartReplies = HashMap<String, Any?>()
    /**
     * The permission request already answered, so a later grant or deny does not deliver that
     * request's result again.
     */
    private var answeredRequest: Any? = null
    /**
     * A start to outside the app waiting for a result command: the activity that started it, the
     * intent and its request code.
     */
    private var pendingResult: Triple<Activity, Intent, Int>? = null
    /**
     * Last URL loaded and last script evaluated per WebView, so settle prints only changes.
     */
    private val pageState = HashMap<WebView, Pair<String?, String?>>()
    private val devices by lazy { DeviceConsole(app) }
    /**
     * Connections that keep services the console started or bound alive, by component; a stop
     * unbinds the matching one.
     */
    private val serviceHolds = HashMap<ComponentName, ServiceConnection>()
    /**
     * Binds counted so far, the console's own included, so settle can tell bind entries from real
     * starts in the started-service list.
     */
    private var bindsSeen = 0

    @Test
    fun run() {
        // as Android does at install: the normal permissions the manifest asks for are granted
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Every native call to Dart is printed; it is answered only when a dart reply was set for
        // that channel and method, otherwise left unanswered.
        FlutterEngineCache.getInstance().get("flutter_default_engine")?.dartExecutor?.setDartPeer { channel, method, args, result ->
            println("native -> dart: $channel $method ${toJson(args)}")
            val key = "$channel $method"
            if (result != null && dartReplies.containsKey(key)) result.success(dartReplies[key])
        }
        // -1: the launcher activity is started without asking for a result.
        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, -1)
        settle()
        println("started ${top()?.javaClass?.name}")
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> "); System.out.flush()
            // End of input ends the session just as quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            if (line == "quit") break
            try {
                command(line)
                settle()
            } catch (e: Throwable) {
                println("error: $e")
            }
        }
    }

    private fun command(line: String) {
        // At most three parts, so the last keeps its spaces, as start's extras JSON, result's data
        // URI and sms text need.
        val parts = line.split(Regex("\\s+"), 3)
        val arg = parts.getOrNull(1)
        when (parts[0]) {
            "screen" -> screen()
            "click" -> click(arg!!)
            "back" -> top()!!.onBackPressed()
            "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(arg)).setClass(app, MainActivity::class.java), -1)
            "start" -> launch(Intent().setClassName(app, arg!!).apply {
                // Every JSON key becomes a string extra; other values pass as their text, so
                // tabIndex 1 gives the extra "1".
                parts.getOrNull(2)?.let { json -> JSONObject(json).let { o -> o.keys().forEach { putExtra(it, o.get(it).toString()) } } }
            }, -1)
            "flutter" -> flutter(arg!!, line.split(Regex("\\s+"), 4))
            "dart" -> line.split(Regex("\\s+"), 4).let { dartReplies["${it[1]} ${it[2]}"] = fromJson(it[3]) }
            "grant", "deny" -> permission(line.split(Regex("\\s+")).drop(1), parts[0] == "grant")
            "wait" -> arg!!.toLong().let { Thread.sleep(it); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(it)) }
            "js" -> stack.reversed().firstNotNullOf { webViews(it.first.get()).lastOrNull() }.let { shadowOf(it).getJavascriptInterface("ysjkwebview") as HybridJsInjector }._postMessage(line.substringAfter(' ').trim())
            "result" -> pendingResult!!.let { (activity, intent, code) ->
                pendingResult = null
                // An optional data URI becomes the result intent's data; without it the result
                // carries no intent.
                val data = parts.getOrNull(2)?.let { Intent().setData(Uri.parse(it)) }
                // The word after result is the code, delivered to the activity that made the
                // outside start.
                shadowOf(activity).receiveResult(intent, arg!!.toInt(), data)
                // The delivery is printed only for starts that asked for a result.
                if (code >= 0) println("result $arg to ${activity.javaClass.simpleName}")
            }
            "push" -> app.sendBroadcast(Intent(JPushMessageReceiver.ACTION).addCategory(app.packageName).setPackage(app.packageName)
                .putExtra(JPushMessageReceiver.EXTRA_EVENT, JPushMessageReceiver.EVENT_NOTIFICATION_OPENED)
                .putExtra(JPushMessageReceiver.EXTRA_MSG_ID, "1").putExtra(JPushMessageReceiver.EXTRA_EXTRAS, line.substringAfter(' ').trim()))
            "ble", "bt" -> if (!devices.command(line.split(Regex("\\s+")))) println(devices.help)
            "gps" -> line.split(Regex("\\s+")).let { (_, latitude, longitude, seconds) -> gps(latitude.toDouble(), longitude.toDouble(), seconds.toLong()) }
            "notify" -> line.split(Regex("\\s+"), 4).let { (_, pkg, title, text) -> notification(pkg, title, text) }
            "sms" -> app.sendBroadcast(Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", arrayOf(deliverPdu(arg!!, parts[2]))).putExtra("format", "3gpp"), Manifest.permission.RECEIVE_SMS)
            "call" -> {
                // The ringing state is set on the telephony shadow before the broadcast, so
                // receivers that query the call state agree with it; only receivers holding
                // READ_PHONE_STATE get the broadcast.
                shadowOf(app.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, arg)
                app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, arg), Manifest.permission.READ_PHONE_STATE)
            }
            else -> println("commands: screen, click <id>, back, open <url>, start <activity> [extras-json], " +
                "flutter <channel> <method> [json], dart <channel> <method> <json>, grant|deny <permission>..., js <url>, " +
                "result <code> [data-uri], push <extras-json>, gps <lat> <lng> <time-s>, notify <package> <title> <text>, " +
                "sms <from> <text>, call <number>, wait <ms>, quit, " + devices.help)
        }
    }

    private fun top(): Activity? = stack.lastOrNull()?.first?.get()

    /** Starts what the app started, pops what finished, and hands results back, as Android's stack does. */
    private fun settle() {
        // Up to 20 rounds; a round ends early after a service stop or an activity start, so chains
        // such as a finishing activity that starts another settle within one command. settle
        // returns once the top activity is not finishing.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            devices.settle()
            webViews().forEach { view ->
                val now = shadowOf(view).lastLoadedUrl to shadowOf(view).lastEvaluatedJavascript
                // put returns the previous pair, null for a view not seen before, so a new page's
                // first URL prints.
                val before = pageState.put(view, now)
                if (now.first != before?.first) println("page loads ${now.first}")
                if (now.second != before?.second) println("page <- ${now.second}")
            }
            // Robolectric lists a bind among the started services too: those are not starts
            var fromBinds = binds() - bindsSeen
            bindsSeen += fromBinds
            // Started services are taken in order and the first fromBinds of them are skipped as
            // bind entries: with two new binds and three entries, only the third is started.
            generateSequence { shadowOf(app).nextStartedService }.forEach { if (fromBinds-- <= 0) startService(it) }
            // Only services the console holds are unbound; the round ends so the next one sees the
            // app react.
            shadowOf(app).nextStoppedService?.let { intent ->
                serviceHolds.remove(intent.component)?.let { app.unbindService(it); println("stopped service ${intent.component?.className}") }
                return@repeat
            }
            // An activity the app started is pushed with its request code, and the round ends.
            val started = shadowOf(app).nextStartedActivityForResult
            if (started != null) {
                launch(started.intent, started.requestCode)
                return@repeat
            }
            // Finishing activities below the top are removed and destroyed without passing
            // results.
            stack.dropLast(1).filter { it.first.get().isFinishing }.forEach { entry ->
                stack.remove(entry)
                entry.first.destroy()
                println("finished ${entry.first.get().javaClass.simpleName}")
            }
            val (controller, requestCode) = stack.lastOrNull() ?: return
            val activity = controller.get()
            if (!activity.isFinishing) return
            controller.pause()
            stack.removeAt(stack.size - 1)
            // The activity below receives the result only when the finished one was started for a
            // result, then restarts and resumes before the finished one stops and is destroyed,
            // the order Android follows.
            stack.lastOrNull()?.first?.let { below ->
                if (requestCode >= 0) shadowOf(below.get()).receiveResult(activity.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
                below.restart().resume()
            }
            controller.stop().destroy()
            println("finished ${activity.javaClass.simpleName}")
        }
    }

    /**
     * Counts every bind and unbind recorded so far.
     */
    private fun binds() = shadowOf(app).boundServiceConnections.size + shadowOf(app).unboundServiceConnections.size

    private fun startService(intent: Intent) {
        val component = intent.component ?: return
        // Every start reaches the one instance service() keeps, with flags 0 and start id 1.
        service(component).onStartCommand(intent, 0, 1)
        println("service ${component.className}")
    }

    /**
     * A service started or bound by the system is created once, as Android does: through Robolectric's real bound
     * services (scripts/start.sh turns them on), so that binds from the app reach the same instance.
     */
    private fun service(component: ComponentName): Service {
        // The first request binds the component with BIND_AUTO_CREATE so it stays created; the
        // bind is counted, and its entry in the started list is consumed at once so settle never
        // starts it again.
        serviceHolds.getOrPut(component) {
            object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {}
                override fun onServiceDisconnected(name: ComponentName?) {}
            }.also { app.bindService(Intent().setComponent(component), it, Context.BIND_AUTO_CREATE); bindsSeen++; shadowOf(app).nextStartedService }
        }
        // Idling lets the bind finish before the instance is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val instrumentation = Shadow.extract<Any>(ShadowInstrumentation.getInstrumentation())
        // The instance is read by reflection from the instrumentation's real bound-service
        // records; records[component]!! throws when the bind created none.
        val records = instrumentation.javaClass.getDeclaredField("realBoundServices").apply { isAccessible = true }.get(instrumentation)
            .let { it.javaClass.getDeclaredField("records").apply { isAccessible = true }.get(it) as Map<*, *> }
        return records[component]!!.let { it.javaClass.getDeclaredField("service").apply { isAccessible = true }.get(it) as Service }
    }

    /** A fix from the GPS provider taken at that second (clock and elapsed time). */
    private fun gps(latitude: Double, longitude: Double, seconds: Long) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            // Clock time in milliseconds and elapsed time in nanoseconds from the same seconds: 12
            // gives 12000 ms and 12000000000 ns.
            it.latitude = latitude; it.longitude = longitude; it.time = seconds * 1000; it.elapsedRealtimeNanos = seconds * 1_000_000_000
        })

    /** Notification access granted to the app's listeners as the Settings screen does; each is bound and sees the notification posted. */
    private fun notification(pkg: String, title: String, text: String) {
        // The listeners are the app's own services that declare the notification listener
        // interface.
        val listeners = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
            .map { ComponentName(it.serviceInfo.packageName, it.serviceInfo.name) }
        // Stored colon-separated as flattened component names, as the Settings screen stores
        // enabled listeners.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listeners.joinToString(":") { it.flattenToString() })
        // The package serves as both package and op package, with notification id 1 and the
        // current time as post time.
        val posted = StatusBarNotification(pkg, pkg, 1, null, 10100, 0, Notification.Builder(app, "console").setContentTitle(title)
            .setContentText(text).build(), Process.myUserHandle(), null, System.currentTimeMillis())
        // Each listener is created or reused through service(), so later notifications reach the
        // same instance.
        listeners.forEach { (service(it) as NotificationListenerService).onNotificationPosted(posted) }
    }

    /** A 3GPP SMS-DELIVER PDU (TS 23.040): no service centre, the sender's number, now, the text in UCS-2. */
    private fun deliverPdu(from: String, text: String): ByteArray {
        // The digits without a leading plus; the plus is carried by the type byte after the digit
        // count instead.
        val digits = from.removePrefix("+")
        // Semi-octets: pad to an even length with F, then swap each pair, so 12345 becomes 12 34
        // 5F and then 21 43 F5.
        val semiOctets = { s: String -> s.padEnd(s.length + s.length % 2, 'F').chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() } }
        // UCS-2 written as UTF-16BE, two bytes per character for ordinary text: hi gives 4 bytes,
        // and the length byte carries that count.
        val body = text.toByteArray(Charsets.UTF_16BE)
        // The timestamp is yyMMddHHmmss plus two zero digits, swapped into semi-octets the same
        // way as the number.
        return (listOf<Byte>(0, 4, digits.length.toByte(), if (from.startsWith("+")) 0x91.toByte() else 0x81.toByte()) + semiOctets(digits) +
            listOf<Byte>(0, 8) + semiOctets(SimpleDateFormat("yyMMddHHmmss", Locale.ROOT).format(Date()) + "00") + body.size.toByte()).toByteArray() + body
    }

    private fun launch(intent: Intent, requestCode: Int) {
        // An explicit component wins; otherwise the intent is resolved among installed activities,
        // and null means nothing in the app answers it.
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.let { ComponentName(it.packageName, it.name) }
        // Permission prompts are not launched; the user answers them with grant or deny.
        if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
            println("system prompt: ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString()} (answer with: grant|deny <permission>...)")
            return
        }
        if (component == null) {
            println("outside the app: $intent${if (requestCode >= 0) " (answer with: result <code> [data-uri])" else ""}")
            // The current top waits for a result command; a later outside start replaces what is
            // waiting.
            top()?.let { pendingResult = Triple(it, intent, requestCode) }
            return
        }
        println("start ${component.className} ${intent.data ?: ""}")
        val info = app.packageManager.getActivityInfo(component, PackageManager.GET_META_DATA)
        // Matched by class name, taking the lowest instance on the stack.
        val index = stack.indexOfFirst { it.first.get().javaClass.name == component.className }
        // singleTask reuses an existing instance anywhere and clears the activities above it;
        // singleTop reuses one only when it is on top. Anything else pushes a new instance.
        if (index >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || index == stack.size - 1 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)) {
            val target = stack[index].first
            // Pops the activities above the target, topmost first.
            val above = List(stack.size - index - 1) { stack.removeAt(stack.size - 1).first }
            (above.firstOrNull() ?: target).pause()
            if (above.isNotEmpty()) target.restart()
            target.newIntent(intent).resume()
            // Only the topmost popped activity was still started, so only it is stopped before all
            // of them are destroyed.
            above.firstOrNull()?.stop()
            above.forEach { it.destroy() }
            return
        }
        // The current top pauses before the new activity is set up and stops after it, as when
        // Android starts one activity over another.
        val below = stack.lastOrNull()?.first?.pause()
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        // The resolved component is set on the intent, so the activity receives an explicit
        // intent.
        stack.add(Robolectric.buildActivity(cls, intent.setComponent(component)).setup() to requestCode)
        below?.stop()
    }

    /**
     * WebViews in an activity's window in tree order; js uses the last one of the highest activity
     * that has any.
     */
    private fun webViews(activity: Activity? = top()): List<WebView> =
        activity?.window?.decorView?.tree()?.filterIsInstance<WebView>()?.toList().orEmpty()

    /**
     * Pre-order walk over a view and all its descendants.
     */
    private fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
    }

    /** The view's id as its resource name; views given ids by code have none. */
    private fun idName(view: View) =
        if (view.id ushr 24 != 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null

    private fun showingDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { 
        // A dialog counts only while showing and when its context, unwrapped through
        // ContextWrappers, is the top activity, so a dialog left by an activity below is ignored.
        it.isShowing && generateSequence(it.context) { c -> (c as? ContextWrapper)?.baseContext }.firstOrNull { c -> c is Activity } === top()
    }

    private fun screen() {
        // println returns Unit, so this ends screen with a message when the stack is empty.
        val activity = top() ?: return println("no activity")
        println("activity ${activity.javaClass.name}")
        describe(activity.window.decorView, "  ")
        showingDialog()?.let { println("dialog ${it.javaClass.simpleName}"); describe(it.window!!.decorView, "  ") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps the bitmap valid when the window has not been laid out.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        // The showing dialog is drawn centred over the activity.
        showingDialog()?.window?.decorView?.let { d ->
            canvas.translate(((root.width - d.width) / 2).toFloat(), ((root.height - d.height) / 2).toFloat())
            d.draw(canvas)
        }
        // Written under target in the working directory and overwritten each time.
        val file = File("target/screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("png: ${file.absolutePath}")
    }

    private fun describe(view: View, indent: String) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (view.visibility != View.VISIBLE) return
        val id = idName(view)
        val text = ((view as? TextView)?.text ?: (view as? WebView)?.url)?.toString()?.takeIf { it.isNotBlank() }
        // Only views with an id name, text, a page URL, or Flutter views are printed.
        if (id != null || text != null || view is FlutterView) {
            println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}${if (view.isSelected) " [selected]" else ""}")
        }
        // Children indent one step further only under a view printed for an id or text, so unnamed
        // containers do not deepen the output.
        if (view is ViewGroup) for (i in 0 until view.childCount) describe(view.getChildAt(i), if (id != null || text != null) "$indent  " else indent)
    }

    private fun click(idName: String) {
        val roots = listOfNotNull(showingDialog()?.window?.decorView, top()?.window?.decorView)
        // The showing dialog is searched first, so an id present in both clicks the dialog's view.
        val view = roots.firstNotNullOfOrNull { root -> root.tree().firstOrNull { it.visibility == View.VISIBLE && idName(it) == idName } }
            ?: return println("no view #$idName")
        view.performClick()
        println("clicked #$idName")
    }

    private fun flutter(channel: String, parts: List<String>) {
        val executor = FlutterEngineCache.getInstance().get("flutter_default_engine")!!.dartExecutor
        // Calls the native handler as Dart would; JSON arguments become maps, lists and plain
        // values through fromJson.
        val handled = executor.callFromDart(channel, parts[2], parts.getOrNull(3)?.let { fromJson(it) }, object : MethodChannel.Result {
            override fun success(result: Any?) = println("reply: ${toJson(result)}")
            override fun error(code: String, message: String?, details: Any?) = println("error reply: $code $message")
            override fun notImplemented() = println("not implemented")
        })
        // callFromDart returns false when no handler is registered on the channel.
        if (!handled) println("no handler on $channel")
    }

    private fun permission(names: List<String>, grant: Boolean) {
        val shadow = shadowOf(app)
        if (grant) shadow.grantPermissions(*names.toTypedArray()) else shadow.denyPermissions(*names.toTypedArray())
        val activity = top() ?: return
        // Only the top activity's latest request is answered, and only once.
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answeredRequest) return
        answeredRequest = request
        // Results reflect the permission state after this grant or deny for every permission in
        // the request, so one command answers the prompt and leaves the other permissions as they
        // stood.
        val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        println("answered the permission prompt")
    }

    /**
     * Wrapping the text in an array lets bare values parse too, such as 5, a quoted string or
     * null.
     */
    private fun fromJson(text: String): Any? = convert(JSONArray("[$text]").get(0))

    private fun convert(value: Any?): Any? = when (value) {
        is JSONObject -> HashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = convert(value.get(it)) } }
        is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l.add(convert(value.get(i))) }
        // JSON null becomes Kotlin null.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Renders arguments and replies for the console: maps and lists as JSON, strings quoted, other
     * values by toString.
     */
    private fun toJson(value: Any?): String = when (value) {
        null -> "null"
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
