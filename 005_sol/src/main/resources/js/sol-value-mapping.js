/*
 * Value mappings of a mapping entry (context cwx.sol.value.mapping): lists them from
 * GET sol-intern/value-mapping/{mappingEntryId}/all, creates (POST .../entry), edits (GET and PUT .../entry/{id})
 * and deletes (DELETE .../entry/{id}).
 */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var table = document.getElementById('cwx-sol-value-mappings');
        var form = document.getElementById('cwx-sol-value-form');
        var title = document.getElementById('cwx-sol-value-form-title');
        var entryId = table.getAttribute('data-mapping-entry-id');
        var base = 'value-mapping/' + entryId + '/entry';
        var body = table.tBodies[0];

        function load() {
            sol.intern('GET', 'value-mapping/' + entryId + '/all').then(function (list) {
                body.textContent = '';
                (list || []).forEach(function (mapping) {
                    var row = body.insertRow();
                    row.setAttribute('data-value-mapping-id', mapping.id);
                    sol.cell(row, mapping.id);
                    sol.cell(row, mapping.field);
                    sol.cell(row, mapping.sourceValue);
                    sol.cell(row, mapping.targetValue);
                    var actions = sol.cell(row, sol.button('Edit', function () {
                        sol.intern('GET', base + '/' + mapping.id).then(function (data) {
                            sol.clearErrors();
                            sol.fill(form, data);
                            title.textContent = 'Edit value mapping ' + mapping.id;
                        }, sol.showError);
                    }));
                    actions.appendChild(sol.button('Delete', function () {
                        if (window.confirm('Delete value mapping ' + mapping.id + '?')) {
                            sol.intern('DELETE', base + '/' + mapping.id).then(load, sol.showError);
                        }
                    }));
                });
            }, sol.showError);
        }

        sol.editForm(form, title, 'Create value mapping', function (id, data) {
            return id ? sol.intern('PUT', base + '/' + id, data) : sol.intern('POST', base, data);
        }, function () {
            form.reset();
            load();
        });

        load();
    });
}());
