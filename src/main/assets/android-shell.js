// Injected into the toolbox page by MainActivity.readShellScript: the page-side half of the
// Android shell. It takes the native port that attachNativePort posts, sends the messages
// that WebMessageHandler reads and hands its replies on to the page.
(function () {
  if (window.SelviVanAndroidShell) return true;
  var port = null;
  function send(message) {
    if (port) port.postMessage(JSON.stringify(message));
  }
  window.addEventListener('message', function (event) {
    if (event.data !== 'selvivan-native-port' || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    // Each reply from the app, such as {"type":"clipboardSaved"}, reaches the page as a window event.
    port.onmessage = function (reply) {
      window.dispatchEvent(new CustomEvent('selvivan-native', { detail: reply.data }));
    };
  });
  window.SelviVanAndroidShell = {
    menuOpen: false,
    copyText: function (text) {
      send({ type: 'copyText', text: String(text) });
    },
    saveBlob: function (url, name) {
      fetch(url).then(function (response) { return response.blob(); }).then(function (blob) {
        var reader = new FileReader();
        reader.onload = function () {
          var dataUrl = String(reader.result);
          send({ type: 'saveBlob', name: name, mime: blob.type || 'application/octet-stream',
            data: dataUrl.substring(dataUrl.indexOf(',') + 1) });
        };
        reader.readAsDataURL(blob);
      });
    },
    toggleMenu: function () {
      this.menuOpen = !this.menuOpen;
      document.documentElement.classList.toggle('selvivan-menu-open', this.menuOpen);
      window.dispatchEvent(new CustomEvent('selvivan-menu', { detail: this.menuOpen }));
    },
    // Back closes the open menu first; false lets the app go back in history.
    handleBack: function () {
      if (!this.menuOpen) return false;
      this.toggleMenu();
      return true;
    }
  };
  return true;
})();
