/*
 * Shared helpers of the SOL admin pages (loaded before each page's own script): the base path read
 * from the page's <meta name="cwx-sol-base-url">, calls to the plug-in's REST (/rest/cwx-sol-rest/1.0),
 * messages and the errors a REST call returns shown beside the form fields ([data-error-for]).
 */
(function () {
    'use strict';
    if (window.CwxSol) {
        return;
    }

    /** Path part of the base URL the servlet put in the page, e.g. "/jira"; calls stay on the page's own host. */
    function basePath() {
        var meta = document.querySelector('meta[name="cwx-sol-base-url"]');
        var url = meta ? meta.getAttribute('content') : '';
        try {
            return new URL(url, window.location.href).pathname.replace(/\/$/, '');
        } catch (e) {
            return '';
        }
    }

    /** Calls the plug-in's REST; resolves with the parsed JSON (or text), rejects with an Error carrying status and data. */
    function rest(method, path, body) {
        var options = {
            method: method,
            credentials: 'same-origin',
            headers: {
                'Accept': 'application/json',
                'Content-Type': 'application/json',
                'X-Atlassian-Token': 'no-check'
            }
        };
        if (body !== undefined) {
            options.body = JSON.stringify(body);
        }
        return fetch(basePath() + '/rest/cwx-sol-rest/1.0/' + path, options).then(function (response) {
            return response.text().then(function (text) {
                var data = null;
                try {
                    data = text ? JSON.parse(text) : null;
                } catch (e) {
                    data = text;
                }
                if (!response.ok) {
                    var error = new Error('HTTP ' + response.status);
                    error.status = response.status;
                    error.data = data;
                    throw error;
                }
                return data;
            });
        });
    }

    /** Calls sol-intern/{path}. */
    function intern(method, path, body) {
        return rest(method, 'sol-intern/' + path, body);
    }

    /** Shows a text in the page's message line (#cwx-sol-message). */
    function message(text) {
        var element = document.getElementById('cwx-sol-message');
        if (element) {
            element.textContent = text || '';
        }
    }

    /** Clears the messages beside the fields and the message line. */
    function clearErrors() {
        document.querySelectorAll('[data-error-for]').forEach(function (element) {
            element.textContent = '';
        });
        message('');
    }

    /** Shows a failed call: {"errors": {field: text}} beside the fields, anything else in the message line. */
    function showError(error) {
        clearErrors();
        var data = error && error.data;
        if (data && typeof data === 'object' && data.errors && typeof data.errors === 'object') {
            var others = [];
            Object.keys(data.errors).forEach(function (field) {
                var element = document.querySelector('[data-error-for="' + field + '"]');
                if (element) {
                    element.textContent = data.errors[field];
                } else {
                    others.push(field + ': ' + data.errors[field]);
                }
            });
            message(others.length ? others.join('; ') : 'Please correct the marked fields.');
        } else {
            message((error && error.message ? error.message : 'Error') + (data ? ': ' + (typeof data === 'string' ? data : JSON.stringify(data)) : ''));
        }
    }

    /** The form's fields as an object of strings (name to value). */
    function values(form) {
        var result = {};
        Array.prototype.forEach.call(form.elements, function (element) {
            if (element.name && element.type !== 'submit' && element.type !== 'button') {
                result[element.name] = element.value;
            }
        });
        return result;
    }

    /** Sets the form's fields from an object (missing keys give an empty field). */
    function fill(form, data) {
        Array.prototype.forEach.call(form.elements, function (element) {
            if (element.name && element.type !== 'submit' && element.type !== 'button') {
                var value = data[element.name];
                element.value = value === null || value === undefined ? '' : String(value);
            }
        });
    }

    /** Appends a cell with a text (or a node) to a table row. */
    function cell(row, content) {
        var td = document.createElement('td');
        if (content instanceof Node) {
            td.appendChild(content);
        } else {
            td.textContent = content === null || content === undefined ? '' : String(content);
        }
        row.appendChild(td);
        return td;
    }

    /** A button that runs onClick. */
    function button(label, onClick) {
        var element = document.createElement('button');
        element.type = 'button';
        element.textContent = label;
        element.addEventListener('click', onClick);
        return element;
    }

    /** A link. */
    function link(label, href) {
        var element = document.createElement('a');
        element.href = href;
        element.textContent = label;
        return element;
    }

    /**
     * Wires a create/edit form with a hidden "id" field: reset empties it and shows createTitle; submit sends
     * the other fields by save(id, data) (id empty for a new entry), then runs done, or shows the error.
     */
    function editForm(form, title, createTitle, save, done) {
        form.addEventListener('reset', function () {
            title.textContent = createTitle;
            form.elements.id.value = '';
            clearErrors();
        });
        form.addEventListener('submit', function (event) {
            event.preventDefault();
            var data = values(form);
            var id = data.id;
            delete data.id;
            save(id, data).then(done, showError);
        });
    }

    /** Runs fn once the page is parsed. */
    function ready(fn) {
        if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', fn);
        } else {
            fn();
        }
    }

    window.CwxSol = {
        basePath: basePath,
        rest: rest,
        intern: intern,
        message: message,
        clearErrors: clearErrors,
        showError: showError,
        values: values,
        fill: fill,
        cell: cell,
        button: button,
        link: link,
        editForm: editForm,
        ready: ready
    };
}());
