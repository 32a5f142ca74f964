/*
 * The extension runtime. MainActivity runs it in every finished DuelingBook page, then calls
 * inject() with Extensions.forPage's definitions and Extensions.BASE. It defines
 * window.__pelralinExt once per page: inject() puts each extension into the page (its css as
 * stylesheet links, its background script once, then its content script, all served under BASE),
 * the scripts that Extensions.file builds call api(id, kind) for their chrome object and
 * fetchFor(id) for their fetch, and the app hands fetch answers back through fetched(). The app's
 * bridge, window.PelralinBridge, keeps storage, clears a delivered install or update reason and
 * makes the network requests.
 */
(function () {
  'use strict';
  if (window.__pelralinExt) return;
  var bridge = window.PelralinBridge;
  var base = '';
  var defs = {};
  var events = {};
  var pending = {};
  var requests = 0;
  // The one tab there is: this page.
  var TAB = 1;

  function event(key) {
    var list = events[key] || (events[key] = []);
    return {
      addListener: function (fn) { if (list.indexOf(fn) < 0) list.push(fn); },
      removeListener: function (fn) { var i = list.indexOf(fn); if (i >= 0) list.splice(i, 1); },
      hasListener: function (fn) { return list.indexOf(fn) >= 0; },
      hasListeners: function () { return list.length > 0; }
    };
  }

  function fire(key, args) {
    (events[key] || []).slice().forEach(function (fn) {
      try { fn.apply(null, args); } catch (e) { console.error(e); }
    });
  }

  // Callbacks and promises both: with a callback the result goes to it, else the promise returns.
  function settle(promise, callback, runtime) {
    if (typeof callback !== 'function') return promise;
    promise.then(function (value) { callback(value); }, function (error) {
      runtime.lastError = { message: String(error && error.message || error) };
      try { callback(); } finally { runtime.lastError = undefined; }
    });
  }

  // The last argument when it is a function, as chrome's calls take their callback.
  function callbackOf(args) {
    return typeof args[args.length - 1] === 'function' ? args[args.length - 1] : undefined;
  }

  // Hands a message to the listeners of one side (background or content) of an extension.
  function deliver(id, to, message, sender) {
    return new Promise(function (resolve) {
      setTimeout(function () {
        var done = false, wait = false;
        function respond(value) { if (!done) { done = true; resolve(value); } }
        (events[id + ' message ' + to] || []).slice().forEach(function (fn) {
          try {
            var r = fn(message, sender, respond);
            if (r === true) wait = true;
            else if (r && typeof r.then === 'function') { wait = true; r.then(respond); }
          } catch (e) { console.error(e); }
        });
        if (!wait) respond(undefined);
      }, 0);
    });
  }

  // chrome.storage.local or .sync of one extension, over the bridge's JSON for that area.
  function area(id, name, runtime) {
    function read() {
      try { return JSON.parse(bridge.storage(id, name)) || {}; } catch (e) { return {}; }
    }
    function write(items, changes) {
      bridge.setStorage(id, name, JSON.stringify(items));
      if (Object.keys(changes).length === 0) return;
      setTimeout(function () {
        fire(id + ' storage', [changes, name]);
        fire(id + ' storage ' + name, [changes]);
      }, 0);
    }
    function done(callback) { return settle(Promise.resolve(), callback, runtime); }
    return {
      get: function (keys, callback) {
        if (typeof keys === 'function') { callback = keys; keys = null; }
        var items = read(), out = {};
        if (keys == null) out = items;
        else if (typeof keys === 'string' || Array.isArray(keys)) {
          [].concat(keys).forEach(function (k) { if (k in items) out[k] = items[k]; });
        } else {
          Object.keys(keys).forEach(function (k) { out[k] = k in items ? items[k] : keys[k]; });
        }
        return settle(Promise.resolve(out), callback, runtime);
      },
      set: function (values, callback) {
        var items = read(), changes = {};
        Object.keys(values || {}).forEach(function (k) {
          changes[k] = { oldValue: items[k], newValue: values[k] };
          items[k] = values[k];
        });
        write(items, changes);
        return done(callback);
      },
      remove: function (keys, callback) {
        var items = read(), changes = {};
        [].concat(keys).forEach(function (k) {
          if (k in items) { changes[k] = { oldValue: items[k] }; delete items[k]; }
        });
        write(items, changes);
        return done(callback);
      },
      clear: function (callback) {
        var items = read(), changes = {};
        Object.keys(items).forEach(function (k) { changes[k] = { oldValue: items[k] }; });
        write({}, changes);
        return done(callback);
      },
      onChanged: event(id + ' storage ' + name)
    };
  }

  // Gives an extension's delivered reason: install or update once, startup once per run.
  function start(def) {
    if (def.reason === 'install' || def.reason === 'update') {
      fire(def.id + ' installed', [{ reason: def.reason }]);
      bridge.installed(def.id);
    } else if (def.reason === 'startup') {
      fire(def.id + ' startup', []);
    }
  }

  function add(element) { (document.head || document.documentElement).appendChild(element); }

  function toBase64(buffer) {
    var bytes = new Uint8Array(buffer), text = '';
    for (var i = 0; i < bytes.length; i++) text += String.fromCharCode(bytes[i]);
    return btoa(text);
  }

  function fromBase64(text) {
    var raw = atob(text || ''), bytes = new Uint8Array(raw.length);
    for (var i = 0; i < raw.length; i++) bytes[i] = raw.charCodeAt(i);
    return bytes;
  }

  window.__pelralinExt = {
    inject: function (list, address) {
      base = address;
      (list || []).forEach(function (def) {
        if (defs[def.id]) return;
        defs[def.id] = def;
        (def.css || []).forEach(function (href) {
          var link = document.createElement('link');
          link.rel = 'stylesheet';
          link.href = href;
          add(link);
        });
        var scripts = [def.background, def.content].filter(Boolean);
        var left = scripts.length;
        if (left === 0) start(def);
        scripts.forEach(function (src) {
          var script = document.createElement('script');
          // In order: the background script runs before the content script.
          script.async = false;
          script.src = src;
          script.onload = script.onerror = function () { if (--left === 0) start(def); };
          add(script);
        });
      });
    },

    api: function (id, kind) {
      var def = defs[id] || { id: id, manifest: {}, messages: {} };
      var other = kind === 'background' ? 'content' : 'background';
      var sender = { id: id, url: location.href, tab: { id: TAB, url: location.href } };
      var runtime = {
        id: id,
        lastError: undefined,
        getURL: function (path) { return base + id + '/' + String(path).replace(/^\/+/, ''); },
        getManifest: function () { return def.manifest; },
        sendMessage: function (message) {
          return settle(deliver(id, other, message, sender), callbackOf(arguments), runtime);
        },
        onMessage: event(id + ' message ' + kind),
        onInstalled: event(id + ' installed'),
        onStartup: event(id + ' startup')
      };
      return {
        runtime: runtime,
        storage: {
          local: area(id, 'local', runtime),
          sync: area(id, 'sync', runtime),
          onChanged: event(id + ' storage')
        },
        i18n: {
          getMessage: function (name, substitutions) {
            var messages = def.messages || {}, entry;
            Object.keys(messages).forEach(function (k) {
              if (!entry && k.toLowerCase() === String(name).toLowerCase()) entry = messages[k];
            });
            if (!entry || typeof entry.message !== 'string') return '';
            var subs = [].concat(substitutions == null ? [] : substitutions);
            var holders = entry.placeholders || {};
            return entry.message.replace(/\$(\w+)\$/g, function (all, holder) {
              var key = Object.keys(holders).filter(function (k) {
                return k.toLowerCase() === holder.toLowerCase();
              })[0];
              return key ? String(holders[key].content) : all;
            }).replace(/\$([1-9])/g, function (all, n) {
              return subs[n - 1] == null ? '' : String(subs[n - 1]);
            }).replace(/\$\$/g, '$');
          },
          getUILanguage: function () { return navigator.language; }
        },
        tabs: {
          query: function (info, callback) {
            var tab = { id: TAB, index: 0, windowId: 1, active: true, highlighted: true,
              url: location.href, title: document.title };
            return settle(Promise.resolve([tab]), callback, runtime);
          },
          sendMessage: function (tabId, message) {
            return settle(deliver(id, 'content', message, { id: id }), callbackOf(arguments),
              runtime);
          }
        }
      };
    },

    fetchFor: function (id) {
      return function (input, init) {
        init = init || {};
        var request = input && typeof input === 'object' && 'url' in input ? input : null;
        var url = new URL(request ? request.url : String(input), location.href).href;
        var method = String(init.method || (request && request.method) || 'GET').toUpperCase();
        var headers = [];
        new Headers(init.headers || (request && request.headers) || {})
          .forEach(function (value, name) { headers.push([name, value]); });
        var body = init.body == null ? request : new Response(init.body);
        var type = body && body.headers.get('content-type');
        if (type && !headers.some(function (h) { return h[0] === 'content-type'; })) {
          headers.push(['content-type', type]);
        }
        return (body ? body.arrayBuffer() : Promise.resolve(new ArrayBuffer(0)))
          .then(function (buffer) {
            return new Promise(function (resolve, reject) {
              var n = ++requests;
              pending[n] = { resolve: resolve, reject: reject };
              bridge.fetch(id, JSON.stringify({ url: url, method: method, headers: headers,
                body: toBase64(buffer) }), n);
            });
          });
      };
    },

    // The app's answer to request n: Extensions.fetch's JSON.
    fetched: function (n, answer) {
      var p = pending[n];
      if (!p) return;
      delete pending[n];
      if (!answer.ok) { p.reject(new TypeError(answer.error)); return; }
      var empty = [101, 204, 205, 304].indexOf(answer.status) >= 0;
      var response = new Response(empty ? null : fromBase64(answer.body), {
        status: answer.status, statusText: answer.statusText, headers: answer.headers });
      Object.defineProperty(response, 'url', { value: answer.url });
      p.resolve(response);
    }
  };
})();
