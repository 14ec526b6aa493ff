/* Admin tools (context cwx.sol.admin.tools): the data request's payload is used by POST and PUT only, so it is disabled for GET. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var method = document.getElementById('method');
        var payload = document.getElementById('payload');
        if (!method || !payload) {
            return;
        }
        function update() {
            payload.disabled = method.value === 'GET';
        }
        method.addEventListener('change', update);
        update();
    });
}());
