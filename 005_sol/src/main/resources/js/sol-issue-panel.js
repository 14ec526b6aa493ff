/*
 * Issue panel (context jira.view.issue): one tab per panel tab of the issue's project and type (GET
 * sol-intern/panel/config/{issueKey}). A tab's data comes from POST sol-intern/panel/data: related objects in the
 * columns of relationDisplay ({"name": relation attribute, "label"}), an object's details (callUrl = attributesUrl +
 * its key) in the order of detailDisplayOrder with the labels of detailDisplay. The dialog searches proposals
 * (POST sol-intern/panel/dialog/data) and links the chosen objects (PUT sol-intern/panel/dialog/data/{tabId}).
 */
(function () {
    'use strict';
    var sol = window.CwxSol;
    sol.ready(function () {
        var panel = document.getElementById('cwx-sol-panel');
        if (!panel) {
            return;
        }
        var issueKey = panel.getAttribute('data-issue-key');
        var tabs = document.getElementById('cwx-sol-panel-tabs');
        var relations = document.getElementById('cwx-sol-panel-relations');
        var detail = document.getElementById('cwx-sol-panel-detail');
        var dialog = document.getElementById('cwx-sol-panel-dialog');
        var current = null;

        function data(tab, callUrl, method, returnUrl, returnMethod) {
            return sol.intern('POST', 'panel/data', {
                tabId: tab.id,
                callUrl: callUrl,
                method: method,
                returnUrl: returnUrl,
                returnMethod: returnMethod
            });
        }

        function open(tab) {
            current = tab;
            sol.clearErrors();
            Array.prototype.forEach.call(tabs.children, function (button) {
                button.disabled = button.getAttribute('data-tab-id') === String(tab.id);
            });
            data(tab, tab.url, tab.method, tab.url, tab.method).then(render, sol.showError);
        }

        function render(answer) {
            var result = answer.result || {};
            relations.hidden = !result.detailrelations;
            detail.hidden = !result.detailattributevalues;
            dialog.hidden = false;
            if (result.detailrelations) {
                renderRelations(answer, result.detailrelations.relations || []);
            } else if (result.detailattributevalues) {
                renderDetail(answer, result.detailattributevalues.attributevalues || []);
            } else {
                sol.message('The remote system sent no data.');
            }
        }

        function renderRelations(answer, list) {
            var columns = answer.relationDisplay || [{ name: 'relatedobjecttitle', label: 'Title' }];
            var head = relations.tHead.rows[0];
            var body = relations.tBodies[0];
            head.textContent = '';
            body.textContent = '';
            columns.forEach(function (column) {
                var th = document.createElement('th');
                th.textContent = column.label || column.name;
                head.appendChild(th);
            });
            list.forEach(function (relation) {
                var row = body.insertRow();
                row.setAttribute('data-object-key', relation.relatedobjectkey);
                columns.forEach(function (column) {
                    sol.cell(row, relation[column.name]);
                });
                sol.cell(row, sol.button('Details', function () {
                    data(current, answer.attributesUrl + relation.relatedobjectkey, current.method, answer.returnUrl,
                        answer.returnMethod).then(render, sol.showError);
                }));
            });
            if (!list.length) {
                sol.message('No related objects.');
            }
        }

        function renderDetail(answer, values) {
            var body = detail.querySelector('tbody');
            var byName = {};
            values.forEach(function (value) {
                byName[value.attribute] = value;
            });
            var order = answer.detailDisplayOrder && answer.detailDisplayOrder.length ? answer.detailDisplayOrder
                : values.map(function (value) {
                    return value.attribute;
                });
            body.textContent = '';
            order.forEach(function (name) {
                var value = byName[name];
                var display = answer.detailDisplay && answer.detailDisplay[name];
                var row = body.insertRow();
                row.setAttribute('data-attribute', name);
                sol.cell(row, display && display.label || value && value.title || name);
                sol.cell(row, value ? value.valuedescription || value.value : '');
            });
            document.getElementById('cwx-sol-panel-back').onclick = function () {
                data(current, answer.returnUrl, answer.returnMethod, answer.returnUrl, answer.returnMethod).then(render, sol.showError);
            };
        }

        dialog.addEventListener('submit', function (event) {
            event.preventDefault();
            var body = dialog.querySelector('tbody');
            sol.intern('POST', 'panel/dialog/data', { tabId: current.id, issueKey: issueKey, search: dialog.elements.search.value })
                .then(function (answer) {
                    body.textContent = '';
                    var found = answer.result && answer.result.detailrelations ? answer.result.detailrelations.relations || [] : [];
                    found.forEach(function (proposal) {
                        var row = body.insertRow();
                        var box = document.createElement('input');
                        box.type = 'checkbox';
                        box.value = proposal.relatedobjectkey;
                        sol.cell(row, box);
                        sol.cell(row, proposal.relatedobjectkey);
                        sol.cell(row, proposal.relatedobjecttitle);
                    });
                    sol.message(found.length ? '' : 'No proposals.');
                }, sol.showError);
        });

        document.getElementById('cwx-sol-panel-link').addEventListener('click', function () {
            var targets = Array.prototype.map.call(dialog.querySelectorAll('tbody input:checked'), function (box) {
                return box.value;
            });
            sol.intern('PUT', 'panel/dialog/data/' + current.id, { source: current.path, targets: targets }).then(function () {
                dialog.querySelector('tbody').textContent = '';
                open(current);
            }, sol.showError);
        });

        sol.intern('GET', 'panel/config/' + encodeURIComponent(issueKey)).then(function (config) {
            (config || []).forEach(function (tab) {
                var button = sol.button(tab.tabName, function () {
                    open(tab);
                });
                button.setAttribute('data-tab-id', tab.id);
                tabs.appendChild(button);
            });
            if (config && config.length) {
                open(config[0]);
            } else {
                sol.message('No panel tabs for this issue.');
            }
        }, sol.showError);
    });
}());
