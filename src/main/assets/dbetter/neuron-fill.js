/*
 * Runs in Konami's card database pages for NeuronActivity, which evaluates it through
 * NeuronFlow.script. It defines window.CardEditorNeuron (NeuronFlow.API):
 * - probe() tells which page this is (home, list, added, edit, view or other), whether it is in
 *   English, whether the member is signed in (null when the page does not tell), the page's own
 *   link for the next step, and on the My Deck list the highest deck number it shows;
 * - fill(deck) writes a normalized deck (name, and monster, spell, trap, extra and side cards of
 *   {cid, name, count}) into the deck's edit form, and answers {ok: true} or {ok: false, reason}.
 * It only reads the page and writes the form's fields: saving is the member's.
 */
(function () {
  'use strict';
  var FORM = '/yugiohdb/member_deck.action';
  var PAGES = { '1': 'view', '2': 'edit', '4': 'list', '6': 'added' };
  var GROUPS = [['monster', 'Monster'], ['spell', 'Spell'], ['trap', 'Trap'],
    ['extra', 'Extra Deck'], ['side', 'Side Deck']];

  function page() {
    var path = location.pathname;
    if (path === '/yugiohdb/' || path === '/yugiohdb/index.action') return 'home';
    if (path !== FORM) return 'other';
    return PAGES[new URLSearchParams(location.search).get('ope')] || 'other';
  }

  // The page's links to the deck form with this ope, as addresses.
  function links(ope) {
    return Array.prototype.map.call(document.querySelectorAll('a[href]'), function (a) {
      return new URL(a.getAttribute('href'), location.href);
    }).filter(function (u) {
      return u.origin === location.origin && u.pathname === FORM
        && u.searchParams.get('ope') === ope;
    });
  }

  function first(ope, needs) {
    var found = links(ope).filter(function (u) {
      return needs.every(function (name) { return u.searchParams.get(name); });
    })[0];
    return found ? found.href : null;
  }

  function put(input, value) {
    input.value = value;
    input.dispatchEvent(new Event('input', { bubbles: true }));
    input.dispatchEvent(new Event('change', { bubbles: true }));
  }

  window.CardEditorNeuron = {
    probe: function () {
      var kind = page();
      var report = {
        page: kind,
        english: /^en\b/i.test(document.documentElement.lang || ''),
        signedIn: document.getElementById('logout') ? true
          : document.getElementById('login') ? false : null,
        next: null
      };
      if (kind === 'home') report.next = first('4', ['cgid']);
      if (kind === 'added') report.next = first('2', ['dno']);
      if (kind === 'list') {
        report.next = first('6', ['cgid', 'dno']);
        // The decks on the list: every deck link but the new-deck one.
        report.top = links('1').concat(links('2')).reduce(function (top, u) {
          var dno = Number(u.searchParams.get('dno'));
          return Number.isInteger(dno) && dno > top ? dno : top;
        }, 0);
      }
      return report;
    },

    fill: function (deck) {
      var name = document.getElementById('dnm');
      if (!name) return { ok: false, reason: 'The deck form has no field for the deck name.' };
      var rows = {};
      for (var g = 0; g < GROUPS.length; g++) {
        var group = GROUPS[g][0], cards = deck[group] || [];
        rows[group] = document.querySelectorAll('#' + group + '_list tr');
        if (rows[group].length < cards.length) {
          return { ok: false, reason: 'The deck form has ' + rows[group].length + ' ' + GROUPS[g][1]
            + ' rows, fewer than the deck\'s ' + cards.length + ' cards.' };
        }
      }
      put(name, deck.name);
      GROUPS.forEach(function (entry) {
        var cards = deck[entry[0]] || [];
        Array.prototype.forEach.call(rows[entry[0]], function (row, i) {
          var card = cards[i];
          put(row.querySelector('.cid'), card ? card.cid : '');
          put(row.querySelector('.name'), card ? card.name : '');
          put(row.querySelector('.num'), card ? String(card.count) : '');
        });
      });
      return { ok: true };
    }
  };
})();
