/*
 * Stand-in LLM server for tests and local runs (no registry serves a model). Plain Node, no packages.
 * Speaks the two wire formats the app's providers use, both streamed as SSE:
 *   POST .../chat/completions  (OpenAI chat-completions; JSON when stream is false)
 *   POST .../messages          (Anthropic messages)
 * plus GET .../models (model list), GET /api.json (a model catalog in models.dev's shape), POST .../embeddings (hashed bag-of-characters vectors) and
 * POST .../audio/transcriptions (reads the uploaded WAV and describes it).
 * The reply is computed from the request: when tools are offered and the last user text names one,
 * it answers with that tool call, arguments taken from the text (a JSON object after the name, else
 * the rest of the text as the first string property); after a tool result it answers with text that
 * carries that result; otherwise with text derived from the user's message. A request with reasoning
 * on streams a thought first. A blank API key gets HTTP 401; model "error-500" gets HTTP 500.
 * Usage: node stubs/llm-stub.js [port]   (port 0 = any; prints "LISTENING <port>")
 */
const http = require('http');

const MODELS = ['stub-chat', 'stub-vision', 'stub-reasoner'];

function send(res, code, obj) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(obj));
}

function textOf(content) {
  if (typeof content === 'string') return content;
  if (Array.isArray(content)) return content.filter(p => p && (p.type === 'text')).map(p => p.text).join('');
  return '';
}

// Tool wanted by the user's text: the longest tool name found in it (wire name or with '.' for '_').
function pickTool(tools, text) {
  let best = null;
  for (const t of tools) {
    for (const form of [t.name, t.name.replace(/_/g, '.')]) {
      const i = text.indexOf(form);
      if (i >= 0 && (!best || form.length > best.form.length)) best = { tool: t, form, at: i };
    }
  }
  if (!best) return null;
  const rest = text.slice(best.at + best.form.length);
  let args = null;
  const brace = rest.indexOf('{');
  if (brace >= 0) { try { args = JSON.parse(rest.slice(brace, rest.lastIndexOf('}') + 1)); } catch (e) { args = null; } }
  if (!args) {
    args = {};
    const props = Object.keys((best.tool.schema && best.tool.schema.properties) || {});
    const req = (best.tool.schema && best.tool.schema.required) || [];
    const key = req.find(k => props.includes(k)) || props[0];
    const value = rest.replace(/^[\s:：,，]+/, '').trim();
    if (key && value) args[key] = value;
  }
  return { name: best.tool.name, args };
}

// conv: [{role:'system'|'user'|'assistant'|'tool', text, toolName}]; tools: [{name, schema}]
function decide(conv, tools) {
  const last = conv[conv.length - 1] || { role: 'user', text: '' };
  if (last.role === 'tool') {
    const results = [];
    for (let i = conv.length - 1; i >= 0 && conv[i].role === 'tool'; i--) results.unshift(conv[i]);
    return { text: results.map(r => `工具 ${r.toolName || ''} 返回：${r.text}`).join('\n') };
  }
  const userText = last.text || '';
  if (tools.length) {
    const call = pickTool(tools, userText);
    if (call) return { call };
  }
  const sys = conv.filter(m => m.role === 'system').map(m => m.text).join('\n');
  if (sys.includes('摘要')) return { text: '摘要：' + userText.replace(/\s+/g, ' ').slice(0, 200) };
  const turns = conv.filter(m => m.role === 'user').length;
  return { text: `你说的是「${userText}」（${[...userText].length} 字，第 ${turns} 条提问）` };
}

function chunks(s) { const a = [...s]; const out = []; for (let i = 0; i < a.length; i += 4) out.push(a.slice(i, i + 4).join('')); return out; }
function approxTokens(o) { return Math.max(1, Math.ceil(JSON.stringify(o).length / 4)); }

function sse(res) { res.writeHead(200, { 'Content-Type': 'text/event-stream', 'Cache-Control': 'no-cache' }); }

function openai(req, res, body) {
  const conv = (body.messages || []).map(m => ({ role: m.role, text: textOf(m.content) }));
  const names = {};
  for (const m of body.messages || []) for (const c of m.tool_calls || []) names[c.id] = c.function.name;
  (body.messages || []).forEach((m, i) => { if (m.role === 'tool') conv[i].toolName = names[m.tool_call_id]; });
  const tools = (body.tools || []).map(t => ({ name: t.function.name, schema: t.function.parameters }));
  const d = decide(conv, tools);
  const id = 'chatcmpl-' + Date.now();
  const usage = { prompt_tokens: approxTokens(body.messages), completion_tokens: approxTokens(d) };
  const call = d.call && { index: 0, id: 'call_' + Date.now(), type: 'function', function: { name: d.call.name, arguments: JSON.stringify(d.call.args) } };
  const finish = call ? 'tool_calls' : 'stop';
  if (!body.stream) {
    return send(res, 200, { id, object: 'chat.completion', model: body.model, usage,
      choices: [{ index: 0, finish_reason: finish, message: { role: 'assistant', content: d.text || null, tool_calls: call ? [call] : undefined } }] });
  }
  sse(res);
  const emit = (delta, fin) => res.write('data: ' + JSON.stringify({ id, object: 'chat.completion.chunk', model: body.model, choices: [{ index: 0, delta, finish_reason: fin || null }] }) + '\n\n');
  if (body.reasoning_effort) emit({ reasoning_content: `思考（${body.reasoning_effort}）：先读用户的话。` });
  if (d.text) for (const c of chunks(d.text)) emit({ content: c });
  if (call) {
    emit({ tool_calls: [{ index: 0, id: call.id, type: 'function', function: { name: call.function.name, arguments: '' } }] });
    for (const c of chunks(call.function.arguments)) emit({ tool_calls: [{ index: 0, function: { arguments: c } }] });
  }
  emit({}, finish);
  res.write('data: ' + JSON.stringify({ id, object: 'chat.completion.chunk', choices: [], usage }) + '\n\n');
  res.end('data: [DONE]\n\n');
}

function anthropic(req, res, body) {
  const conv = []; const names = {};
  if (body.system) conv.push({ role: 'system', text: textOf(body.system) });
  for (const m of body.messages || []) {
    const blocks = typeof m.content === 'string' ? [{ type: 'text', text: m.content }] : (m.content || []);
    const results = blocks.filter(b => b.type === 'tool_result');
    for (const b of blocks) if (b.type === 'tool_use') names[b.id] = b.name;
    if (results.length) results.forEach(r => conv.push({ role: 'tool', text: textOf(r.content), toolName: names[r.tool_use_id] }));
    else conv.push({ role: m.role, text: textOf(blocks) });
  }
  const tools = (body.tools || []).map(t => ({ name: t.name, schema: t.input_schema }));
  const d = decide(conv, tools);
  const ev = (type, o) => res.write(`event: ${type}\ndata: ${JSON.stringify(Object.assign({ type }, o))}\n\n`);
  sse(res);
  ev('message_start', { message: { id: 'msg_' + Date.now(), role: 'assistant', model: body.model, usage: { input_tokens: approxTokens(body.messages), output_tokens: 1 } } });
  let idx = 0;
  if (body.thinking) {
    ev('content_block_start', { index: idx, content_block: { type: 'thinking', thinking: '' } });
    ev('content_block_delta', { index: idx, delta: { type: 'thinking_delta', thinking: `思考（budget ${body.thinking.budget_tokens}）：先读用户的话。` } });
    ev('content_block_stop', { index: idx++ });
  }
  if (d.text) {
    ev('content_block_start', { index: idx, content_block: { type: 'text', text: '' } });
    for (const c of chunks(d.text)) ev('content_block_delta', { index: idx, delta: { type: 'text_delta', text: c } });
    ev('content_block_stop', { index: idx++ });
  }
  if (d.call) {
    ev('content_block_start', { index: idx, content_block: { type: 'tool_use', id: 'toolu_' + Date.now(), name: d.call.name, input: {} } });
    for (const c of chunks(JSON.stringify(d.call.args))) ev('content_block_delta', { index: idx, delta: { type: 'input_json_delta', partial_json: c } });
    ev('content_block_stop', { index: idx++ });
  }
  ev('message_delta', { delta: { stop_reason: d.call ? 'tool_use' : 'end_turn' }, usage: { output_tokens: approxTokens(d) } });
  ev('message_stop', {});
  res.end();
}

function embeddings(res, body) {
  const inputs = Array.isArray(body.input) ? body.input : [body.input || ''];
  const dim = body.dimensions || 384;
  const data = inputs.map((s, index) => {
    const v = new Array(dim).fill(0);
    for (const ch of String(s)) { let h = 0; for (const b of Buffer.from(ch)) h = (h * 31 + b) >>> 0; v[h % dim] += 1; }
    const n = Math.sqrt(v.reduce((a, x) => a + x * x, 0)) || 1;
    return { object: 'embedding', index, embedding: v.map(x => x / n) };
  });
  send(res, 200, { object: 'list', model: body.model, data, usage: { prompt_tokens: inputs.join('').length, total_tokens: inputs.join('').length } });
}

// multipart/form-data: finds the "file" part, reads its WAV header and samples.
function transcribe(req, res, raw) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  if (!m) return send(res, 400, { error: { message: 'multipart/form-data expected' } });
  const boundary = Buffer.from('--' + (m[1] || m[2]));
  const fields = {}; let file = null;
  let pos = raw.indexOf(boundary);
  while (pos >= 0) {
    const next = raw.indexOf(boundary, pos + boundary.length);
    if (next < 0) break;
    const part = raw.slice(pos + boundary.length + 2, next - 2);
    const sep = part.indexOf('\r\n\r\n');
    const head = part.slice(0, sep).toString(); const data = part.slice(sep + 4);
    const name = (/name="([^"]+)"/.exec(head) || [])[1];
    if (name === 'file') file = data; else if (name) fields[name] = data.toString();
    pos = next;
  }
  if (!file || file.length < 44 || file.toString('ascii', 0, 4) !== 'RIFF') return send(res, 400, { error: { message: 'no WAV file part' } });
  const rate = file.readUInt32LE(24), bits = file.readUInt16LE(34), ch = file.readUInt16LE(22);
  let dataAt = 12; while (dataAt + 8 <= file.length && file.toString('ascii', dataAt, dataAt + 4) !== 'data') dataAt += 8 + file.readUInt32LE(dataAt + 4);
  const samples = file.slice(dataAt + 8); const n = Math.floor(samples.length / 2);
  let peak = 0; for (let i = 0; i < n; i++) peak = Math.max(peak, Math.abs(samples.readInt16LE(i * 2)));
  const secs = n / ch / rate;
  const text = peak < 200 ? '' : `录音 ${secs.toFixed(2)} 秒（${rate}Hz/${bits}bit，峰值 ${(peak / 32768).toFixed(2)}）`;
  send(res, 200, { text, model: fields.model || '' });
}

const server = http.createServer((req, res) => {
  const parts = [];
  req.on('data', c => parts.push(c));
  req.on('end', () => {
    const raw = Buffer.concat(parts);
    const url = req.url.split('?')[0];
    if (req.method === 'GET' && url.endsWith('/api.json')) {  // model catalog in models.dev's shape
      const api = `http://${req.headers.host}/v1`;
      const models = {}; MODELS.forEach((id, i) => models[id] = { id, name: id, release_date: `2026-01-0${i + 1}`, reasoning: id.includes('reason'),
        tool_call: true, attachment: id.includes('vision'), modalities: { input: ['text'], output: ['text'] }, limit: { context: 32768, output: 4096 }, cost: { input: 0, output: 0 } });
      return send(res, 200, { stub: { id: 'stub', name: 'Stub LLM', api, npm: '@ai-sdk/openai-compatible', doc: '', models } });
    }
    const key = (req.headers['authorization'] || '').replace(/^Bearer\s*/i, '') || req.headers['x-api-key'] || '';
    if (!key.trim()) return send(res, 401, { error: { type: 'authentication_error', message: 'missing API key' } });
    if (req.method === 'GET' && url.endsWith('/models')) return send(res, 200, { object: 'list', data: MODELS.map(id => ({ id, object: 'model', owned_by: 'stub' })) });
    if (url.endsWith('/audio/transcriptions')) return transcribe(req, res, raw);
    let body;
    try { body = JSON.parse(raw.toString() || '{}'); } catch (e) { return send(res, 400, { error: { message: 'bad JSON: ' + e.message } }); }
    if (body.model === 'error-500') return send(res, 500, { error: { message: 'model failed on purpose' } });
    if (url.endsWith('/chat/completions')) return openai(req, res, body);
    if (url.endsWith('/messages')) return anthropic(req, res, body);
    if (url.endsWith('/embeddings')) return embeddings(res, body);
    send(res, 404, { error: { message: 'no route ' + req.method + ' ' + url } });
  });
});
server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log('LISTENING ' + server.address().port));
