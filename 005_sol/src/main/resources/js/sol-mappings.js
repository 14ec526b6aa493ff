/*
 * Operation schemes (context cwx.sol.mappings): the list comes from the servlet; create (POST sol-intern/mapping),
 * edit (GET and PUT sol-intern/mapping/{id}), copy (GET sol-intern/mapping/copy/{id}), delete (DELETE sol-intern/mapping/{id})
 * and validate (GET sol-intern/mapping-validation/{id}).
 */
(function () {
    'use strict';
    var sol = window.CwxSol;

    function each(selector, handler) {
        document.querySelectorAll(selector).forEach(function (element) {
            element.addEventListener('click', function () {
                handler(element.getAttribute('data-mapping-id'));
            });
        });
    }

    function reload() {
        window.location.reload();
    }

    sol.ready(function () {
        var form = document.getElementById('cwx-sol-mapping-form');
        var title = document.getElementById('cwx-sol-mapping-form-title');
        var validation = document.getElementById('cwx-sol-mapping-validation');

        sol.editForm(form, title, 'Create operation scheme', function (id, data) {
            return id ? sol.intern('PUT', 'mapping/' + id, data) : sol.intern('POST', 'mapping', data);
        }, reload);

        each('.cwx-sol-mapping-edit', function (id) {
            sol.intern('GET', 'mapping/' + id).then(function (mapping) {
                sol.clearErrors();
                sol.fill(form, mapping);
                title.textContent = 'Edit operation scheme ' + id;
            }, sol.showError);
        });

        each('.cwx-sol-mapping-copy', function (id) {
            sol.intern('GET', 'mapping/copy/' + id).then(reload, sol.showError);
        });

        each('.cwx-sol-mapping-delete', function (id) {
            if (window.confirm('Delete operation scheme ' + id + ' with its entries and value mappings?')) {
                sol.intern('DELETE', 'mapping/' + id).then(reload, sol.showError);
            }
        });

        each('.cwx-sol-mapping-validate', function (id) {
            sol.intern('GET', 'mapping-validation/' + id).then(function (result) {
                var errors = (result && result.errors) || [];
                validation.textContent = '';
                sol.message(errors.length ? 'Operation scheme ' + id + ' is not valid:' : 'Operation scheme ' + id + ' is valid.');
                errors.forEach(function (text) {
                    var item = document.createElement('li');
                    item.textContent = text;
                    validation.appendChild(item);
                });
            }, sol.showError);
        });
    });
}());
