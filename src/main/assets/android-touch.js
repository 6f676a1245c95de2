// Bundled by the app and loaded after android-compat.js: inside this app every touch belongs to
// the game, so touches beside the canvas neither scroll nor zoom the page.
document.addEventListener('touchstart', function (event) {
    event.preventDefault();
}, {passive: false});
