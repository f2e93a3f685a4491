/* Stand-in for the OM SDK's service script, bundled as the fallback when the script server
   can't be reached: the real script is not served here. It only marks that OM is present. */
(function (w) {
    w.omidBridge = w.omidBridge || { version: "stand-in", events: [] };
})(window);
