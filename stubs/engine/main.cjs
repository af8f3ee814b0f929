// Stand-in for the slideshow engine, the Node project the app carries in its assets as
// nodejs-project/: the HTTP contract that the app and its pages use, on HOST:PORT, kept as plain
// files under DATA_DIR (pictures as they came, the rest in state.json).
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');

const { HOST, PORT, APP_KEY, DATA_DIR } = process.env;
const stateFile = path.join(DATA_DIR, 'state.json');

let state = { slideshows: {}, researches: {} };
try {
  state = JSON.parse(fs.readFileSync(stateFile, 'utf8'));
} catch (e) {
  // A first start has no state yet.
}
// Reader jobs: waiting ones, and those handed out and not yet done.
const waiting = [];
const running = new Map();
let lastJob = 0;

function write(file, data) {
  fs.mkdirSync(path.dirname(file), { recursive: true });
  fs.writeFileSync(file, data);
}

function save() {
  write(stateFile, JSON.stringify(state, null, 1));
}

function research(id) {
  state.researches[id] = state.researches[id] || { pages: [], errors: [] };
  return state.researches[id];
}

function send(res, status, body, headers = {}) {
  const html = typeof body === 'string';
  res.writeHead(status, { 'Content-Type': html ? 'text/html; charset=utf-8' : 'application/json', ...headers });
  res.end(html ? body : JSON.stringify(body));
}

class Refused extends Error {
  constructor(status, message) {
    super(message);
    this.status = status;
  }
}

function json(body) {
  try {
    return JSON.parse(body.toString('utf8'));
  } catch (e) {
    throw new Refused(400, 'The request is not JSON.');
  }
}

function webUrl(url) {
  if (typeof url !== 'string' || !/^https?:\/\/\S+$/i.test(url)) throw new Refused(400, 'That is not a web address.');
  return url;
}

function addPage(id, page) {
  const text = String(page.text || '').trim();
  if (!text) throw new Refused(400, 'The page has no text.');
  const entry = { url: webUrl(page.url), title: String(page.title || ''), site: String(page.site || ''),
    date: String(page.date || ''), text, from: String(page.from || '') };
  research(id).pages.push(entry);
  save();
  return entry;
}

const pictureTypes = [['jpg', [0xff, 0xd8, 0xff]], ['png', [0x89, 0x50, 0x4e, 0x47]], ['gif', [0x47, 0x49, 0x46, 0x38]]];

function pictureType(bytes) {
  const found = pictureTypes.find(([, head]) => head.every((b, i) => bytes[i] === b));
  if (found) return found[0];
  if (bytes.toString('latin1', 0, 4) === 'RIFF' && bytes.toString('latin1', 8, 12) === 'WEBP') return 'webp';
  return null;
}

const esc = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);

function page() {
  const shows = Object.entries(state.slideshows).map(([id, beats]) => `<h3>Slideshow ${esc(id)}</h3><ul>` +
    Object.values(beats).map((p) => `<li>Part ${p.part}, beat ${p.beat}: ${esc(p.file)} (${p.bytes} bytes)` +
      (p.page ? ` from <a href="${esc(p.page)}">${esc(p.page)}</a>` : '') + '</li>').join('') + '</ul>');
  const researches = Object.entries(state.researches).map(([id, r]) => `<h3>Research ${esc(id)}</h3><ol>` +
    r.pages.map((p) => `<li><a href="${esc(p.url)}">${esc(p.title || p.url)}</a> ${esc(p.site)} ${esc(p.date)}: ` +
      `${p.text.length} characters</li>`).join('') +
    r.errors.map((e) => `<li>${esc(e.url)}: ${esc(e.error)}</li>`).join('') + '</ol>');
  return '<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">' +
    '<title>EStudio</title></head><body><div id="main">' +
    `<h2>Slideshows</h2>${shows.join('') || '<p>No slideshow yet.</p>'}` +
    `<h2>Researches</h2>${researches.join('') || '<p>No research yet.</p>'}</div></body></html>`;
}

function cookieKey(req) {
  const m = /(?:^|;\s*)appk=([^;]*)/.exec(req.headers.cookie || '');
  return m ? m[1] : null;
}

async function handle(req, res, url, body) {
  const route = `${req.method} ${url.pathname}`;
  if (route === 'GET /') {
    const key = url.searchParams.get('app_key') || cookieKey(req);
    if (key !== APP_KEY) throw new Refused(403, 'Wrong app key.');
    return send(res, 200, page(), { 'Set-Cookie': `appk=${APP_KEY}; Path=/; HttpOnly; SameSite=Strict` });
  }
  if (!url.pathname.startsWith('/api/')) throw new Refused(404, 'Not found.');
  if (cookieKey(req) !== APP_KEY) throw new Refused(403, 'Wrong app key.');
  let m;
  if (route === 'GET /api/app/busy') {
    const n = waiting.length + running.size;
    return send(res, 200, { busy: n > 0, label: n ? `Reading ${n} page${n > 1 ? 's' : ''}` : '' });
  }
  if ((m = /^POST \/api\/slideshows\/([0-9a-f]{10})\/parts\/(\d+)\/pics\/web$/.exec(route))) {
    const beat = url.searchParams.get('beat');
    if (!/^\d+$/.test(beat || '')) throw new Refused(400, 'Which beat is missing.');
    const type = pictureType(body);
    if (!type) throw new Refused(400, 'That is not a picture.');
    const [, id, part] = m;
    const file = `slideshows/${id}/part-${part}-beat-${beat}.${type}`;
    write(path.join(DATA_DIR, file), body);
    const beats = (state.slideshows[id] = state.slideshows[id] || {});
    beats[`${part}/${beat}`] = { part: Number(part), beat: Number(beat), file, bytes: body.length,
      page: url.searchParams.get('page') || '', src: url.searchParams.get('src') || '', approved: true };
    save();
    return send(res, 200, beats[`${part}/${beat}`]);
  }
  if ((m = /^POST \/api\/research\/([0-9a-f]{10})\/page$/.exec(route))) {
    return send(res, 200, addPage(m[1], json(body)));
  }
  if ((m = /^POST \/api\/research\/([0-9a-f]{10})\/read$/.exec(route))) {
    const job = { id: ++lastJob, url: webUrl(json(body).url), research: m[1] };
    waiting.push(job);
    return send(res, 200, { id: job.id });
  }
  if (route === 'GET /api/reader/next') {
    const job = waiting.shift();
    if (!job) return send(res, 204, '');
    running.set(job.id, job);
    return send(res, 200, { id: job.id, url: job.url });
  }
  if (route === 'POST /api/reader/done') {
    const done = json(body);
    const job = running.get(done.id);
    if (!job) throw new Refused(404, 'No such reader job.');
    running.delete(done.id);
    try {
      if (!done.ok) throw new Refused(400, String(done.error || 'not read'));
      addPage(job.research, { ...done, from: job.url });
    } catch (e) {
      research(job.research).errors.push({ url: job.url, error: e.message });
      save();
    }
    return send(res, 200, { ok: true });
  }
  throw new Refused(404, 'Not found.');
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    handle(req, res, new URL(req.url, 'http://engine'), Buffer.concat(chunks)).catch((e) => {
      send(res, e.status || 500, { error: e.message });
    });
  });
}).listen(Number(PORT), HOST, () => process.stderr.write(`slideshow engine on ${HOST}:${PORT}\n`));
