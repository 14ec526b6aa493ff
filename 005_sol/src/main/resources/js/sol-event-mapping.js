/*
 * Event mappings (context cwx.sol.event.mapping): lists them from GET sol-intern/eventmappings, creates
 * (POST sol-intern/eventmapping), edits (GET and PUT sol-intern/eventmapping/{id}) and deletes
 * (DELETE sol-intern/eventmapping/{id}). The operation schemes
 * come from GET sol-intern/mappings, the account ids offered from GET sol/accounts.
 */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var body = document.getElementById('cwx-sol-event-mappings').tBodies[0];
        var form = document.getElementById('cwx-sol-event-mapping-form');
        var title = document.getElementById('cwx-sol-event-mapping-form-title');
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
                    var actions = sol.cell(row, sol.button('Edit', function () {
                        sol.intern('GET', 'eventmapping/' + mapping.id).then(function (data) {
                            sol.clearErrors();
                            data.solOperationPattern = data.operationPattern;
                            data.modus = form.elements.modus.value;
                            sol.fill(form, data);
                            title.textContent = 'Edit event mapping ' + mapping.id;
                        }, sol.showError);
                    }));
                    actions.appendChild(sol.button('Delete', function () {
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

        sol.editForm(form, title, 'Create event mapping', function (id, data) {
            if (id) {
                // the update reads the operation as operationPattern and the scheme id as text
                return sol.intern('PUT', 'eventmapping/' + id, { accountId: data.accountId, event: data.event,
                    operationPattern: data.solOperationPattern, solMappingId: data.solMappingId });
            }
            data.solMappingId = data.solMappingId ? parseInt(data.solMappingId, 10) : null;
            return sol.intern('POST', 'eventmapping', data);
        }, function () {
            form.reset();
            load();
        });
    });
}());
