// The extension runtime (src/main/assets/extensions.js) in a jsdom page, over a bridge the test
// gives in place of MainActivity's.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, ResourceLoader } = require('jsdom');

const RUNTIME = fs.readFileSync(path.join(__dirname, '../../main/assets/extensions.js'), 'utf8');
const BASE = 'https://appassets.androidplatform.net/ext/';

// A script as Extensions.file builds it.
function built(id, kind, body) {
  return '(function(){var chrome=window.__pelralinExt.api(' + JSON.stringify(id) + ",'" + kind
    + "'),browser=chrome" + (kind === 'background' ? ',fetch=window.__pelralinExt.fetchFor("' + id + '")' : '')
    + ';\n(function(){\n' + body + '\n;\n}).call(window);})();\n';
}

function page(files) {
  class Files extends ResourceLoader {
    fetch(url) { return url in files ? Promise.resolve(Buffer.from(files[url])) : Promise.reject(new Error(url)); }
  }
  const dom = new JSDOM('<!doctype html><html><head></head><body></body></html>', {
    url: 'https://www.duelingbook.com/', runScripts: 'dangerously', resources: new Files()
  });
  const w = dom.window;
  const bridge = { stored: {}, installed: [], requests: [] };
  w.PelralinBridge = {
    storage: (id, area) => bridge.stored[id + '|' + area] || '{}',
    setStorage: (id, area, json) => { bridge.stored[id + '|' + area] = json; },
    installed: (id) => bridge.installed.push(id),
    fetch: (id, request, n) => bridge.requests.push({ id, request: JSON.parse(request), n })
  };
  // What the WebView has and jsdom lacks.
  Object.assign(w, { Response, Headers });
  w.eval(RUNTIME);
  return { w, bridge };
}

const until = async (check) => { for (let i = 0; i < 200 && !check(); i++) await new Promise((r) => setTimeout(r, 5)); };

test('injects css, background then content, gives the install reason once and carries messages', async () => {
  const def = { id: 'helper', name: 'Helper', manifest: { name: 'Helper', version: '1' }, messages: {},
    css: [BASE + 'helper/style.css'], background: BASE + 'helper/__pelralin_background.js',
    content: BASE + 'helper/__pelralin_content.js?page=x', reason: 'install' };
  const { w, bridge } = page({
    [def.css[0]]: 'body { color: red; }',
    [def.background]: built('helper', 'background', `
      window.order = ['background'];
      chrome.runtime.onInstalled.addListener(function (d) { window.reason = d.reason; });
      chrome.runtime.onMessage.addListener(function (m, sender, respond) {
        setTimeout(function () { respond({ echo: m, from: sender.url }); }, 1); return true; });`),
    [def.content]: built('helper', 'content', `
      window.order.push('content');
      window.url = chrome.runtime.getURL('/img/a.png');
      chrome.runtime.sendMessage('hi', function (r) { window.answer = r; });`)
  });
  w.__pelralinExt.inject([def], BASE);
  w.__pelralinExt.inject([def], BASE);
  await until(() => w.answer);
  assert.deepStrictEqual(Array.from(w.order), ['background', 'content']);
  assert.strictEqual(w.document.querySelectorAll('link[rel=stylesheet]').length, 1);
  assert.strictEqual(w.reason, 'install');
  assert.deepStrictEqual(bridge.installed, ['helper']);
  assert.strictEqual(w.url, BASE + 'helper/img/a.png');
  assert.deepStrictEqual(JSON.parse(JSON.stringify(w.answer)), { echo: 'hi', from: 'https://www.duelingbook.com/' });
});

test('storage areas over the bridge, with onChanged, and i18n messages', async () => {
  const { w, bridge } = page({});
  w.__pelralinExt.inject([{ id: 'x', manifest: {}, css: [], content: null, background: null,
    messages: { Hello: { message: 'Hi $who$, $1 cards', placeholders: { who: { content: 'duelist' } } } } }], BASE);
  const chrome = w.__pelralinExt.api('x', 'content');
  const changes = [];
  chrome.storage.onChanged.addListener((c, area) => changes.push([area, Object.keys(c)]));
  await chrome.storage.local.set({ deck: 'Blue', count: 40 });
  assert.deepStrictEqual(JSON.parse(bridge.stored['x|local']), { deck: 'Blue', count: 40 });
  assert.deepStrictEqual({ ...(await chrome.storage.local.get(['deck', 'none'])) }, { deck: 'Blue' });
  assert.deepStrictEqual({ ...(await chrome.storage.local.get({ none: 1, count: 0 })) }, { none: 1, count: 40 });
  await new Promise((done) => chrome.storage.local.remove('deck', done));
  await chrome.storage.sync.set({ s: true });
  await chrome.storage.local.clear();
  assert.strictEqual(bridge.stored['x|local'], '{}');
  assert.strictEqual(bridge.stored['x|sync'], '{"s":true}');
  await until(() => changes.length === 4);
  assert.deepStrictEqual(changes, [['local', ['deck', 'count']], ['local', ['deck']], ['sync', ['s']], ['local', ['count']]]);
  assert.strictEqual(chrome.i18n.getMessage('hello', ['40']), 'Hi duelist, 40 cards');
  assert.strictEqual(chrome.i18n.getMessage('missing'), '');
});

test('fetchFor sends the request to the bridge and answers with a Response or an error', async () => {
  const { w, bridge } = page({});
  const fetch = w.__pelralinExt.fetchFor('x');
  const answer = fetch('/api?a=1', { method: 'post', headers: { 'X-Deck': 'Blue' }, body: 'hi' });
  await until(() => bridge.requests.length === 1);
  const sent = bridge.requests[0];
  assert.strictEqual(sent.request.url, 'https://www.duelingbook.com/api?a=1');
  assert.strictEqual(sent.request.method, 'POST');
  assert.deepStrictEqual(sent.request.headers, [['x-deck', 'Blue'], ['content-type', 'text/plain;charset=UTF-8']]);
  assert.strictEqual(Buffer.from(sent.request.body, 'base64').toString(), 'hi');
  w.__pelralinExt.fetched(sent.n, { ok: true, status: 201, statusText: 'Created', url: 'https://www.duelingbook.com/done',
    headers: [['X-Deck', 'Red']], body: Buffer.from('made').toString('base64') });
  const response = await answer;
  assert.strictEqual(response.status, 201);
  assert.strictEqual(response.url, 'https://www.duelingbook.com/done');
  assert.strictEqual(response.headers.get('x-deck'), 'Red');
  assert.strictEqual(await response.text(), 'made');

  fetch(new Request('https://www.duelingbook.com/api', { method: 'PUT', body: 'deck' }));
  await until(() => bridge.requests.length === 2);
  assert.strictEqual(Buffer.from(bridge.requests[1].request.body, 'base64').toString(), 'deck');

  const refused = fetch('https://example.org/');
  await until(() => bridge.requests.length === 3);
  w.__pelralinExt.fetched(bridge.requests[2].n, { ok: false, error: 'Not in the extension\'s host permissions: example.org' });
  await assert.rejects(refused, /host permissions: example.org/);
});
