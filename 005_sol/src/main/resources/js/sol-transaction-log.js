/* Transaction log (context cwx.sol.transaction.log): "Clear" empties the filter and shows the first page. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var clear = document.getElementById('cwx-sol-log-filter-clear');
        var form = document.getElementById('cwx-sol-log-filter');
        if (!clear || !form) {
            return;
        }
        clear.addEventListener('click', function () {
            Array.prototype.forEach.call(form.querySelectorAll('input'), function (input) {
                input.value = '';
            });
            form.submit();
        });
    });
}());
