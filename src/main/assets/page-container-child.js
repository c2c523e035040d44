// Runs in every frame. In a frame, link navigations are handed to the top window, which decides
// where they open; in the top frame it does nothing.
(function () {
  if (window.top === window || window.__gtxPageChild) return;
  window.__gtxPageChild = true;
  document.addEventListener('click', function (event) {
    var link = event.target && event.target.closest && event.target.closest('a[href]');
    if (!link || event.defaultPrevented || !/^https?:$/.test(link.protocol)) return;
    if (link.href.split('#')[0] === location.href.split('#')[0] && link.hash) return;
    event.preventDefault();
    window.top.postMessage({ channel: 'gtx-page-link', url: link.href }, '*');
  }, true);
})();
