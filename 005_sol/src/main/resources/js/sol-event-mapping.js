/*
 * Event mappings (context cwx.sol.event.mapping): lists them from GET sol-intern/eventmappings, creates
 * (POST sol-intern/eventmapping) and deletes (DELETE sol-intern/eventmapping/{id}). The operation schemes
 * come from GET sol-intern/mappings, the account ids offered from GET sol/accounts.
 */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var body = document.getElementById('cwx-sol-event-mappings').tBodies[0];
        var form = document.getElementById('cwx-sol-event-mapping-form');
        var schemes = document.getElementById('solMappingId');
        var names = {};

        function load() {
            sol.intern('GET', 'eventmappings').then(function (list) {
                body.textContent = '';
                (list || []).forEach(function (mapping) {
                    var row = body.insertRow();
                    row.setAttribute('data-event-mapping-id', mapping.id);
                    sol.cell(row, mapping.id);
                    sol.cell(row, mapping.accountId);
                    sol.cell(row, mapping.event);
                    sol.cell(row, mapping.operationPattern);
                    sol.cell(row, (names[mapping.solMappingId] || '') + ' (id:' + mapping.solMappingId + ')');
                    sol.cell(row, sol.button('Delete', function () {
                        if (window.confirm('Delete event mapping ' + mapping.id + '?')) {
                            sol.intern('DELETE', 'eventmapping/' + mapping.id).then(load, sol.showError);
                        }
                    }));
                });
            }, sol.showError);
        }

        sol.rest('GET', 'sol/accounts').then(function (accounts) {
            var list = document.getElementById('cwx-sol-account-ids');
            (accounts || []).forEach(function (account) {
                var option = document.createElement('option');
                option.value = account.accountId;
                list.appendChild(option);
            });
        }, function () {
            // the account id can still be typed
        });

        sol.intern('GET', 'mappings').then(function (mappings) {
            (mappings || []).forEach(function (mapping) {
                names[mapping.id] = mapping.name;
                var option = document.createElement('option');
                option.value = mapping.id;
                option.textContent = mapping.name + ' (' + mapping.operationType + ', id:' + mapping.id + ')';
                schemes.appendChild(option);
            });
        }, sol.showError).then(load);

        form.addEventListener('submit', function (event) {
            event.preventDefault();
            var data = sol.values(form);
            data.solMappingId = data.solMappingId ? parseInt(data.solMappingId, 10) : null;
            sol.intern('POST', 'eventmapping', data).then(function () {
                sol.clearErrors();
                form.reset();
                load();
            }, sol.showError);
        });
    });
}());
