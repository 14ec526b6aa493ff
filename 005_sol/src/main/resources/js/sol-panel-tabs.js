/*
 * Panel tabs (context cwx.sol.panel.tabs): lists them from GET sol-intern/paneltabs (only the account's when the
 * page was opened with ?accountId=), creates (POST sol-intern/paneltab), edits (GET and PUT sol-intern/paneltab/{id})
 * and deletes (DELETE sol-intern/paneltab/{id}).
 */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var table = document.getElementById('cwx-sol-panel-tabs');
        var body = table.tBodies[0];
        var accountId = table.getAttribute('data-account-id');
        var form = document.getElementById('cwx-sol-panel-tab-form');
        var title = document.getElementById('cwx-sol-panel-tab-form-title');

        function load() {
            sol.intern('GET', 'paneltabs').then(function (list) {
                body.textContent = '';
                (list || []).filter(function (tab) {
                    return !accountId || tab.accountId === accountId;
                }).forEach(function (tab) {
                    var row = body.insertRow();
                    row.setAttribute('data-panel-tab-id', tab.id);
                    sol.cell(row, tab.id);
                    sol.cell(row, tab.accountId);
                    sol.cell(row, tab.projectKey);
                    sol.cell(row, tab.issueTypeId);
                    sol.cell(row, tab.tabName);
                    sol.cell(row, tab.weight);
                    sol.cell(row, tab.callType);
                    sol.cell(row, tab.path);
                    var config = document.createElement('pre');
                    config.textContent = tab.extendedConfig || '';
                    sol.cell(row, config);
                    var actions = sol.cell(row, sol.button('Edit', function () {
                        sol.intern('GET', 'paneltab/' + tab.id).then(function (data) {
                            sol.clearErrors();
                            sol.fill(form, data);
                            title.textContent = 'Edit panel tab ' + tab.id;
                        }, sol.showError);
                    }));
                    actions.appendChild(sol.button('Delete', function () {
                        if (window.confirm('Delete panel tab ' + tab.id + '?')) {
                            sol.intern('DELETE', 'paneltab/' + tab.id).then(load, sol.showError);
                        }
                    }));
                });
            }, sol.showError);
        }

        sol.editForm(form, title, 'Create panel tab', function (id, data) {
            if (id) {
                // the update reads every value as text, the weight too
                return sol.intern('PUT', 'paneltab/' + id, data);
            }
            data.weight = data.weight === '' ? null : parseInt(data.weight, 10);
            return sol.intern('POST', 'paneltab', data);
        }, function () {
            form.reset();
            load();
        });

        load();
    });
}());
