/*
 * Holds the mraid.js source as one string whose lines are joined with newlines, ending in one. The
 * script keeps a page state, fires ready and stateChange to listeners registered through mraid,
 * and sends every call to the native bridge as a message type, a name and JSON data. Calls that
 * need an answer (storage get and fetch) carry a callbackId, and the native side answers by
 * calling richie._callback with that id.
 */
package fi.selbenix.ads;

/**
 * mraid.js: the script that ad and paywall pages load to talk to the app. It defines window.mraid
 * (the MRAID calls the app supports) and window.richie, and sends everything to the native side
 * as RichieAndroidJSI.postMessage(type, name, json), which MraidWebViewWrapper handles. Answers
 * come back through richie._callback(id, result).
 */
final class MraidScript {
    /**
     * Never instantiated; only the constant is used.
     */
    private MraidScript() {
    }

    /**
     * The _richie mark makes a second load of the script do nothing. State starts at 'loading' and
     * becomes 'default' once the DOM is ready, or on the next tick if it already is; it becomes
     * 'hidden' after close, and ready fires only once. Callback ids count up from 1 as strings, so
     * the first request gets "1", and each callback is deleted when it is answered. Without
     * RichieAndroidJSI, messages are dropped. Listener lists are copied before firing, so a
     * listener that removes itself doesn't cause another to be skipped.
     */
    static final String SOURCE = String.join("\n",
            "(function () {",
            "  if (window.mraid && window.mraid._richie) { return; }",
            "  var callbacks = {};",
            "  var nextCallbackId = 1;",
            "  function send(type, name, data) {",
            "    var bridge = window.RichieAndroidJSI;",
            "    if (bridge) { bridge.postMessage(type, name, JSON.stringify(data || {})); }",
            "  }",
            "  function request(type, name, data, callback) {",
            "    var id = String(nextCallbackId++);",
            "    callbacks[id] = callback || function () {};",
            "    data.callbackId = id;",
            "    send(type, name, data);",
            "  }",
            "  var listeners = {};",
            "  var state = 'loading';",
            "  function fire(event, args) {",
            "    (listeners[event] || []).slice().forEach(function (listener) { listener.apply(null, args || []); });",
            "  }",
            "  window.mraid = {",
            "    _richie: true,",
            "    getVersion: function () { return '2.0'; },",
            "    getState: function () { return state; },",
            "    isViewable: function () { return state !== 'hidden'; },",
            "    addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },",
            "    removeEventListener: function (event, listener) {",
            "      listeners[event] = (listeners[event] || []).filter(function (l) { return l !== listener; });",
            "    },",
            "    open: function (url) { send('mraid', 'open', { url: url }); },",
            "    close: function () { state = 'hidden'; send('mraid', 'close'); fire('stateChange', [state]); }",
            "  };",
            "  var richie = window.richie = window.richie || {};",
            "  richie.triggerAnalyticsEvent = function (name, params) {",
            "    send('event', 'richie.triggerAnalyticsEvent', { payload: { name: name, params: params || {} } });",
            "  };",
            "  richie.openSignIn = function () { send('mraid', 'openSignIn'); };",
            "  richie.setSwipingEnabled = function (enabled) { send('mraid', 'setSwipingEnabled', { enabled: !!enabled }); };",
            "  richie.setConsent = function (consent) { send('mraid', 'setConsent', { consent: consent }); };",
            "  richie.storage = {",
            "    get: function (key, callback) { request('storage', 'get', { key: key }, callback); },",
            "    set: function (key, value) { send('storage', 'set', { key: key, value: value }); },",
            "    remove: function (key) { send('storage', 'remove', { key: key }); }",
            "  };",
            "  richie.fetch = function (url, callback) { request('fetch', 'GET', { url: url }, callback); };",
            "  richie._callback = function (id, result) {",
            "    var callback = callbacks[id];",
            "    delete callbacks[id];",
            "    if (callback) { callback(result); }",
            "  };",
            "  function ready() {",
            "    if (state !== 'loading') { return; }",
            "    state = 'default';",
            "    fire('ready');",
            "    fire('stateChange', [state]);",
            "  }",
            "  if (document.readyState === 'loading') { document.addEventListener('DOMContentLoaded', ready); } else { setTimeout(ready, 0); }",
            "})();",
            "");
}
