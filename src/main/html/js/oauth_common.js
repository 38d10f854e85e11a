/* Run by the SoundTouch app in each page of its OAuth window once the page has loaded. */
(function () { window.soundtouchOAuth = true; })();
