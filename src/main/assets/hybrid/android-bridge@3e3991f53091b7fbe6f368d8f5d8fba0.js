// The page's side of the bridge: calls go to native as prompts marked "hy_bridge".
(function () {
    if (window.HyBridge) {
        return;
    }
    var callbacks = {};
    var handlers = {};
    var lastCallbackId = 0;

    function send(message) {
        prompt(JSON.stringify(message), "hy_bridge");
    }

    window.HyBridge = {
        invoke: function (name, data, callback) {
            var message = {name: name, data: data};
            if (callback) {
                message.callbackId = ++lastCallbackId;
                callbacks[message.callbackId] = callback;
            }
            send(message);
        },
        on: function (name, handler) {
            handlers[name] = handler;
        },
        _receive: function (msg) {
            if (msg.callbackId !== undefined) {
                var callback = callbacks[msg.callbackId];
                delete callbacks[msg.callbackId];
                if (callback) {
                    callback(msg.data);
                }
                return;
            }
            var result = handlers[msg.name](msg.data);
            if (msg.requestId !== undefined) {
                send({responseId: msg.requestId, data: result});
            }
        }
    };
})();
