/* Stand-in for the MRAID script that the ad server serves: the real one is not served here.
   It keeps the placement type that the SDK hands the page and fires events to listeners. */
(function (w) {
    var listeners = {};
    w.mraid = {
        PLACEMENT_TYPE: { INLINE: "inline", INTERSTITIAL: "interstitial" },
        placementType: "inline",
        setPlacementType: function (type) { this.placementType = type; },
        getPlacementType: function () { return this.placementType; },
        addEventListener: function (event, listener) { (listeners[event] = listeners[event] || []).push(listener); },
        fireEvent: function (event) { (listeners[event] || []).forEach(function (listener) { listener(); }); }
    };
})(window);
