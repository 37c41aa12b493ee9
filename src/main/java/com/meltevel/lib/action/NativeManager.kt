/*
 * Routes string commands from Unity to registered Kotlin action objects by reflection, and
 * forwards Android activity and permission callbacks to those actions. Actions are registered as
 * ready objects or as classes created on first request. Either way they end up in actionMap, and
 * objects that implement a listener interface also join the matching list. request returns the
 * invoked method's String result, an empty string for void methods, or the stack frames when
 * anything fails.
 */
package com.meltevel.lib.action

import android.content.Intent
import android.util.Log
import com.unity3d.player.UnityPlayer

class NativeManager {

    /**
     * Keyed by the action name used before the dot in a command; filled by addAction and by lazy
     * creation in getAction.
     */
    private val actionMap: HashMap<String, Any> = HashMap()
    private val classMap: HashMap<String, Class<*>> = HashMap()

    fun addClass(name: String, cls: Class<*>) {
        classMap[name] = cls
    }

    fun addAction(name: String, obj: Any) {
        actionMap[name] = obj
        // Registration is not deduplicated: adding the same object twice makes it receive each
        // callback twice.
        if (obj is IActivityListener) activityListener.add(obj)
        if (obj is IPermissionListener) permissionListener.add(obj)
    }

    fun request(command: String): String {
        // For "Tracker.view", actionName is "Tracker" and methodName is "view". Without a dot
        // methodName is empty, so getMethod throws and the caller receives a stack trace.
        val arr = command.split(".")
        val actionName: String = arr[0]
        val methodName: String = arr.getOrElse(1) { "" }
        Log.w(TAG, "Call From Unity:$actionName:$methodName")

        return try {
            // An unknown action makes !! throw, and the catch below turns that into the returned
            // stack-trace string.
            val actionObj = getAction(actionName)!!
            val method = actionObj.javaClass.getMethod(methodName)

            if (method.returnType == Void.TYPE) {
                method.invoke(actionObj)
                ""
            } else {
                method.invoke(actionObj) as String
            }

        } catch (e: Exception) {
            getStackTrace(e)
        }
    }

    fun request(command: String, param: String): String {
        val arr = command.split(".")
        val actionName: String = arr[0]
        val methodName: String = arr.getOrElse(1) { "" }
        Log.w(TAG, "Call From Unity:$actionName:$methodName:$param")

        return try {
            val actionObj = getAction(actionName)!!
            // Only a public method with exactly one String parameter matches; an overload with no
            // parameters is not found here.
            val method = actionObj.javaClass.getMethod(methodName, String::class.java)

            if (method.returnType == Void.TYPE) {
                method.invoke(actionObj, param)
                ""
            } else {
                method.invoke(actionObj, param) as String
            }

        } catch (e: Exception) {
            getStackTrace(e)
        }
    }

    // Returns the registered action, instantiating it from its registered class on first use
    private fun getAction(action: String): Any? {
        var obj = actionMap[action]
        if (obj == null) {
            val cls = classMap[action]
            if (cls != null) {
                // Needs a public no-argument constructor. addAction caches the instance, so the
                // class is created only once and its listener interfaces are registered.
                obj = cls.newInstance()!!
                addAction(action, obj)
            }
        }

        return obj
    }

    fun response(data: String) {
        UnityPlayer.UnitySendMessage("Core", "Response", data)
    }

    fun call(command: String, param: String) {
        val arr = command.split(".")
        // The part before the dot names the Unity GameObject and the part after it names the
        // method. A command with no dot throws here, because nothing catches it.
        UnityPlayer.UnitySendMessage(arr[0], arr[1], param)
    }

    private val activityListener: MutableList<IActivityListener> = ArrayList()

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (listener in activityListener) {
            // Each listener is isolated, so one that throws does not stop the rest.
            try {
                listener.onActivityResult(requestCode, resultCode, data)

            } catch (ignored: Exception) {
            }
        }
    }

    private val permissionListener: MutableList<IPermissionListener> = ArrayList()

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (listener in permissionListener) {
            try {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults)

            } catch (ignored: Exception) {
            }
        }
    }

    private fun getStackTrace(e: Exception): String {
        var message = ""
        // Only the frames are joined, with no separator and without the exception message.
        for (element in e.stackTrace) {
            message += element.toString()
        }

        return message
    }

    companion object {

        private const val TAG = "NativeManager"
        var _instance: NativeManager? = null

        @JvmStatic
        val instance: NativeManager?
            get() {
                // Lazily creates the shared instance and rechecks inside the class lock, so two
                // threads cannot both construct one.
                if (_instance == null) {
                    synchronized(NativeManager::class.java) {
                        if (_instance == null) {
                            _instance = NativeManager()
                        }
                    }
                }
                return _instance
            }
    }
}
