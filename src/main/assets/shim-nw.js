// Bundled by the app and loaded first, before the engine: stands in for the save folder that
// nw.js gave the desktop build. The saves the app found in www/save/ go into localStorage under
// the engine's web storage keys.
(function () {
    if (!window.Android) return;
    var saves = JSON.parse(window.Android.pendingSaves());
    for (var name in saves) {
        var key = name === 'global' ? 'RPG Global'
            : name === 'config' ? 'RPG Config' : 'RPG File' + name.substring('file'.length);
        localStorage.setItem(key, saves[name]);
    }
})();
