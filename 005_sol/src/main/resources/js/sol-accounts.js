/* Accounts page (context cwx.sol.account.settings): deletes an account through sol-intern/delete/account/{accountId}. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        document.querySelectorAll('.cwx-sol-account-delete').forEach(function (element) {
            element.addEventListener('click', function () {
                var accountId = element.getAttribute('data-account-id');
                if (!window.confirm('Delete account ' + accountId + ' and its event handlers?')) {
                    return;
                }
                sol.intern('DELETE', 'delete/account/' + encodeURIComponent(accountId)).then(function () {
                    window.location.reload();
                }, sol.showError);
            });
        });
    });
}());
