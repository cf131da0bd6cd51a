/*
 * Stand-in ACP agent for flomo's tests (not a real coding agent). It speaks ACP v1 through
 * npm's @agentclientprotocol/sdk, over WebSocket (one JSON-RPC message per text frame, npm `ws`)
 * or over stdio (newline-delimited JSON), and serves the dsh web routes DshWebClient calls:
 *   bridge port (default 13089, same port as the WebSocket): GET /launchtoken?token=<--token>
 *   web port (default 13088): GET /connect?token=<launch token> -> Set-Cookie dsh-auth-*,
 *                             POST /api/session/rename, POST /api/commands/execute (line "/compact")
 * Every reply is computed from the prompt:
 *   "calc <expr>"    a tool_call "calc" with rawInput, evaluated, then tool_call_update + answer
 *   "perm <action>"  session/request_permission first; the chosen option decides the answer
 *   "slow <n>"       n chunks 300 ms apart; session/cancel ends it with stopReason "cancelled"
 *   anything else    a thought chunk, then the text echoed back in chunks
 * Usage: node agent.mjs [--stdio] [--ws-port N] [--web-port N] [--host 127.0.0.1] [--token T]
 * In WebSocket mode it prints "READY <ws port> <web port>" on stdout once both servers listen.
 */
import * as acp from "@agentclientprotocol/sdk";
import { Readable, Writable } from "node:stream";
import http from "node:http";
import crypto from "node:crypto";
import { WebSocketServer } from "ws";

const args = process.argv.slice(2);
const opt = (name, def) => { const i = args.indexOf(name); return i >= 0 ? args[i + 1] : def; };
const host = opt("--host", "127.0.0.1");
const bridgeToken = opt("--token", "");   // the bridge token endpoints carry in their url (?token=)
const sessions = new Map();   // sessionId -> { cwd, title, history: [{role,text}], cancelled }
let nextSession = 1;

const sleep = (ms) => new Promise((r) => setTimeout(r, ms));
function textOf(prompt) {
  return (prompt || []).filter((b) => b.type === "text").map((b) => b.text).join("\n");
}
function chunksOf(s, n = 4) {
  const out = [];
  for (let i = 0; i < s.length; i += n) out.push(s.slice(i, i + n));
  return out;
}
// Only digits, + - * / . ( ) and spaces may reach the evaluator.
function calc(expr) {
  if (!/^[\d+\-*/.() ]+$/.test(expr)) throw new Error("bad expression: " + expr);
  return Function(`"use strict"; return (${expr});`)();
}

function buildAgent() {
  const app = acp.agent({ name: "flomo-standin-agent" });
  const say = (cx, sessionId, update) => cx.client.notify("session/update", { sessionId, update });
  const message = async (cx, sessionId, s, delay = 0) => {
    for (const c of chunksOf(s)) {
      if (sessions.get(sessionId)?.cancelled) return;
      await say(cx, sessionId, { sessionUpdate: "agent_message_chunk", content: { type: "text", text: c } });
      if (delay) await sleep(delay);
    }
  };

  app.onRequest("initialize", () => ({
    protocolVersion: 1,
    agentCapabilities: {
      loadSession: false,
      promptCapabilities: { image: true },
      sessionCapabilities: { list: {}, resume: {}, close: {} },
    },
    authMethods: [],
  }));
  app.onRequest("session/new", ({ params }) => {
    const sessionId = "sess_" + nextSession++;
    sessions.set(sessionId, { cwd: params.cwd, title: "", history: [], cancelled: false });
    return { sessionId };
  });
  app.onRequest("session/list", () => ({
    sessions: [...sessions.entries()].map(([sessionId, s]) => ({ sessionId, cwd: s.cwd, title: s.title || null })),
  }));
  app.onRequest("session/resume", ({ params }) => {
    if (!sessions.has(params.sessionId)) throw acp.RequestError.sessionNotFound(params.sessionId);
    return {};
  });
  app.onRequest("session/close", () => ({}));
  app.onNotification("*", () => {});   // flomo sends session/close as a notification
  app.onNotification("session/cancel", ({ params }) => {
    const s = sessions.get(params.sessionId);
    if (s) s.cancelled = true;
  });
  app.onRequest("session/prompt", async (cx) => {
    const { sessionId, prompt } = cx.params;
    const s = sessions.get(sessionId);
    if (!s) throw acp.RequestError.sessionNotFound(sessionId);
    s.cancelled = false;
    const text = textOf(prompt).trim();
    const images = (prompt || []).filter((b) => b.type === "image").length;
    s.history.push({ role: "user", text });
    let answer;
    let m;
    if (text.startsWith("[Context replay]")) {
      answer = "ok";
      await message(cx, sessionId, answer);
    } else if ((m = /^calc\s+(.+)$/s.exec(text))) {
      const toolCallId = "call_" + crypto.randomUUID().slice(0, 8);
      await say(cx, sessionId, { sessionUpdate: "tool_call", toolCallId, title: "calc", kind: "other", status: "in_progress", rawInput: { expression: m[1] } });
      let status = "completed", out;
      try { out = String(calc(m[1])); } catch (e) { status = "failed"; out = "error: " + e.message; }
      await say(cx, sessionId, { sessionUpdate: "tool_call_update", toolCallId, status, rawOutput: { result: out } });
      answer = status === "completed" ? `${m[1]} = ${out}` : out;
      await message(cx, sessionId, answer);
    } else if ((m = /^perm\s+(.+)$/s.exec(text))) {
      const toolCallId = "call_" + crypto.randomUUID().slice(0, 8);
      await say(cx, sessionId, { sessionUpdate: "tool_call", toolCallId, title: m[1], kind: "execute", status: "pending", rawInput: { action: m[1] } });
      const r = await cx.client.request("session/request_permission", {
        sessionId,
        toolCall: { toolCallId, title: m[1] },
        options: [
          { optionId: "opt_reject", name: "拒绝", kind: "reject_once" },
          { optionId: "opt_allow", name: "允许一次", kind: "allow_once" },
        ],
      });
      const chosen = r.outcome.outcome === "selected" ? r.outcome.optionId : "cancelled";
      const allowed = chosen === "opt_allow";
      await say(cx, sessionId, { sessionUpdate: "tool_call_update", toolCallId, status: allowed ? "completed" : "failed", rawOutput: { permission: chosen } });
      answer = allowed ? `已执行 ${m[1]}（${chosen}）` : `未执行 ${m[1]}（${chosen}）`;
      await message(cx, sessionId, answer);
    } else if ((m = /^slow\s+(\d+)$/.exec(text))) {
      const n = Number(m[1]);
      for (let i = 1; i <= n && !s.cancelled; i++) {
        await say(cx, sessionId, { sessionUpdate: "agent_message_chunk", content: { type: "text", text: `chunk ${i}/${n} ` } });
        await sleep(300);
      }
      answer = s.cancelled ? "" : `slow ${n} done`;
    } else {
      await say(cx, sessionId, { sessionUpdate: "agent_thought_chunk", content: { type: "text", text: `prompt has ${text.length} chars` } });
      answer = `echo: ${text}` + (images ? ` [${images} image(s)]` : "");
      await message(cx, sessionId, answer);
    }
    if (s.cancelled) return { stopReason: "cancelled" };
    s.history.push({ role: "assistant", text: answer });
    return { stopReason: "end_turn" };
  });
  return app;
}

// One ACP connection over a stream of already-parsed JSON-RPC messages on a WebSocket.
function wsStream(ws) {
  const readable = new ReadableStream({
    start(ctrl) {
      ws.on("message", (data) => { try { ctrl.enqueue(JSON.parse(String(data))); } catch { /* not JSON */ } });
      ws.on("close", () => { try { ctrl.close(); } catch { /* closed */ } });
    },
  });
  const writable = new WritableStream({ write(msg) { if (ws.readyState === 1) ws.send(JSON.stringify(msg)); } });
  return { readable, writable };
}

// dsh web routes: launch tokens (bridge port), cookies and /api (web port).
const launchTokens = new Set();
const cookies = new Set();
function bridgeRoutes(req, res) {
  const u = new URL(req.url, "http://x");
  if (req.method === "GET" && u.pathname === "/launchtoken") {
    if (!bridgeToken || u.searchParams.get("token") !== bridgeToken) { res.writeHead(403); return res.end("bad token"); }
    const t = crypto.randomUUID();
    launchTokens.add(t);
    res.writeHead(200, { "content-type": "text/plain" });
    return res.end(t);
  }
  res.writeHead(404); res.end("not found");
}
function webRoutes(req, res) {
  const u = new URL(req.url, "http://x");
  const reply = (code, obj) => { res.writeHead(code, { "content-type": "application/json" }); res.end(JSON.stringify(obj)); };
  if (req.method === "GET" && u.pathname === "/connect") {
    const t = u.searchParams.get("token");
    if (!launchTokens.delete(t)) { res.writeHead(401); return res.end("bad launch token"); }
    const c = crypto.randomUUID().replaceAll("-", "");
    cookies.add(c);
    res.writeHead(302, { location: "/", "set-cookie": `dsh-auth-flomo=${c}; Path=/; HttpOnly` });
    return res.end();
  }
  if (req.method === "POST" && u.pathname.startsWith("/api/")) {
    const cookie = (req.headers.cookie || "").split(";").map((x) => x.trim()).find((x) => x.startsWith("dsh-auth-flomo="));
    if (!cookie || !cookies.has(cookie.split("=")[1])) return reply(401, { result: { ok: false, error: { code: "unauthorized", message: "no dsh-auth cookie" } } });
    let body = "";
    req.on("data", (d) => (body += d));
    req.on("end", () => {
      let env;
      try { env = JSON.parse(body); } catch { return reply(400, { result: { ok: false, error: { code: "bad_request", message: "body is not JSON" } } }); }
      const endpoint = u.pathname.slice("/api/".length);
      const a = env?.payload?.args || {};
      const fail = (code, message) => reply(200, { result: { ok: false, error: { code, message } } });
      if (endpoint === "session/rename") {
        const s = sessions.get(a.request?.sessionId);
        if (!s) return fail("not_found", "no session " + a.request?.sessionId);
        s.title = String(a.request.title || "");
        return reply(200, { result: { ok: true, value: { sessionId: a.request.sessionId, title: s.title } } });
      }
      if (endpoint === "commands/execute") {
        const s = sessions.get(a.agentId);
        if (!s) return fail("not_found", "no session " + a.agentId);
        if (a.line !== "/compact") return fail("unknown_command", String(a.line));
        const n = s.history.length;
        s.history = [{ role: "system", text: `summary of ${n} messages` }];
        return reply(200, { result: { ok: true, value: { result: { text: `compacted ${n} messages into 1` } } } });
      }
      return fail("not_found", "unknown endpoint " + endpoint);
    });
    return;
  }
  res.writeHead(404); res.end("not found");
}

if (args.includes("--stdio")) {
  const stream = acp.ndJsonStream(Writable.toWeb(process.stdout), Readable.toWeb(process.stdin));
  buildAgent().connect(stream);
} else {
  const wsPort = Number(opt("--ws-port", "13089"));
  const webPort = Number(opt("--web-port", "13088"));
  const bridge = http.createServer(bridgeRoutes);
  const wss = new WebSocketServer({ server: bridge });
  wss.on("connection", (ws) => { buildAgent().connect(wsStream(ws)); });
  const web = http.createServer(webRoutes);
  let up = 0;
  const ready = () => { if (++up === 2) console.log(`READY ${bridge.address().port} ${web.address().port}`); };
  bridge.listen(wsPort, host, ready);
  web.listen(webPort, host, ready);
}
