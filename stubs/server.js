// Stand-in for the inbox backend, which can't be had here: a small working server for the app's
// HTTP JSON calls, on 127.0.0.1 only, with its data in memory from seed.json. Sign-in services are
// not rebuilt: WhatsApp codes are printed on this console, and Google is a plain stand-in that sends
// the browser straight back to the app with a code bound to the PKCE challenge.
// Usage: node stubs/server.js [port=8787] [--ttl=SECONDS access-token life, default 3600]
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const args = process.argv.slice(2);
const PORT = Number(args.find((a) => /^\d+$/.test(a)) || 8787);
const TTL = Number((args.find((a) => a.startsWith('--ttl=')) || '--ttl=3600').slice(6));
const REDIRECT = 'com.obbevel.app://google';
const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

// ── state ──
const start = Date.now();
const ago = (min) => new Date(start - min * 60000).toISOString();
let lastNow = 0; // strictly increasing, so paging by time never splits two messages of one millisecond
const now = () => { lastNow = Math.max(Date.now(), lastNow + 1); return new Date(lastNow).toISOString(); };
const users = seed.users;
const media = {};
for (const [id, m] of Object.entries(seed.media)) media[id] = { mimeType: m.mimeType, fileName: m.fileName, data: Buffer.from(m.base64, 'base64') };
const convs = seed.conversations.map((c) => ({ ...c, messages: c.messages.map((m) => ({ ...m, timestamp: ago(m.minutesAgo) })) }));
seed.moreContacts.forEach((name, i) => convs.push({
  id: `c${100 + i}`, businessId: 'b1', status: 'open', unreadCount: 0,
  contact: { id: `k${100 + i}`, waId: `9170000${String(10000 + i)}`, name },
  messages: [{ id: `m${100 + i}`, waMessageId: `wamid.m${100 + i}`, direction: 'inbound', type: 'text', body: `Hello from ${name}`, timestamp: ago(600 + i * 90) }],
}));
for (const c of convs) {
  c.updatedAt = c.messages.reduce((t, m) => (m.timestamp > t ? m.timestamp : t), '');
  for (const m of c.messages) m.updatedAt = m.timestamp;
}
const access = {}; // token -> { userId, exp }
const refresh = {}; // token -> userId
const otp = {}; // phone digits -> code
const google = {}; // code -> { challenge, userId }
let seq = 1000;

// ── helpers ──
class Fail extends Error { constructor(status, msg) { super(msg); this.status = status; } }
const token = () => crypto.randomBytes(24).toString('hex');
const digits = (s) => String(s || '').replace(/\D/g, '');
const b64url = (buf) => buf.toString('base64').replace(/\+/g, '-').replace(/\//g, '_').replace(/=+$/, '');
const userById = (id) => users.find((u) => u.id === id);
const idName = (id) => { const u = userById(id); return u ? { id: u.id, name: u.name } : null; };
const memberships = (u) => seed.members.filter((m) => m.userId === u.id);

function issue(userId) {
  const a = token(), r = token();
  access[a] = { userId, exp: Date.now() + TTL * 1000 };
  refresh[r] = userId;
  return { accessToken: a, refreshToken: r, expiresIn: TTL };
}

function authed(req) {
  const t = (req.headers.authorization || '').replace(/^Bearer /, '');
  const a = access[t];
  if (!a || a.exp < Date.now()) throw new Fail(401, 'Your session has expired.');
  return userById(a.userId);
}

/** The member record the request is scoped to: X-Business-Id when the user belongs to it, else the first. */
function scope(req, u, strict) {
  const all = memberships(u);
  const m = all.find((x) => x.businessId === req.headers['x-business-id']);
  if (!m && strict && req.headers['x-business-id']) throw new Fail(403, "You're not a member of this business.");
  const r = m || all[0];
  if (!r) throw new Fail(403, 'Your account is not part of a business.');
  return { ...r, permissions: seed.roles[r.role] || [], business: seed.businesses.find((b) => b.id === r.businessId) };
}

function need(s, perm) {
  if (!s.permissions.includes(perm)) throw new Fail(403, "You don't have permission to do that.");
}

function mediaUrl(req, id) { return `http://${req.headers.host}/media/${id}`; }

function messageJson(req, m) {
  const out = { ...m, sentBy: m.sentBy ? idName(m.sentBy) : null };
  delete out.minutesAgo; delete out.updatedAt;
  if (m.media) {
    const f = media[m.media.mediaId] || {};
    out.media = { mimeType: f.mimeType, fileName: f.fileName, fileSize: f.data ? f.data.length : null, caption: m.media.caption, publicUrl: m.media.mediaId ? mediaUrl(req, m.media.mediaId) : m.media.link };
  }
  return out;
}

function convJson(c) {
  const last = c.messages.filter((m) => !m.isInternalNote).sort((a, b) => (a.timestamp < b.timestamp ? -1 : 1)).pop();
  return {
    id: c.id, contact: c.contact, status: c.status, isStarred: !!c.isStarred, unreadCount: c.unreadCount,
    assignedUser: c.assignedUserId ? idName(c.assignedUserId) : null,
    lastMessageAt: last ? last.timestamp : null,
    lastMessagePreview: last ? last.body || (last.media && last.media.caption) || `[${last.type}]` : null,
  };
}

const FILTERS = {
  all: () => true,
  unread: (c) => c.unreadCount > 0,
  mine: (c, u) => c.assignedUserId === u.id,
  unassigned: (c) => !c.assignedUserId,
  open: (c) => c.status === 'open',
  pending: (c) => c.status === 'pending',
  closed: (c) => c.status === 'closed',
  starred: (c) => !!c.isStarred,
};

const ofBusiness = (s) => convs.filter((c) => c.businessId === s.businessId);
const counts = (s, u) => Object.fromEntries(Object.entries(FILTERS).map(([k, f]) => [k, ofBusiness(s).filter((c) => f(c, u)).length]));
const newestFirst = (a, b) => (convJson(a).lastMessageAt < convJson(b).lastMessageAt ? 1 : -1);

function conversation(s, id) {
  const c = ofBusiness(s).find((x) => x.id === id);
  if (!c) throw new Fail(404, 'Conversation not found.');
  return c;
}

function touch(c, m) {
  const t = now();
  c.updatedAt = t;
  if (m) m.updatedAt = t;
}

function addMessage(c, fields) {
  const t = now();
  const m = { id: `m${++seq}`, timestamp: t, updatedAt: t, ...fields };
  c.messages.push(m);
  touch(c);
  return m;
}

/** Minimal multipart/form-data reader: the first part that carries a file. */
function multipartFile(req, body) {
  const b = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  if (!b) throw new Fail(400, 'Expected a multipart upload.');
  const sep = Buffer.from(`--${b[1] || b[2]}`);
  let at = body.indexOf(sep);
  while (at >= 0) {
    const next = body.indexOf(sep, at + sep.length);
    if (next < 0) break;
    const part = body.subarray(at + sep.length + 2, next - 2);
    const headEnd = part.indexOf('\r\n\r\n');
    const head = part.subarray(0, headEnd).toString();
    const name = /filename="([^"]*)"/.exec(head);
    if (name) {
      const type = /content-type:\s*([^\r\n]+)/i.exec(head);
      return { fileName: name[1], mimeType: type ? type[1].trim() : 'application/octet-stream', data: part.subarray(headEnd + 4) };
    }
    at = next;
  }
  throw new Fail(400, 'No file in the upload.');
}

// ── routes ──
const routes = [];
const on = (method, pattern, fn) => routes.push({ method, re: new RegExp(`^${pattern}$`), fn });

on('POST', '/api/mobile/auth/login', (req, b) => {
  const u = users.find((x) => x.email.toLowerCase() === String(b.email || '').toLowerCase() && x.password === b.password);
  if (!u) throw new Fail(401, 'Wrong email or password.');
  return issue(u.id);
});

on('POST', '/api/auth/otp/request', (req, b) => {
  const phone = digits(b.phone);
  const u = users.find((x) => x.phone === phone);
  if (!u) throw new Fail(404, 'No account uses this WhatsApp number.');
  otp[phone] = String(crypto.randomInt(100000, 1000000));
  console.log(`WhatsApp code for +${phone}: ${otp[phone]}`);
  return { masked: `+${phone.slice(0, 2)} ••••• ${phone.slice(-4)}` };
});

on('POST', '/api/mobile/auth/otp/verify', (req, b) => {
  const phone = digits(b.phone);
  if (!otp[phone] || otp[phone] !== String(b.code || '').trim()) throw new Fail(401, "That code isn't right. Check WhatsApp and try again.");
  delete otp[phone];
  return issue(users.find((x) => x.phone === phone).id);
});

on('GET', '/api/auth/google/status', () => ({ enabled: true }));

// The stand-in "Google": the account is seed.googleEmail, or ?email= (the account chooser's pick).
on('GET', '/api/auth/google/start', (req, b, q) => {
  const challenge = q.get('challenge');
  if (!challenge) return { redirect: `${REDIRECT}?error=STATE_MISMATCH` };
  const email = (q.get('email') || seed.googleEmail).toLowerCase();
  const u = users.find((x) => x.email.toLowerCase() === email);
  if (!u) return { redirect: `${REDIRECT}?error=NO_ACCOUNT` };
  const code = token();
  google[code] = { challenge, userId: u.id };
  return { redirect: `${REDIRECT}?code=${code}` };
});

on('POST', '/api/mobile/auth/google', (req, b) => {
  const g = google[b.code];
  delete google[b.code];
  if (!g || b64url(crypto.createHash('sha256').update(String(b.verifier || '')).digest()) !== g.challenge) {
    throw new Fail(401, 'That sign-in attempt expired. Please try Continue with Google again.');
  }
  return issue(g.userId);
});

on('POST', '/api/mobile/auth/refresh', (req, b) => {
  const userId = refresh[b.refreshToken];
  if (!userId) throw new Fail(401, 'Your session has ended.');
  const a = token();
  access[a] = { userId, exp: Date.now() + TTL * 1000 };
  return { accessToken: a, expiresIn: TTL };
});

on('POST', '/api/mobile/auth/logout', (req, b) => { delete refresh[b.refreshToken]; return { ok: true }; });

on('GET', '/api/mobile/me', (req) => {
  const u = authed(req);
  const s = scope(req, u, false);
  return {
    user: { id: u.id, name: u.name, email: u.email },
    businesses: memberships(u).map((m) => ({ id: m.businessId, name: seed.businesses.find((x) => x.id === m.businessId).name, role: m.role })),
    current: { business: { id: s.business.id, name: s.business.name }, role: s.role, permissions: s.permissions, isConnected: s.business.isConnected, phoneNumber: s.business.phoneNumber },
  };
});

on('GET', '/api/whatsapp/inbox/conversations', (req, b, q) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.inbox.view');
  const f = FILTERS[q.get('filter') || 'all'] || FILTERS.all;
  const term = (q.get('q') || '').toLowerCase();
  const hit = (c) => !term || [c.contact.name, c.contact.profileName, c.contact.waId, ...c.messages.map((m) => m.body)]
    .some((v) => v && v.toLowerCase().includes(term));
  const list = ofBusiness(s).filter((c) => f(c, u) && hit(c)).sort(newestFirst);
  const limit = Number(q.get('limit') || 30), from = Number(q.get('cursor') || 0);
  return {
    items: list.slice(from, from + limit).map(convJson),
    nextCursor: from + limit < list.length ? from + limit : null,
    counts: counts(s, u),
  };
});

on('GET', '/api/mobile/sync', (req, b, q) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.inbox.view');
  const since = q.get('since') || '';
  const nextSince = now();
  const list = ofBusiness(s);
  return {
    conversations: list.filter((c) => c.updatedAt > since).map(convJson),
    nextSince,
    counts: counts(s, u),
    unreadChats: list.filter((c) => c.unreadCount > 0).length,
  };
});

on('GET', '/api/whatsapp/inbox/conversations/([^/]+)/messages', (req, b, q, id) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.inbox.view');
  const c = conversation(s, id);
  const serverTime = now();
  const all = [...c.messages].sort((x, y) => (x.timestamp < y.timestamp ? -1 : 1));
  let items, hasMore = false;
  if (q.get('after')) {
    items = all.filter((m) => m.updatedAt > q.get('after'));
  } else {
    const older = q.get('before') ? all.filter((m) => m.timestamp < q.get('before')) : all;
    const limit = Number(q.get('limit') || 50);
    items = older.slice(-limit);
    hasMore = older.length > limit;
  }
  return { items: items.map((m) => messageJson(req, m)), hasMore, conversation: convJson(c), serverTime };
});

on('POST', '/api/whatsapp/inbox/conversations/([^/]+)/messages', (req, b, q, id) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.inbox.view');
  const c = conversation(s, id);
  const out = { direction: 'outbound', status: 'sent', sentBy: u.id };
  if (b.type === 'note') {
    if (!String(b.body || '').trim()) throw new Fail(400, 'A note needs some text.');
    return { item: messageJson(req, addMessage(c, { direction: 'outbound', type: 'note', body: b.body, isInternalNote: true, sentBy: u.id })) };
  }
  need(s, 'whatsapp.messages.reply');
  let m;
  if (b.type === 'text') {
    if (!String(b.text || '').trim()) throw new Fail(400, 'A message needs some text.');
    const r = b.replyToWaMessageId && c.messages.find((x) => x.waMessageId === b.replyToWaMessageId);
    const replyTo = r ? { body: r.body, direction: r.direction, type: r.type, senderName: r.direction === 'inbound' ? convJson(c).contact.name : (idName(r.sentBy) || {}).name } : undefined;
    m = addMessage(c, { ...out, type: 'text', body: b.text, replyTo });
  } else if (b.type === 'template') {
    const t = seed.templates.find((x) => x.id === b.templateId && x.businessId === s.businessId);
    if (!t) throw new Fail(404, 'Template not found.');
    const vars = b.variables || [];
    if (vars.length < (t.variableCount || 0)) throw new Fail(400, 'Fill in every template variable.');
    const body = vars.reduce((acc, v, i) => acc.split(`{{${i + 1}}}`).join(v), t.bodyText);
    m = addMessage(c, { ...out, type: 'template', body, templateName: t.name, template: { headerType: t.headerType, headerText: t.headerText, footerText: t.footerText } });
  } else if (b.type === 'retry') {
    m = c.messages.find((x) => x.id === b.messageId);
    if (!m || m.status !== 'failed') throw new Fail(400, 'Only a failed message can be retried.');
    m.status = 'sent';
    delete m.errorMessage;
    m.waMessageId = `wamid.${m.id}.${++seq}`;
    touch(c, m);
  } else if (['image', 'video', 'audio', 'document'].includes(b.type)) {
    if (!b.link) throw new Fail(400, 'A file message needs a link.');
    const mediaId = b.mediaId || (/\/media\/([^/?]+)$/.exec(b.link) || [])[1];
    m = addMessage(c, { ...out, type: b.type, body: b.caption, media: { mediaId: media[mediaId] ? mediaId : undefined, link: b.link, caption: b.caption } });
  } else {
    throw new Fail(400, `Unknown message type ${b.type}.`);
  }
  return { item: messageJson(req, m) };
});

on('POST', '/api/whatsapp/inbox/conversations/([^/]+)/read', (req, b, q, id) => {
  const u = authed(req), s = scope(req, u, true);
  const c = conversation(s, id);
  c.unreadCount = 0;
  touch(c);
  return { ok: true };
});

on('PATCH', '/api/whatsapp/inbox/conversations/([^/]+)', (req, b, q, id) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.conversations.manage');
  const c = conversation(s, id);
  if ('status' in b) {
    if (!['open', 'pending', 'closed'].includes(b.status)) throw new Fail(400, 'Unknown status.');
    c.status = b.status;
  }
  if ('isStarred' in b) c.isStarred = !!b.isStarred;
  if ('assignedUserId' in b) {
    if (b.assignedUserId !== null && !seed.members.some((m) => m.userId === b.assignedUserId && m.businessId === s.businessId)) {
      throw new Fail(400, 'That person is not on this team.');
    }
    c.assignedUserId = b.assignedUserId;
  }
  touch(c);
  return { conversation: convJson(c) };
});

on('POST', '/api/whatsapp/inbox/media/upload', (req, b, q, id, raw) => {
  const u = authed(req), s = scope(req, u, true);
  need(s, 'whatsapp.messages.reply');
  const f = multipartFile(req, raw);
  const mediaId = `up${++seq}`;
  media[mediaId] = f;
  const kind = ['image', 'video', 'audio'].find((k) => f.mimeType.startsWith(`${k}/`)) || 'document';
  return { kind, url: mediaUrl(req, mediaId), mimeType: f.mimeType, fileName: f.fileName, size: f.data.length, mediaId };
});

on('GET', '/media/([^/]+)', (req, b, q, id) => {
  authed(req);
  const f = media[id];
  if (!f) throw new Fail(404, 'File not found.');
  return { file: f };
});

on('GET', '/api/whatsapp/inbox/templates', (req) => {
  const s = scope(req, authed(req), true);
  return { items: seed.templates.filter((t) => t.businessId === s.businessId) };
});

on('GET', '/api/whatsapp/inbox/canned', (req) => {
  const s = scope(req, authed(req), true);
  return { items: seed.canned.filter((t) => t.businessId === s.businessId) };
});

// Stand-in for WhatsApp's webhooks: {conversationId, text} is a customer's incoming message;
// {messageId, status, errorMessage} is a delivery update for an outbound one.
on('POST', '/stub/webhook', (req, b) => {
  if (b.conversationId) {
    const c = convs.find((x) => x.id === b.conversationId);
    if (!c) throw new Fail(404, 'Conversation not found.');
    const m = addMessage(c, { direction: 'inbound', type: 'text', body: String(b.text || ''), waMessageId: `wamid.in${seq}` });
    c.unreadCount += 1;
    if (c.status === 'closed') c.status = 'open';
    return { ok: true, id: m.id };
  }
  for (const c of convs) {
    const m = c.messages.find((x) => x.id === b.messageId && x.direction === 'outbound');
    if (m) {
      m.status = b.status;
      if (b.status === 'failed') m.errorMessage = b.errorMessage || 'Message failed to send.';
      touch(c, m);
      return { ok: true };
    }
  }
  throw new Fail(404, 'Message not found.');
});

// ── server ──
http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => {
    const url = new URL(req.url, 'http://stub');
    const raw = Buffer.concat(chunks);
    let status = 200, out;
    try {
      const route = routes.map((r) => ({ r, m: r.method === req.method && r.re.exec(url.pathname) })).find((x) => x.m);
      if (!route) throw new Fail(404, `No route for ${req.method} ${url.pathname}.`);
      const json = /json/.test(req.headers['content-type'] || '') && raw.length ? JSON.parse(raw) : {};
      out = route.r.fn(req, json, url.searchParams, route.m[1], raw);
    } catch (e) {
      status = e.status || 500;
      out = { error: e.status ? e.message : 'Stub error.' };
      if (!e.status) console.error(e);
    }
    console.log(`${req.method} ${url.pathname} -> ${status}`);
    if (out && out.redirect) { res.writeHead(302, { Location: out.redirect }); res.end(); return; }
    if (out && out.file) { res.writeHead(200, { 'Content-Type': out.file.mimeType, 'Content-Length': out.file.data.length }); res.end(out.file.data); return; }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(out));
  });
}).listen(PORT, '127.0.0.1', () => console.log(`Backend stand-in on http://127.0.0.1:${PORT} (access tokens last ${TTL}s)`));
