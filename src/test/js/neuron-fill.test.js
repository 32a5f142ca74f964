// neuron-fill.js (src/main/assets/dbetter) on the stand-in pages of Konami's card database.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { load } = require('../../../stubs/konami/run.js');

const SCRIPT = fs.readFileSync(path.join(__dirname, '../../main/assets/dbetter/neuron-fill.js'), 'utf8');
const DB = 'https://www.db.yugioh-card.com/yugiohdb/';
const FORM = DB + 'member_deck.action';

function neuron(address, signedOut) {
  const dom = load(address, signedOut);
  dom.window.eval(SCRIPT);
  return { api: dom.window.CardEditorNeuron, document: dom.window.document };
}
const plain = (value) => JSON.parse(JSON.stringify(value));

test('probe tells each page and its link for the next step', () => {
  assert.deepStrictEqual(plain(neuron(DB + '?request_locale=en', true).api.probe()),
    { page: 'home', english: true, signedIn: false, next: null });
  assert.deepStrictEqual(plain(neuron(DB + '?request_locale=en').api.probe()),
    { page: 'home', english: true, signedIn: true, next: FORM + '?ope=4&cgid=8c1f0d2a' });
  assert.deepStrictEqual(plain(neuron(FORM + '?ope=4&cgid=8c1f0d2a').api.probe()),
    { page: 'list', english: true, signedIn: true, next: FORM + '?ope=6&cgid=8c1f0d2a&dno=13', top: 12 });
  assert.deepStrictEqual(plain(neuron(FORM + '?ope=6&cgid=8c1f0d2a&dno=13').api.probe()),
    { page: 'added', english: true, signedIn: true, next: FORM + '?ope=2&cgid=8c1f0d2a&dno=13' });
  assert.strictEqual(neuron(FORM + '?ope=2&cgid=8c1f0d2a&dno=13').api.probe().page, 'edit');
});

test('fill writes the deck into the form, or says what the form lacks', () => {
  const card = (cid, count) => ({ cid: String(cid), name: 'Card ' + cid, count });
  const deck = { name: 'Blue', monster: [card(4007, 3), card(4041, 1)], spell: [card(4861, 2)], trap: [],
    extra: [card(4080, 1)], side: [] };
  const { api, document } = neuron(FORM + '?ope=2&cgid=8c1f0d2a&dno=13');
  const rows = (group) => Array.from(document.querySelectorAll('#' + group + '_list tr'),
    (row) => ['.cid', '.name', '.num'].map((c) => row.querySelector(c).value).join('|'));
  document.querySelector('#spell_list .name').value = 'left over';
  let changed = 0;
  document.addEventListener('change', () => changed++);
  assert.deepStrictEqual(plain(api.fill(deck)), { ok: true });
  assert.strictEqual(document.getElementById('dnm').value, 'Blue');
  assert.deepStrictEqual(rows('monster').slice(0, 3), ['4007|Card 4007|3', '4041|Card 4041|1', '||']);
  assert.deepStrictEqual(rows('spell')[0], '4861|Card 4861|2');
  assert.deepStrictEqual(rows('extra')[0], '4080|Card 4080|1');
  assert.ok(changed > 0);

  deck.side = [1, 2, 3, 4].map((n) => card(n, 1));
  deck.name = 'Too big';
  assert.deepStrictEqual(plain(api.fill(deck)),
    { ok: false, reason: 'The deck form has 3 Side Deck rows, fewer than the deck\'s 4 cards.' });
  assert.strictEqual(document.getElementById('dnm').value, 'Blue');
});
