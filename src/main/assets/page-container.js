// window.GTXPageContainer shows the site's internal pages in layers over the workbench.
(function () {
  if (window.GTXPageContainer) return;
  var layers = [];
  var bar = null;
  var hideBar = 0;

  function post(message) {
    if (window.GTXAndroid) window.GTXAndroid.postMessage(JSON.stringify(message));
  }

  // A link that a layer hands up: the shell opens internal pages in a new layer and other pages
  // in the in-app browser.
  window.addEventListener('message', function (event) {
    var data = event.data;
    if (data && data.channel === 'gtx-page-link' && typeof data.url === 'string') {
      post({ channel: 'gtx-shell', action: 'external-page', url: data.url });
    }
  });

  window.GTXPageContainer = {
    open: function (url) {
      var layer = document.createElement('div');
      layer.className = 'gtx-page-layer';
      layer.style.cssText = 'position:fixed;inset:0;z-index:2147483000;background:#f4f7fc;';
      var frame = document.createElement('iframe');
      frame.style.cssText = 'border:0;width:100%;height:100%;display:block;';
      // Where document-start scripts did not reach the frame, the child script runs here.
      frame.addEventListener('load', function () {
        try {
          var child = frame.contentWindow;
          if (!child.__gtxPageChild && window.__gtxChildSource) child.eval(window.__gtxChildSource);
        } catch (error) {
          // A frame of another origin cannot be reached.
        }
      });
      frame.src = url;
      layer.appendChild(frame);
      document.body.appendChild(layer);
      layers.push(layer);
    },

    back: function () {
      var layer = layers.pop();
      if (!layer) return false;
      layer.remove();
      return true;
    },

    progress: function (value) {
      if (!bar) {
        bar = document.createElement('div');
        bar.className = 'gtx-page-progress';
        bar.style.cssText = 'position:fixed;left:0;top:0;height:2px;z-index:2147483600;' +
          'background:#436bf5;transition:width .08s linear;';
        document.body.appendChild(bar);
      }
      clearTimeout(hideBar);
      bar.style.display = 'block';
      bar.style.width = Math.max(0, Math.min(95, Number(value) || 0)) + '%';
      if (value >= 95) hideBar = setTimeout(function () { bar.style.display = 'none'; }, 200);
    }
  };
})();
