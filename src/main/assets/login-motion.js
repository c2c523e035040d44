// window.GTXLoginMotion plays the first-run welcome over the page. The shell sets
// __gtxWelcomeActive, __gtxWelcomeReduced and __gtxWelcomeNonce before each call.
(function () {
  var style = document.createElement('style');
  style.textContent = window.__gtxLoginMotionCSS || '';
  (document.head || document.documentElement).appendChild(style);
  var intro = null;
  var timer = 0;

  function remove() {
    clearTimeout(timer);
    if (intro) intro.remove();
    intro = null;
  }

  window.GTXLoginMotion = {
    startIntro: function () {
      if (intro || !window.__gtxWelcomeActive) return;
      var reduced = window.__gtxWelcomeReduced === true;
      intro = document.createElement('div');
      intro.className = 'gtx-login-motion' + (reduced ? ' gtx-reduced' : '');
      intro.innerHTML = '<div class="gtx-login-mark"></div>' +
        '<div class="gtx-login-text">欢迎使用 CalmeRia 工作台</div>';
      document.body.appendChild(intro);
      timer = setTimeout(function () {
        if (!intro || !window.__gtxWelcomeActive || !window.GTXAndroid) return;
        window.GTXAndroid.postMessage(JSON.stringify({ channel: 'gtx-shell',
          action: 'welcome-complete', nonce: window.__gtxWelcomeNonce }));
      }, reduced ? 600 : 2400);
    },

    acknowledge: function () {
      if (!intro) return;
      var leaving = intro;
      intro = null;
      clearTimeout(timer);
      leaving.classList.add('gtx-leaving');
      setTimeout(function () { leaving.remove(); }, 300);
    },

    cancelIntro: remove
  };
})();
