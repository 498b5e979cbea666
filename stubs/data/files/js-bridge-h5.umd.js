/* The ad JS bridge as the bridge host serves it (stub data): the same script as the SDK's bundled copy. */
(function (root, factory) {
  if (typeof define === 'function' && define.amd) {
    define([], factory);
  } else if (typeof module === 'object' && module.exports) {
    module.exports = factory();
  } else {
    root.KlevinJavascriptBridge = factory();
  }
}(typeof self !== 'undefined' ? self : this, function () {
  var handlers = {};
  var callbacks = {};
  var uniqueId = 0;

  function send(message) {
    window.KlevinJavaBridge.postMessage(JSON.stringify(message));
  }

  function registerHandler(handlerName, handler) {
    handlers[handlerName] = handler;
  }

  function callHandler(handlerName, data, responseCallback) {
    var message = { handlerName: handlerName, data: data };
    if (responseCallback) {
      var callbackId = 'js_cb_' + (++uniqueId);
      callbacks[callbackId] = responseCallback;
      message.callbackId = callbackId;
    }
    send(message);
  }

  function _handleMessageFromJava(message) {
    if (typeof message === 'string') {
      message = JSON.parse(message);
    }
    if (message.responseId) {
      var callback = callbacks[message.responseId];
      if (callback) {
        delete callbacks[message.responseId];
        callback(message.responseData);
      }
      return;
    }
    var reply;
    if (message.callbackId) {
      var callbackId = message.callbackId;
      reply = function (responseData) {
        send({ responseId: callbackId, responseData: responseData });
      };
    }
    var handler = handlers[message.handlerName];
    if (handler) {
      handler(message.data, reply);
    }
  }

  return {
    registerHandler: registerHandler,
    callHandler: callHandler,
    _handleMessageFromJava: _handleMessageFromJava
  };
}));
