/*
 * Mapping entries of an operation scheme (context cwx.sol.mapping.entries): lists them from
 * GET sol-intern/mapping-entry/{mappingId}/all, creates (POST .../entry), edits (GET and PUT .../entry/{id})
 * and deletes (DELETE .../entry/{id}). On the unified-IDs page (same template and context) it lists
 * GET sol-intern/unifiedId/fields.
 */
(function () {
    'use strict';
    var sol = window.CwxSol;

    function entries(table) {
        var mappingId = table.getAttribute('data-mapping-id');
        var body = table.tBodies[0];
        var form = document.getElementById('cwx-sol-entry-form');
        var title = document.getElementById('cwx-sol-entry-form-title');
        var base = 'mapping-entry/' + mappingId + '/entry';
        var valuesUrl = sol.basePath() + '/plugins/servlet/cwx-sol/mapping/values?mappingEntryId=';

        function load() {
            sol.intern('GET', 'mapping-entry/' + mappingId + '/all').then(function (list) {
                body.textContent = '';
                (list || []).forEach(function (entry) {
                    var row = body.insertRow();
                    row.setAttribute('data-entry-id', entry.id);
                    sol.cell(row, entry.id);
                    sol.cell(row, entry.localId ? entry.localId.displayValue : '');
                    sol.cell(row, entry.interfaceId);
                    sol.cell(row, entry.mappingType);
                    sol.cell(row, entry.info);
                    sol.cell(row, entry.converter);
                    var actions = sol.cell(row, sol.link('Value mappings', valuesUrl + entry.id));
                    actions.appendChild(sol.button('Edit', function () {
                        edit(entry.id);
                    }));
                    actions.appendChild(sol.button('Delete', function () {
                        if (window.confirm('Delete mapping entry ' + entry.id + ' with its value mappings?')) {
                            sol.intern('DELETE', base + '/' + entry.id).then(load, sol.showError);
                        }
                    }));
                });
            }, sol.showError);
        }

        function edit(id) {
            sol.intern('GET', base + '/' + id).then(function (entry) {
                sol.clearErrors();
                entry.localId = entry.localId ? entry.localId.value : '';
                sol.fill(form, entry);
                title.textContent = 'Edit mapping entry ' + id;
            }, sol.showError);
        }

        sol.editForm(form, title, 'Create mapping entry', function (id, data) {
            return id ? sol.intern('PUT', base + '/' + id, data) : sol.intern('POST', base, data);
        }, function () {
            form.reset();
            load();
        });

        load();
    }

    function unifiedFields(table) {
        sol.intern('GET', 'unifiedId/fields').then(function (fields) {
            var body = table.tBodies[0];
            body.textContent = '';
            Object.keys(fields || {}).forEach(function (label) {
                var row = body.insertRow();
                sol.cell(row, label);
                sol.cell(row, fields[label]);
            });
        }, sol.showError);
    }

    sol.ready(function () {
        var table = document.getElementById('cwx-sol-mapping-entries');
        if (table) {
            entries(table);
        }
        var unified = document.getElementById('cwx-sol-unified-fields');
        if (unified) {
            unifiedFields(unified);
        }
    });
}());
