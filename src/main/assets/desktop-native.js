// The workbench page's calls into the shell: one promise method for each bridge action, and
// opening a URL in the system browser.
(function () {
  var media = window.GTXNativeMedia;
  if (!media || media.openLink) return;
  ['openLink', 'pickImages', 'saveImage', 'storageGet', 'storageSet', 'storageRemove',
    'storageKeys', 'storageClear', 'notify', 'notificationStatus',
    'requestNotificationPermission', 'openNotificationSettings', 'cancelNotification'
  ].forEach(function (action) {
    media[action] = function (payload, onProgress) {
      return media._call(action, payload, onProgress);
    };
  });
  media.openSystemBrowser = function (url) {
    if (window.GTXAndroid) {
      window.GTXAndroid.postMessage(JSON.stringify(
        { channel: 'gtx-shell', action: 'system-browser', url: String(url) }));
    }
  };
})();
