/* Account form (context cwx.sol.account.management): "Test connection" calls sol/test/connection/{accountId}. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var test = document.getElementById('cwx-sol-account-test');
        var result = document.getElementById('cwx-sol-account-test-result');
        if (!test) {
            return;
        }
        test.addEventListener('click', function () {
            result.textContent = 'Testing...';
            sol.rest('GET', 'sol/test/connection/' + encodeURIComponent(test.getAttribute('data-account-id'))).then(function (data) {
                result.textContent = typeof data === 'string' ? data : JSON.stringify(data, null, 4);
            }, function (error) {
                result.textContent = error.message + (error.data ? ': ' + (typeof error.data === 'string' ? error.data : JSON.stringify(error.data, null, 4)) : '');
            });
        });
    });
}());
