/*
 * Hosts the agent's dynamic tools: Lua scripts kept in <filesDir>/lua_tools, one file per tool, run
 * by the pure-JVM LuaJ interpreter. A script names itself in a "-- @desc" header line and defines
 * invoke(args); each is registered as the agent tool dyn.<name>. The args table holds the call's
 * JSON fields and prints (tostring) as the JSON text, so a script can read fields or echo the whole.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseMathLib
import org.luaj.vm2.lib.jse.JseOsLib
import org.luaj.vm2.lib.jse.JsePlatform

/** Lua 热插拔工具宿主：脚本落盘、注册为 dyn.<name>。 */
object LuaToolHost {

    /**
     * The name becomes both the file name and part of the tool id dyn.<name>. The pattern must
     * match the whole string and needs at least one character. It admits only ASCII letters,
     * digits, underscore and hyphen, so a name can never carry a slash or a dot into File(dir,
     * "$name.lua").
     */
    private val NAME = Regex("[a-zA-Z0-9_-]+")

    /**
     * mkdirs runs on every call and its result is ignored, so the File is returned even when the
     * directory could not be created.
     */
    fun dir(context: Context): File = File(context.filesDir, "lua_tools").apply { mkdirs() }

    /** 已安装工具：名称 → 描述。 */
    fun list(context: Context): List<Pair<String, String>> =
        dir(context).listFiles { f -> f.name.endsWith(".lua") }?.sortedBy { it.name }
            ?.map { it.name.removeSuffix(".lua") to describe(it.readText()) } ?: emptyList()

    /** 启动时注册全部已安装脚本。 */
    fun registerAll(context: Context) {
        // Scripts are registered in file-name order, and register reads each file's text again.
        list(context).forEach { (name, _) -> register(context, name) }
    }

    /** 安装（或覆盖）脚本：先编译校验，再落盘并注册；返回结果文本。 */
    fun install(context: Context, name: String, source: String): String {
        // The name is checked before anything is compiled or written, so a rejected name leaves
        // the directory unchanged.
        require(name.matches(NAME)) { "工具名只能含字母、数字、_ 和 -：$name" }
        // The chunk is compiled but not called, so only syntax errors stop the install here.
        // Errors raised while the top level runs, or a missing invoke, show up only in run.
        // Because this happens before writeText, a bad source never overwrites an installed
        // script.
        JsePlatform.standardGlobals().load(source, name) // 语法错误在此抛出
        File(dir(context), "$name.lua").writeText(source)
        register(context, name)
        return "已安装 dyn.$name：${describe(source)}"
    }

    /** 删除脚本并注销工具。 */
    fun delete(context: Context, name: String): Boolean {
        // The tool is unregistered first. The result reports only whether the file deletion
        // succeeded.
        ToolRegistry.unregister("dyn.$name")
        return File(dir(context), "$name.lua").delete()
    }

    fun describe(source: String): String =
        source.lineSequence().firstOrNull { it.trim().startsWith("-- @desc") }
            ?.trim()?.removePrefix("-- @desc")?.trim().orEmpty().ifBlank { "Lua 动态工具" }

    private fun register(context: Context, name: String) {
        val file = File(dir(context), "$name.lua")
        ToolRegistry.register(object : AgentTool {
            override val name = "dyn.$name"
            // The description is read once, when the tool is registered. execute reads the file
            // again on every call, so editing the file changes behaviour without changing the
            // description.
            override val description = describe(file.readText())
            // The schema declares no fields and allows additional properties, so any arguments
            // object passes through to the script.
            override val schema: JSONObject = JSONObject().put("type", "object")
                .put("properties", JSONObject()).put("additionalProperties", true)
            // Inside the anonymous object this three-argument call resolves to LuaToolHost.run.
            // The bare name, without "dyn.", is used as the chunk name in Lua error messages.
            override suspend fun execute(arguments: JSONObject): String = run(file.readText(), name, arguments)
        })
    }

    /** 每次调用用新的 Globals 加载脚本并调 invoke(args)。 */
    fun run(source: String, chunkName: String, args: JSONObject): String {
        // A new Globals is built for each call, so globals a script sets never carry over to the
        // next call.
        val g = sandboxGlobals()
        // Running the chunk's top level is what defines invoke. Any LuaError thrown here
        // propagates to the caller.
        g.load(source, chunkName).call()
        val fn = g.get("invoke")
        if (!fn.isfunction()) throw IllegalArgumentException("脚本未定义 invoke(args)")
        // The return value is turned into text with tojstring. A script that returns nothing
        // yields the text "nil".
        return fn.call(toLua(args)).tojstring()
    }

    /**
     * The library set is built by hand rather than from standardGlobals. It leaves out the io and
     * luajava libraries.
     */
    private fun sandboxGlobals(): Globals = Globals().apply {
        load(JseBaseLib()); load(PackageLib()); load(Bit32Lib()); load(TableLib())
        load(StringLib()); load(CoroutineLib()); load(JseMathLib()); load(JseOsLib())
        // These functions are taken off the os table after JseOsLib has loaded it. The other os
        // functions, such as time and clock, remain.
        listOf("execute", "exit", "remove", "rename", "tmpname").forEach { get("os").set(it, LuaValue.NIL) }
        // LoadState and LuaC are what let Globals.load compile source text. Without them, run
        // could not load the script.
        LoadState.install(this)
        LuaC.install(this)
        // This removes the global functions that load files or modules, so a script cannot pull in
        // other files through them.
        listOf("dofile", "loadfile", "require").forEach { set(it, LuaValue.NIL) }
    }

    /**
     * Int values stay Lua integers. Long and other numbers become doubles, so integers beyond 2^53
     * lose precision. JSON arrays become tables with 1-based indexes. Any other value becomes its
     * string form.
     */
    private fun toLua(v: Any?): LuaValue = when (v) {
        null, JSONObject.NULL -> LuaValue.NIL
        is Boolean -> LuaValue.valueOf(v)
        is Int -> LuaValue.valueOf(v)
        is Long -> LuaValue.valueOf(v.toDouble())
        is Number -> LuaValue.valueOf(v.toDouble())
        is JSONArray -> LuaTable().also { t -> for (i in 0 until v.length()) t.set(i + 1, toLua(v.opt(i))) }
        is JSONObject -> {
            // The object's fields are copied one by one, and nested objects and arrays are
            // converted recursively.
            val t = LuaTable()
            for (k in v.keys()) t.set(k, toLua(v.opt(k)))
            // The JSON text is captured at conversion time. If a script later changes the table,
            // tostring still prints the original arguments.
            val text = v.toString()
            t.setmetatable(LuaTable().also { mt ->
                mt.set("__tostring", object : OneArgFunction() { override fun call(arg: LuaValue) = LuaValue.valueOf(text) })
            })
            t
        }
        else -> LuaValue.valueOf(v.toString())
    }
}
