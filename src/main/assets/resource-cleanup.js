// window.__gtxNativeClearResources(nonce) deletes the page's Cache Storage and unregisters its
// service workers before a new version loads. The shell polls __gtxNativeCacheCleanup and also
// receives a gtx-cache-cleared message.
(function () {
  if (window.__gtxNativeClearResources) return;
  window.__gtxNativeClearResources = function (nonce) {
    var state = { nonce: nonce, done: false, ok: false };
    window.__gtxNativeCacheCleanup = state;
    var jobs = [];
    if (window.caches) {
      jobs.push(caches.keys().then(function (keys) {
        return Promise.all(keys.map(function (key) { return caches.delete(key); }));
      }));
    }
    if (navigator.serviceWorker && navigator.serviceWorker.getRegistrations) {
      jobs.push(navigator.serviceWorker.getRegistrations().then(function (registrations) {
        return Promise.all(registrations.map(function (item) { return item.unregister(); }));
      }));
    }
    return Promise.all(jobs).then(function () { return true; }, function () { return false; })
      .then(function (ok) {
        state.ok = ok;
        state.done = true;
        if (window.GTXAndroid) {
          window.GTXAndroid.postMessage(JSON.stringify(
            { channel: 'gtx-cache-cleared', nonce: nonce, ok: ok }));
        }
        if (!ok) throw new Error('cache cleanup failed');
        return ok;
      });
  };
})();
