/* Event handler form (context cwx.sol.handler.management): "Format JSON" indents the body when it parses. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var format = document.getElementById('cwx-sol-handler-format');
        var body = document.getElementById('body');
        if (!format || !body) {
            return;
        }
        format.addEventListener('click', function () {
            try {
                body.value = JSON.stringify(JSON.parse(body.value), null, 4);
                sol.message('');
            } catch (e) {
                sol.message('The body is not valid JSON: ' + e.message);
            }
        });
    });
}());
