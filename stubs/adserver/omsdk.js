/* Stand-in for the OM SDK's service script that the ad server serves: the OM SDK is not served
   here. It only marks that OM is present. */
(function (w) {
    w.omidBridge = w.omidBridge || { version: "stand-in server", events: [] };
})(window);
