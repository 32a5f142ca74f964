// Stand-in for the WebView's part of the Neuron screen, on the stand-in pages beside this file:
// loads the page for an address of Konami's card database into jsdom at that exact address,
// evaluates the script read from standard input as NeuronActivity's evaluateJavascript would, and
// prints the result as JSON text, as evaluateJavascript hands it back.
// Use: node stubs/konami/run.js ADDRESS [--signed-out] < script.js
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

// The stand-in page for an address, or null when there is none.
function pageFor(address, signedOut) {
  const u = new URL(address);
  if (u.pathname === '/yugiohdb/' || u.pathname === '/yugiohdb/index.action') {
    return signedOut ? 'top-signed-out.html' : 'top.html';
  }
  if (u.pathname !== '/yugiohdb/member_deck.action') return null;
  return { '4': 'list.html', '6': 'added.html', '2': 'edit.html' }[u.searchParams.get('ope')] || null;
}

function load(address, signedOut) {
  const name = pageFor(address, signedOut);
  if (!name) throw new Error('No stand-in page for ' + address);
  return new JSDOM(fs.readFileSync(path.join(__dirname, name), 'utf8'), { url: address, runScripts: 'outside-only' });
}

function evaluate(dom, script) {
  const result = dom.window.eval(script);
  return JSON.stringify(result === undefined ? null : result);
}

module.exports = { load, evaluate };

if (require.main === module) {
  const [address, flag] = process.argv.slice(2);
  process.stdout.write(evaluate(load(address, flag === '--signed-out'), fs.readFileSync(0, 'utf8')) + '\n');
}
