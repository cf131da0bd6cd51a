/*
 * Writes a tiny BERT-shaped ONNX model for the knowledge-base tests (no model is fetched): inputs
 * input_ids / attention_mask / token_type_ids (int64 [1, seq]), output float [1, seq, hidden] =
 * word embedding + type embedding + the mean over the sequence, so position 0 ([CLS]) depends on
 * the whole text. Encoded here as ONNX protobuf (ir 7, opset 13).
 */
package com.callenia.flomo.data

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

private class Pb {
    val out = ByteArrayOutputStream()
    fun varint(v0: Long) { var v = v0; while (v and 0x7fL.inv() != 0L) { out.write(((v and 0x7f) or 0x80).toInt()); v = v ushr 7 }; out.write(v.toInt()) }
    fun int(f: Int, v: Long) { varint((f shl 3).toLong()); varint(v) }
    fun bytes(f: Int, b: ByteArray) { varint((f shl 3 or 2).toLong()); varint(b.size.toLong()); out.write(b) }
    fun str(f: Int, s: String) = bytes(f, s.toByteArray())
    fun msg(f: Int, build: Pb.() -> Unit) = bytes(f, Pb().apply(build).out.toByteArray())
}

/** rows x hidden word table (rows large enough to pass the app's model-size check when wanted). */
fun tinyBertOnnx(rows: Int, hidden: Int): ByteArray {
    fun Pb.node(op: String, ins: List<String>, outName: String, attrs: Pb.() -> Unit = {}) = msg(1) {
        ins.forEach { str(1, it) }; str(2, outName); str(3, outName); str(4, op); attrs()
    }
    fun Pb.table(name: String, r: Int, seed: Double) = msg(5) {
        int(1, r.toLong()); int(1, hidden.toLong()); int(2, 1); str(8, name)
        val bb = ByteBuffer.allocate(r * hidden * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until r * hidden) bb.putFloat(sin(i * seed + 0.3).toFloat())
        bytes(9, bb.array())
    }
    fun Pb.value(f: Int, name: String, elem: Int, dims: List<Any>) = msg(f) {
        str(1, name)
        msg(2) { msg(1) { int(1, elem.toLong()); msg(2) { dims.forEach { d -> msg(1) { if (d is Int) int(1, d.toLong()) else str(2, d as String) } } } } }
    }
    return Pb().apply {
        int(1, 7)
        msg(8) { str(1, ""); int(2, 13) }
        msg(7) {
            node("Gather", listOf("word", "input_ids"), "w")
            node("Gather", listOf("type", "token_type_ids"), "t")
            node("Add", listOf("w", "t"), "wt")
            node("ReduceMean", listOf("wt"), "mean") { msg(5) { str(1, "axes"); int(8, 1); int(20, 7) } }
            node("Add", listOf("wt", "mean"), "last_hidden_state")
            str(2, "tiny_bert")
            table("word", rows, 1.7)
            table("type", 2, 0.9)
            for (n in listOf("input_ids", "attention_mask", "token_type_ids")) value(11, n, 7, listOf(1, "seq"))
            value(12, "last_hidden_state", 1, listOf(1, "seq", hidden))
        }
    }.out.toByteArray()
}
