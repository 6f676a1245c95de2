// Bundled by the app and loaded after js/main.js: the desktop build ships .ogg audio and .webm
// video, while on a phone the engine asks for .m4a and .mp4. Each keeps the desktop file where
// the WebView plays it.
(function () {
    var audioFileExt = AudioManager.audioFileExt;
    AudioManager.audioFileExt = function () {
        return WebAudio.canPlayOgg() ? '.ogg' : audioFileExt.call(this);
    };
    var videoFileExt = Game_Interpreter.prototype.videoFileExt;
    Game_Interpreter.prototype.videoFileExt = function () {
        return Graphics.canPlayVideoType('video/webm') ? '.webm' : videoFileExt.call(this);
    };
})();
