// Page end of the native bridge, version 2. Calls go to native code as JSON text through
// window.GTXAndroid; the answers come back through _connect, _event and _receive.
(function () {
  // Run again in the same document, it says hello again with the same page id, so a shell that
  // reset its session hands a new one to _connect.
  if (window.GTXNativeMedia) {
    post({ channel: 'gtx-media-v2', action: 'hello', pageId: window.GTXNativeMedia.pageId });
    return;
  }
  var session = '';
  var last = 0;
  var calls = {};
  var queued = [];

  function post(message) {
    if (window.GTXAndroid) window.GTXAndroid.postMessage(JSON.stringify(message));
  }

  function send(call) {
    post({ channel: 'gtx-media-v2', action: call.action, pageId: media.pageId,
      session: session, id: call.id, payload: call.payload });
  }

  var media = {
    version: 2,
    pageId: 'page-' + Date.now().toString(36) + '-' + Math.random().toString(36).slice(2, 10),
    capabilities: {},

    _connect: function (value, capabilities) {
      session = value;
      media.capabilities = capabilities || {};
      var waiting = queued;
      queued = [];
      waiting.forEach(send);
    },

    // Returns a Promise for the call's value; onProgress, when given, gets each progress text.
    _call: function (action, payload, onProgress) {
      return new Promise(function (resolve, reject) {
        var call = { action: action, payload: payload || {}, id: String(++last), parts: [],
          resolve: resolve, reject: reject, progress: onProgress };
        calls[call.id] = call;
        // Calls made before the shell answered hello wait for the session.
        if (session) send(call);
        else queued.push(call);
      });
    },

    _event: function (value, pageId, id, message) {
      var call = value === session && pageId === media.pageId && calls[id];
      if (call && typeof call.progress === 'function') call.progress(message);
    },

    _receive: function (value, pageId, id, index, slice, done) {
      var call = value === session && pageId === media.pageId && calls[id];
      if (!call) return;
      call.parts[index] = slice;
      if (!done) return;
      delete calls[id];
      var result;
      try {
        result = JSON.parse(call.parts.join(''));
      } catch (error) {
        call.reject(error);
        return;
      }
      if ('error' in result) {
        var failure = new Error(result.error);
        failure.code = result.code;
        call.reject(failure);
      } else {
        call.resolve(result.value);
      }
    }
  };

  window.GTXNativeMedia = media;
  post({ channel: 'gtx-media-v2', action: 'hello', pageId: media.pageId });
})();
