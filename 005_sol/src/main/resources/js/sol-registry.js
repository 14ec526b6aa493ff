/* Event handler registry (context cwx.sol.handler.settings): deletes a handler through sol/delete/handler/{id}. */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        document.querySelectorAll('.cwx-sol-handler-delete').forEach(function (element) {
            element.addEventListener('click', function () {
                var id = element.getAttribute('data-handler-id');
                if (!window.confirm('Delete event handler ' + id + '?')) {
                    return;
                }
                sol.rest('DELETE', 'sol/delete/handler/' + encodeURIComponent(id)).then(function () {
                    window.location.reload();
                }, sol.showError);
            });
        });
    });
}());
